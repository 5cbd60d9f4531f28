package com.facebook;

// Stands in for Facebook Login's result callback (a sign-in service that can't be had here).

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
