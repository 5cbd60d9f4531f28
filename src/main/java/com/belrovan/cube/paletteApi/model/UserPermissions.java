package com.belrovan.cube.paletteApi.model;

import java.util.List;

/**
 * The permissions of the signed-in user.
 */
public class UserPermissions {

    public final List<UserPermission> permissions;

    public UserPermissions(List<UserPermission> permissions) {
        this.permissions = permissions;
    }

    /**
     * True while the user holds the permission and its token (Unix seconds) has not expired.
     */
    public boolean hasPermission(String permission) {
        for (UserPermission userPermission : permissions) {
            if (userPermission.permission.equals(permission)
                    && userPermission.tokenExpiry * 1000 > System.currentTimeMillis())
                return true;
        }
        return false;
    }
}
