package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus: what initialize reports (no adapters here).
 */
public interface InitializationStatus {
}
