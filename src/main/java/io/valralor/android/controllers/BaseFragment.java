/*
 * Base for the app's fragments. On creation it logs an analytics event named after the fragment
 * tag, when a tag is set, and it applies the selected language to the fragment's resources.
 */
package io.valralor.android.controllers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.valralor.android.App;
import io.valralor.android.utils.FirebaseAnalytics;

import java.util.Locale;

/**
 * Base fragment
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set firebase analytics
        if (getTag() != null) {
            FirebaseAnalytics.logEvent(getContext(), getTag());
        }

        setLocale();
    }

    private void setLocale() {
        Resources resources = getResources();

        Configuration config = resources.getConfiguration();
        // Reads the settings and the selected language directly, so both must be set before any
        // subclass is created.
        config.locale = new Locale(App.INSTANCE.settings.getSelectedLanguage().getCode(),
                App.INSTANCE.settings.getSelectedLanguage().getCountry());

        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
