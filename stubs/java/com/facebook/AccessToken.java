package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's AccessToken: a login's token and user id, with the profile
 * fields the login gave (a Bundle, e.g. "email", "first_name", "last_name"). Setting the current
 * token tells every AccessTokenTracker.
 */
public class AccessToken {
    public static volatile AccessToken currentAccessToken;

    public final String token;
    public final String userId;
    public final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        for (AccessTokenTracker tracker : AccessTokenTracker.TRACKERS) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
