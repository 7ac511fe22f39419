package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (a sign-in service is not rebuilt):
 * getSignInIntent is the Intent ACTION_SIGN_IN with the options as extras ("serverClientId",
 * "requestEmail"); whoever answers it returns the account as extras of the result (see
 * GoogleSignIn.getSignedInAccountFromIntent).
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "io.valralor.android.stub.GOOGLE_SIGN_IN";

    public final GoogleSignInOptions options;

    public GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }
}
