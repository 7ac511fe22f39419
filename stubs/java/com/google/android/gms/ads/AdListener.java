package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: told whether a banner loaded.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
