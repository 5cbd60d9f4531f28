/*
 * Keeps accounts in two maps and answers each call with a Task that is already complete, where
 * Firebase's tasks finish later, after a network call; listener calls are queued on the main
 * thread after every sign-in and sign-out.
 */
package com.google.firebase.auth;

// Stands in for Firebase Authentication (firebase-auth is not served): accounts are kept in memory
// for the life of the process; tasks and listener calls run on the main thread as Firebase's do.

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static FirebaseAuth _instance;

    /**
     * Email accounts by email, and provider accounts by "provider:token".
     */
    private final Map<String, FirebaseUser> _users = new HashMap<>();
    private final Map<String, String> _passwords = new HashMap<>();
    private final List<AuthStateListener> _listeners = new ArrayList<>();
    private FirebaseUser _currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (_instance == null) {
            _instance = new FirebaseAuth();
        }
        return _instance;
    }

    public final synchronized FirebaseUser getCurrentUser() {
        return _currentUser;
    }

    /**
     * The listener is also called once right after it is added.
     */
    public final synchronized void addAuthStateListener(@NonNull final AuthStateListener listener) {
        _listeners.add(listener);
        post(listener);
    }

    public final synchronized void removeAuthStateListener(@NonNull final AuthStateListener listener) {
        _listeners.remove(listener);
    }

    public final synchronized Task<AuthResult> createUserWithEmailAndPassword(@NonNull final String email, @NonNull final String password) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The given password is invalid.",
                    "Password should be at least " + MIN_PASSWORD_LENGTH + " characters"));
        }
        if (_users.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        _users.put(email, new FirebaseUser(email, null));
        _passwords.put(email, password);
        return signIn(_users.get(email));
    }

    /**
     * Unlike Firebase, this skips the email format check, so a malformed email gives the
     * unknown-user error instead.
     */
    public final synchronized Task<AuthResult> signInWithEmailAndPassword(@NonNull final String email, @NonNull final String password) {
        if (!_users.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."));
        }
        if (!_passwords.get(email).equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return signIn(_users.get(email));
    }

    /**
     * A credential's first sign-in creates its account, named after its provider.
     */
    public final synchronized Task<AuthResult> signInWithCredential(@NonNull final AuthCredential credential) {
        // Firebase fills the user's name and email from the provider's profile; here the email is
        // null and the name is only the provider's.
        String key = credential.provider + ":" + credential.token;
        if (!_users.containsKey(key)) {
            _users.put(key, new FirebaseUser(null, credential.provider + " user"));
        }
        return signIn(_users.get(key));
    }

    /**
     * No email is sent; the request is logged where the email would go.
     */
    public final synchronized Task<Void> sendPasswordResetEmail(@NonNull final String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (!_passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."));
        }
        Log.i("FirebaseAuth", "Password reset email to " + email);
        return Tasks.forResult(null);
    }

    public final synchronized void signOut() {
        _currentUser = null;
        notifyListeners();
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        _currentUser = user;
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {});
    }

    private void notifyListeners() {
        for (AuthStateListener listener : _listeners) {
            post(listener);
        }
    }

    /**
     * Calls the listener on the main thread, unless it has been removed by then.
     */
    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!_listeners.contains(listener)) {
                        return;
                    }
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
