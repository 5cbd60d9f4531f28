package com.belrovan.cube.paletteApi.model;

import com.google.gson.Gson;

/**
 * The tokens of a signed-in user, kept as JSON in the preferences.
 */
public class UserCredentials {

    public final String accessToken;
    public final String refreshToken;

    public UserCredentials(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String json() {
        return new Gson().toJson(this);
    }
}
