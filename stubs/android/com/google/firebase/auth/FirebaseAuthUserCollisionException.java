package com.google.firebase.auth;

// Stands in for Firebase Authentication's error for an email already in use (firebase-auth is not served).

import com.google.firebase.FirebaseException;

public final class FirebaseAuthUserCollisionException extends FirebaseException {

    public FirebaseAuthUserCollisionException(final String message) {
        super(message);
    }
}
