// Stand-in for Firebase Auth: one in-memory account, held by FirebaseAuth.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private final String uid;
    private final String email;
    volatile String displayName;
    volatile boolean emailVerified;
    /** Null for an account that only signs in with Google. */
    volatile String password;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return auth.run(() -> {
            displayName = request.displayNameSet ? request.displayName : displayName;
            return null;
        });
    }

    /**
     * Logs the mail with a one-time code for FirebaseAuth.applyActionCode.
     */
    public Task<Void> sendEmailVerification() {
        // The mail is only logged with its code in this stub, unlike Firebase, which sends a real
        // verification mail.
        return auth.run(() -> {
            String code = FirebaseAuth.newCode(10);
            auth.verificationCodes.put(code, this);
            Log.i("FirebaseAuth", "Verification mail to " + email + ", code: " + code);
            return null;
        });
    }

    /**
     * Succeeds if the credential proves this same account.
     */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return auth.run(() -> {
            if (auth.resolve(credential, false) != this) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_USER_MISMATCH", "Another user");
            }
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        // This stub needs no recent sign-in, unlike Firebase, which can reject this with a
        // recent-login error.
        return auth.run(() -> {
            FirebaseAuth.checkPassword(password);
            this.password = password;
            return null;
        });
    }
}
