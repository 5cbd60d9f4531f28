package com.facebook;

// Stands in for Facebook Login's callback manager (a sign-in service that can't be had here). The
// stand-in login opens no Facebook screen, so no activity result is ever its own.

import android.content.Intent;

public interface CallbackManager {

    /**
     * True when the result belonged to a Facebook screen and was handled.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                    return false;
                }
            };
        }
    }
}
