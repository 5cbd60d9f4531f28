/*
 * An unset name builds as null; Firebase instead marks it unset.
 */
package com.google.firebase.auth;

// Stands in for Firebase Authentication's profile update (firebase-auth is not served).

public final class UserProfileChangeRequest {

    final String displayName;

    private UserProfileChangeRequest(final String displayName) {
        this.displayName = displayName;
    }

    public static final class Builder {

        private String _displayName;

        public final Builder setDisplayName(final String displayName) {
            _displayName = displayName;
            return this;
        }

        public final UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(_displayName);
        }
    }
}
