// Stand-in for Firebase Authentication (not served by any registry reachable here): holds
// email/password accounts in memory and answers the calls the app makes, failing as the real
// service does for an unknown user, a wrong password, a malformed address or a taken email.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String[]> accounts = new HashMap<>(); // email -> {password, uid}
    private FirebaseUser currentUser;

    private FirebaseAuth() {
        // The demo accounts that the API stand-in's seed also holds (see README).
        accounts.put("player@snbattlezone.test", new String[]{"player123", "uid-player"});
        accounts.put("blocked@snbattlezone.test", new String[]{"blocked123", "uid-blocked"});
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * This returns a task that is already complete; the real SDK finishes sign-in asynchronously
     * over the network.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        String[] account = accounts.get(email.toLowerCase());
        if (account == null) return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record for this email."));
        if (!account[0].equals(password)) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        currentUser = new FirebaseUser(account[1]);
        return Tasks.forResult(new AuthResult());
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        // A short password fails here with a plain FirebaseAuthInvalidCredentialsException; the
        // real SDK throws its subclass FirebaseAuthWeakPasswordException.
        if (password == null || password.length() < 6) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        if (accounts.containsKey(email.toLowerCase())) return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        String uid = UUID.randomUUID().toString().replace("-", "");
        accounts.put(email.toLowerCase(), new String[]{password, uid});
        currentUser = new FirebaseUser(uid);
        return Tasks.forResult(new AuthResult());
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        return Tasks.forResult(null);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
