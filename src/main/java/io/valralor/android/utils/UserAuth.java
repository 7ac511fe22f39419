/*
 * Stores the signed-in user's token, sign-in type code and profile fields in the app's default
 * shared preferences, through static getters and setters. A user counts as logged in exactly when
 * a non-empty token is stored. Logout removes only the token and type, leaving the email and names
 * in place.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class UserAuth {

    /**
     * Sign-in type codes saved alongside the token. The getType default of 0 means no type was
     * saved.
     */
    public static final int TYPE_CLASSIC = 0x1;
    public static final int TYPE_FACEBOOK = 0x2;
    public static final int TYPE_GOOGLE = 0x3;
    private static final String EMAIL = "user_email";
    private static final String TAG = "UserAuth";
    private static final String TOKEN = "auth_token";
    private static final String TYPE = "auth_type";
    private static final String LAST_NAME = "user_last_name";
    private static final String FIRST_NAME = "user_first_name";

    public static String getToken(Context context) {
        // A missing token reads as empty, which isLoggedIn treats as logged out.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TOKEN, "");
    }

    public static int getType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(TYPE, 0);
    }

    /**
     * The token and type are written in one edit, so they are stored together. apply() writes to
     * disk asynchronously, but reads in this process see the new values at once.
     */
    public static void saveToken(Context context, String token, int type) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(TOKEN, token)
                .putInt(TYPE, type)
                .apply();
    }

    public static void saveEmail(Context context, String email) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(EMAIL, email)
                .apply();
    }

    /**
     * The name is stored exactly as given, with no trimming or validation.
     */
    public static void saveFirstName(Context context, String rawFirstName) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(FIRST_NAME, rawFirstName)
                .apply();
    }

    public static void saveLastName(Context context, String rawLastName) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(LAST_NAME, rawLastName)
                .apply();
    }

    public static String getFirstName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(FIRST_NAME, "");
    }

    public static String getLastName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_NAME, "");
    }

    public static String getEmail(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(EMAIL, "");
    }

    public static boolean isLoggedIn(Context context) {
        // TextUtils.isEmpty also treats null as empty. For example, saveToken with a null token
        // removes the key, and this method then returns false.
        return !TextUtils.isEmpty(getToken(context));
    }

    /**
     * The email and names survive logout, so the getters still return them after signing out.
     */
    public static void logout(Context context) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .remove(TOKEN)
                .remove(TYPE)
                .apply();
    }

}
