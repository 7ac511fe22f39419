package com.facebook.login.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service is not rebuilt): a Button whose
 * click starts the Intent ACTION_LOGIN (extra "permissions": the read permissions) for a result
 * from the fragment given to setFragment, with CallbackManager.REQUEST_CODE, so that the result
 * reaches CallbackManager.onActivityResult. When nothing answers that Intent, the callback's
 * onError is called.
 */
public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "io.valralor.android.stub.FACEBOOK_LOGIN";

    public Fragment fragment;
    public String[] permissions = new String[0];
    public FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> logIn());
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(callback);
    }

    public void logIn() {
        try {
            fragment.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("permissions", permissions), CallbackManager.REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException("Nothing answers " + ACTION_LOGIN));
            }
        }
    }
}
