package com.google.firebase.auth;

// Stands in for Firebase Authentication's error for a malformed email or a wrong password (firebase-auth is not served).

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(final String message) {
        super(message);
    }
}
