package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service is not rebuilt): hands the
 * result of the login LoginButton started (request code REQUEST_CODE) to the registered callback.
 * A RESULT_OK result whose extra "accessToken" holds a token (with "userId" and any profile
 * fields, e.g. "email", "first_name", "last_name") becomes the current AccessToken, then
 * onSuccess; any other result is onCancel. Other request codes are not its own.
 */
public class CallbackManager {
    public static final int REQUEST_CODE = 0xFB01;

    public FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("accessToken") != null) {
            AccessToken accessToken = new AccessToken(data.getStringExtra("accessToken"), data.getStringExtra("userId"), data.getExtras());
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
