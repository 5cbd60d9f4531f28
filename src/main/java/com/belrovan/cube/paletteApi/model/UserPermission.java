package com.belrovan.cube.paletteApi.model;

/**
 * A permission the server grants the signed-in user, valid until its token expires.
 */
public class UserPermission {

    /**
     * Permission names as the server and the paint data spell them.
     */
    public static final class Permission {
        public static final String PANTONE = "pantone";

        private Permission() {
        }
    }

    public final String permission;
    public final long tokenExpiry;

    public UserPermission(String permission, long tokenExpiry) {
        this.permission = permission;
        this.tokenExpiry = tokenExpiry;
    }
}
