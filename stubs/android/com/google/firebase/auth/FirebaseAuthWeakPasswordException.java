package com.google.firebase.auth;

// Stands in for Firebase Authentication's error for a too weak password (firebase-auth is not served).

public final class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    private final String _reason;

    public FirebaseAuthWeakPasswordException(final String message, final String reason) {
        super(message);
        _reason = reason;
    }

    public final String getReason() {
        return _reason;
    }
}
