/*
 * updateProfile applies at once, and an unset name clears the name, unlike Firebase.
 */
package com.google.firebase.auth;

// Stands in for Firebase Authentication's signed-in user (firebase-auth is not served).

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUser {

    private final String _email;
    private String _displayName;

    FirebaseUser(final String email, final String displayName) {
        _email = email;
        _displayName = displayName;
    }

    public final String getEmail() {
        return _email;
    }

    public final synchronized String getDisplayName() {
        return _displayName;
    }

    /**
     * Accounts here have no photo.
     */
    public final Uri getPhotoUrl() {
        return null;
    }

    public final synchronized Task<Void> updateProfile(@NonNull final UserProfileChangeRequest request) {
        _displayName = request.displayName;
        return Tasks.forResult(null);
    }
}
