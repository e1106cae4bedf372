// Stand-in for Firebase Auth: builds email/password credentials.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password, null);
    }
}
