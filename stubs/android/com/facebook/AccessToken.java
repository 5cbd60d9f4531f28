package com.facebook;

// Stands in for Facebook Login's access token (a sign-in service that can't be had here).

public final class AccessToken {

    private final String _token;

    public AccessToken(final String token) {
        _token = token;
    }

    public final String getToken() {
        return _token;
    }
}
