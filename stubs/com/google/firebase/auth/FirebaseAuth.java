// Stand-in for Firebase Auth: in-memory accounts; mails are only logged (tag "FirebaseAuth").
// Results are finished play-services Tasks, whose listeners run on the main thread.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** Accounts by lower-case address, and Google accounts also by "google:" + ID token sub. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    /** Unused codes of verification mails, with the account each one verifies. */
    final Map<String, FirebaseUser> verificationCodes = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Checks the address, the password, then that the address is free. Signs the new account in.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return run(() -> {
            String key = checkEmail(email);
            checkPassword(password);
            if (accounts.containsKey(key)) {
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "Address in use");
            }
            FirebaseUser user = new FirebaseUser(newCode(28), key);
            user.password = password;
            accounts.put(key, user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return run(() -> signIn(resolve(credential, true)));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return run(() -> {
            String key = checkEmail(email);
            if (!accounts.containsKey(key)) {
                throw invalid("ERROR_USER_NOT_FOUND", "No account");
            }
            Log.i("FirebaseAuth", "Password reset mail to " + key);
            return null;
        });
    }

    /**
     * Verifies the address a verification mail went to. Each code works once.
     */
    public Task<Void> applyActionCode(String code) {
        return run(() -> {
            FirebaseUser user = verificationCodes.remove(code);
            if (user == null) {
                throw invalid("ERROR_INVALID_ACTION_CODE", "Invalid or used code");
            }
            user.emailVerified = true;
            return null;
        });
    }

    interface Action<T> {
        T run() throws FirebaseAuthException;
    }

    /**
     * Runs the action under the lock; its result or exception gives a finished Task.
     */
    synchronized <T> Task<T> run(Action<T> action) {
        try {
            return Tasks.forResult(action.run());
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        return () -> user;
    }

    /**
     * The account a credential proves. A Google ID token is a JWT, header.payload.signature:
     * "sub" and "email" come from its base64url payload; the signature is not checked.
     */
    FirebaseUser resolve(AuthCredential credential, boolean create) throws FirebaseAuthException {
        if (credential.idToken == null) {
            FirebaseUser user = accounts.get(checkEmail(credential.email));
            if (user == null || user.password == null || !user.password.equals(credential.password)) {
                throw invalid("ERROR_INVALID_CREDENTIAL", "Wrong email or password");
            }
            return user;
        }
        JSONObject claims;
        try {
            String[] parts = credential.idToken.split("\\.", -1);
            // A token without exactly three parts fails on the index -1.
            byte[] payload = Base64.getUrlDecoder().decode(parts[parts.length == 3 ? 1 : -1]);
            claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw invalid("ERROR_INVALID_CREDENTIAL", "Unreadable ID token");
        }
        String sub = "google:" + claims.optString("sub");
        String email = claims.has("email") ? claims.optString("email").toLowerCase(Locale.ROOT) : null;
        if (create && !sub.equals("google:") && !accounts.containsKey(sub)) {
            // Google is linked to an account that has the same address, if there is one.
            FirebaseUser user = accounts.computeIfAbsent(email == null ? sub : email,
                    key -> new FirebaseUser(newCode(28), email));
            user.emailVerified = true;
            accounts.put(sub, user);
        }
        if (!accounts.containsKey(sub)) {
            throw invalid("ERROR_INVALID_CREDENTIAL", "Unknown ID token");
        }
        return accounts.get(sub);
    }

    private static String checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !email.trim().matches("[^@\\s]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}")) {
            throw invalid("ERROR_INVALID_EMAIL", "Malformed address");
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "Under 6 characters");
        }
    }

    private static FirebaseAuthException invalid(String code, String message) {
        return new FirebaseAuthInvalidCredentialsException(code, message);
    }

    static String newCode(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }
}
