/*
 * Small static helpers: values stored in a private SharedPreferences file, an in-memory article
 * counter and a network check.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

public class Global {

    private static final String strPreferenceName = "MySharedPreference";
    /**
     * Lives only in process memory and starts again at 0 in a new process, unlike the preference
     * values.
     */
    public static int showArticleCount;

    public static void SaveString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(strPreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        // The value is stored as JSON text, so GetString returns it encoded: saving abc reads back
        // as "abc" with the quotes, and a null value is stored as the text null.
        String json = gson.toJson(value);
        editor.putString(key, json);
        editor.apply();
    }

    public static String GetString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(strPreferenceName, Context.MODE_PRIVATE);
        // A missing key reads as an empty string.
        return pref.getString(key, "");
    }

    public static void SaveInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(strPreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static Integer GetInt(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(strPreferenceName, Context.MODE_PRIVATE);
        // A missing key reads as -1, so a stored -1 cannot be told apart from an absent value.
        return pref.getInt(key, -1);
    }

    public static void setCount(int count) {
        showArticleCount = count;

    }

    public static int getCount() {
        return showArticleCount;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service or no active network both count as offline; a network that is
        // still connecting counts as available.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
