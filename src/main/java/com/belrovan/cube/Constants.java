/*
 * Holds two app-wide constants, a terms link and the release mode, in a class that can never be
 * instantiated.
 */
package com.belrovan.cube;

public final class Constants {

    public static final String URL_TOS = "http://vendor.example/terms";

    public static final ReleaseMode RELEASE_MODE = ReleaseMode.Standard;

    private Constants() {
        throw new AssertionError();
    }
}
