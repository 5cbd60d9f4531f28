/*
 * Holds the signed-in user's identity and permissions in final fields that are set once.
 */
package com.belrovan.cube.paletteApi.model;

import com.google.gson.Gson;

/**
 * The signed-in user's profile, kept as JSON in the preferences.
 */
public class UserProfile {

    public final String username;
    public final String email;
    public final String name;
    public final String userType;
    public final UserPermissions userPermissions;

    public UserProfile(String username, String email, String name, String userType, UserPermissions userPermissions) {
        this.username = username;
        this.email = email;
        this.name = name;
        this.userType = userType;
        this.userPermissions = userPermissions;
    }

    /**
     * Gson writes every field by reflection, nested permissions included, so renaming a field
     * changes the stored JSON keys.
     */
    public String json() {
        return new Gson().toJson(this);
    }
}
