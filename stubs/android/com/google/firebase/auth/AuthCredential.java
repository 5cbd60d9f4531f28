package com.google.firebase.auth;

// Stands in for Firebase Authentication's provider credential (firebase-auth is not served).

public final class AuthCredential {

    final String provider;
    final String token;

    AuthCredential(final String provider, final String token) {
        this.provider = provider;
        this.token = token;
    }
}
