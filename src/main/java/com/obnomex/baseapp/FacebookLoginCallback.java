/*
 * Receives the Facebook login button's result for a LoginFragment. On success the access token
 * string, the provider name "Facebook" and the app's Facebook application id go to
 * loginWithSocialMedia; cancel and error are only logged.
 */
package com.obnomex.baseapp;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final LoginFragment loginFragment;

    FacebookLoginCallback(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        LogCat.d(LoginFragment.LOG_TAG, "Facebook login response -> onSuccess(), login results:\n" + loginResult);
        // A null token string makes loginWithSocialMedia return without a request.
        loginFragment.loginWithSocialMedia(loginResult.getAccessToken().getToken(), "Facebook", MMApp.get().getFBApplicationId());
    }

    @Override
    public void onCancel() {
        LogCat.d(LoginFragment.LOG_TAG, "Facebook login response -> onCancel()");
    }

    @Override
    public void onError(FacebookException exception) {
        LogCat.d(LoginFragment.LOG_TAG, "Facebook login response -> onError(), ex:\n" + exception);
    }
}
