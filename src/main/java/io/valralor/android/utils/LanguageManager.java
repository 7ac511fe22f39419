/*
 * Keeps one process-wide instance that stores a language string in SharedPreferences, tells a
 * single listener when it changes, and builds a Context carrying a locale. applyLanguage takes its
 * locale from App.INSTANCE.settings, not from the stored "lang" value.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import io.valralor.android.App;

import java.util.Locale;

public class LanguageManager {
    public interface OnLanguageChangeListener {
        public void onLanguageChange(String language);
    }
    private Context context;
    /**
     * Holds the context from the first getInstance call; contexts passed later are ignored.
     */
    public static LanguageManager INSTANCE;
    private OnLanguageChangeListener listener;
    private LanguageManager(Context context) {
        this.context = context;
    }

    public static LanguageManager getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new LanguageManager(context);
        return INSTANCE;
    }

    public void selectLanguage(String lang) {
        // apply writes asynchronously, and the listener is called right away with the new value.
        SharedPreferences sharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("lang", lang).apply();
        if (listener != null) listener.onLanguageChange(lang);
    }

    public String getSelectedLanguage() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        // Returns the empty string when no language has been stored.
        return sharedPreferences.getString("lang", "");
    }

    /**
     * Builds the locale from the settings code and country and also sets it as the JVM default.
     * The stored context is replaced by the new one, so later calls start from it. Without
     * settings, the configuration is unchanged.
     */
    public Context applyLanguage() {
        Configuration configuration = context.getResources().getConfiguration();
           if (App.INSTANCE != null && App.INSTANCE.settings != null && App.INSTANCE.settings.getSelectedLanguage() != null) {
               Locale locale = new Locale(App.INSTANCE.settings.getSelectedLanguage().getCode(), App.INSTANCE.settings.getSelectedLanguage().getCountry());
               Locale.setDefault(locale);
               configuration.setLocale(locale);
           }

        return context = context.createConfigurationContext(configuration);
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null stops notifications.
     */
    public void setListener(OnLanguageChangeListener listener) {
        this.listener = listener;
    }
}
