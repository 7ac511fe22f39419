package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk: holds the application context. sdkInitialize sets
 * it; before that, getApplicationContext takes the running application, as the SDK is set up when
 * the app starts.
 */
public class FacebookSdk {
    public static volatile Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            try {
                applicationContext = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("FacebookSdk is not initialized", e);
            }
        }
        return applicationContext;
    }
}
