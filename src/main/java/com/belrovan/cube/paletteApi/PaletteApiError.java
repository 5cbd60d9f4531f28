package com.belrovan.cube.paletteApi;

import androidx.annotation.NonNull;

/**
 * An error from the Palette API: the server names its code in the "error" field of the response
 * body, and the text in "message" is shown to the user as it is.
 */
public class PaletteApiError {

    public enum Code {
        USER_NOT_AUTHED,
        USER_UNVERIFIED,
        EMAIL_ALREADY_EXISTS,
        INVALID_OLD_PASSWORD,
        INVALID_CODE,
        INVALID_CARD,
        LIMIT_EXCEEDED,
        AUTH_GATEWAY,
        JSON_REQUEST,
        JSON_RESPONSE,
        NETWORK_ERROR,
        UNKNOWN;

        /**
         * The code the server names, UNKNOWN for a name this client doesn't know.
         */
        @NonNull
        static Code fromString(String name) {
            for (Code code : values()) {
                if (code.name().equals(name))
                    return code;
            }
            return UNKNOWN;
        }
    }

    @NonNull
    public final Code code;
    @NonNull
    public final String message;

    public PaletteApiError(@NonNull Code code) {
        this(code, code.name());
    }

    public PaletteApiError(@NonNull Code code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }
}
