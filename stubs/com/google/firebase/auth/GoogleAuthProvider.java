// Stand-in for Firebase Auth: builds Google credentials. Only the ID token (a JWT) is used.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(null, null, idToken == null ? "" : idToken);
    }
}
