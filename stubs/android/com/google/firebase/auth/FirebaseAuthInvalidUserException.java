package com.google.firebase.auth;

// Stands in for Firebase Authentication's error for an unknown account (firebase-auth is not served).

import com.google.firebase.FirebaseException;

public final class FirebaseAuthInvalidUserException extends FirebaseException {

    public FirebaseAuthInvalidUserException(final String message) {
        super(message);
    }
}
