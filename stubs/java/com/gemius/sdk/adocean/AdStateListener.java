package com.gemius.sdk.adocean;

/**
 * Stand-in for the Gemius AdOcean SDK's AdStateListener: what happens to an ad after load (ready
 * with or without an ad, failed, content shown, closed).
 */
public interface AdStateListener {
    void onAdReady(boolean hasAd);

    void onFail(Throwable throwable);

    void onAdClosed();

    void onContentReady();
}
