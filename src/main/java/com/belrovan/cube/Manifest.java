/*
 * Holds the app's custom permission name as a string constant that code can refer to.
 */
package com.belrovan.cube;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.belrovan.cube.permission.C2D_MESSAGE";
    }
}
