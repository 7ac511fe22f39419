package com.gemius.sdk.adocean.internal.common;

/**
 * Stand-in for the Gemius AdOcean SDK's AdType: the ad formats an ad definition names.
 */
public enum AdType {
    BILLBOARD, INTERSTITIAL, EMPTY, GOOGLE_ADMOB, UNKNOWN
}
