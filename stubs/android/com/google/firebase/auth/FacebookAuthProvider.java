package com.google.firebase.auth;

// Stands in for Firebase Authentication's Facebook provider (firebase-auth is not served).

import androidx.annotation.NonNull;

public final class FacebookAuthProvider {

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(@NonNull final String accessToken) {
        return new AuthCredential("Facebook", accessToken);
    }
}
