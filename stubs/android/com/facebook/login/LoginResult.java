package com.facebook.login;

// Stands in for Facebook Login's result (a sign-in service that can't be had here).

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken _accessToken;

    LoginResult(final AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public final AccessToken getAccessToken() {
        return _accessToken;
    }
}
