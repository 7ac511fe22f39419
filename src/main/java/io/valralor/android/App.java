package io.valralor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.squareup.otto.Bus;

import io.valralor.android.controllers.SplashActivity;
import io.valralor.android.notifications.fcm.NotificationChannels;
import io.valralor.android.request.model.Settings;
import io.valralor.android.utils.LanguageManager;

import java.util.UUID;

/**
 * The application: settings from the server, the event bus, the install id and the publication
 * (flavour) this build shows, read from R.string.flavour at start.
 */
public class App extends Application {
    public static App INSTANCE;
    public static final Bus BUS = new Bus();
    /** The publication; the start command and tests may set another one. */
    public static String flavour;

    public Settings settings;

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        flavour = getString(R.string.flavour);
        // A language chosen later reaches the settings already loaded.
        LanguageManager.getInstance(this).setListener(language -> {
            if (settings != null) settings.selectLanguage(language);
        });
        NotificationChannels.createNotificationChannels(this);
    }

    /** Takes the server's settings and applies the language chosen on an earlier start. */
    public void setSettings(Settings settings) {
        this.settings = settings;
        String language = LanguageManager.getInstance(this).getSelectedLanguage();
        if (!TextUtils.isEmpty(language) && settings.languages != null) settings.selectLanguage(language);
    }

    /** One id per install, kept in preferences. */
    public String getInstanceUUID() {
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** Shows the screens again from the splash, e.g. in a newly chosen language. */
    public void restartApp() {
        startActivity(new Intent(this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** No app-open ad unit is configured, so the start goes straight on. */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener listener) {
        listener.onShowAdComplete();
    }

    public static boolean hasAds() {
        return INSTANCE.getResources().getBoolean(R.bool.mobile_ad_active);
    }

    public static boolean canSwipeBetweenCategories() {
        if (INSTANCE.settings == null || INSTANCE.settings.options == null)
            return INSTANCE.getResources().getBoolean(R.bool.can_swipe_bottom_category);
        return INSTANCE.settings.options.canSwipeBetweenCategories();
    }

    private static boolean is(String name) {
        return name.equals(flavour);
    }

    public static boolean isBanatSoft() { return is("banatsoft"); }
    public static boolean isBoom93() { return is("boom93"); }
    public static boolean isCorkCity() { return is("corkcity"); }
    public static boolean isDan() { return is("dan"); }
    public static boolean isEsake() { return is("esake"); }
    public static boolean isFonet() { return is("fonet"); }
    public static boolean isGeopoetika() { return is("geopoetika"); }
    public static boolean isGhana() { return is("ghana"); }
    public static boolean isGnkDinamo() { return is("gnkdinamo"); }
    public static boolean isHKS() { return is("hks"); }
    public static boolean isHanzaMedia() { return is("hanzamedia"); }
    public static boolean isIRT3000() { return is("irt3000"); }
    public static boolean isJazbina() { return is("jazbina"); }
    public static boolean isKrik() { return is("krik"); }
    public static boolean isMapApp() { return is("mapapp"); }
    public static boolean isMonitor() { return is("monitor"); }
    public static boolean isNZS() { return is("nzs"); }
    public static boolean isOslobodjenje() { return is("oslobodjenje"); }
    public static boolean isPodcast() { return is("podcast"); }
    public static boolean isRts() { return is("rts"); }
    public static boolean isTocka() { return is("tocka"); }
    public static boolean isTripFoumi() { return is("tripfoumi"); }
    public static boolean isVecer() { return is("vecer"); }
    public static boolean isVidi() { return is("vidi"); }
    public static boolean isVijesti() { return is("vijesti"); }
    public static boolean isZpstest() { return is("zpstest"); }
}
