package com.facebook.login;

// Stands in for Facebook Login (a sign-in service that can't be had here): logging in succeeds at
// once, on the main thread, as the device's one Facebook user, whose token is kept for the process.

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public final class LoginManager {

    private static LoginManager _instance;

    private FacebookCallback<LoginResult> _callback;
    private AccessToken _accessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (_instance == null) {
            _instance = new LoginManager();
        }
        return _instance;
    }

    /**
     * The callback registered last gets the results.
     */
    public final synchronized void registerCallback(final CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        _callback = callback;
    }

    public final synchronized void logInWithReadPermissions(final Activity activity, final Collection<String> permissions) {
        if (_accessToken == null) {
            _accessToken = new AccessToken(UUID.randomUUID().toString());
        }
        final FacebookCallback<LoginResult> callback = _callback;
        final LoginResult result = new LoginResult(_accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }
}
