/*
 * Shows the settings layout and reports a "Settings" screen view to three analytics helpers each
 * time the fragment starts.
 */
package io.valralor.android.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import io.valralor.android.R;
import io.valralor.android.utils.AudienceAnalytics;
import io.valralor.android.utils.DotMetricsAnalytics;
import io.valralor.android.utils.FirebaseAnalytics;

public class SettingsFragment extends BaseFragment {

    private static final String TAG = "SettingsFragment";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to visibility, so each of the three helpers gets a new
        // report each time, not only on first creation.
        FirebaseAnalytics.sendScreen(getActivity(), "Settings");
        DotMetricsAnalytics.send(getActivity(), "Settings");
        AudienceAnalytics.send(getActivity(), "Settings");
    }
}
