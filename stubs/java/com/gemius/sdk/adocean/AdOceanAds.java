package com.gemius.sdk.adocean;

import android.content.Context;

import com.gemius.sdk.adocean.internal.common.AdOceanWebView;
import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.adocean.internal.communication.AdJsonHttpRequest;
import com.gemius.sdk.adocean.internal.communication.AdRequest;
import com.gemius.sdk.adocean.internal.communication.AdResponse;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.communication.HttpRequest;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.net.URL;

/**
 * Part of the stand-ins for the Gemius AdOcean SDK's BillboardAd and FullScreenAd: fetches a
 * placement's ad definition from the emitter (AdRequest, AdJsonHttpRequest), reports it to the
 * AdStateListener, sends its hit URLs and shows it in an AdOceanWebView.
 */
final class AdOceanAds {

    interface OnAd {
        void onAd(AdResponse ad);
    }

    /**
     * An ad with content is handed to onAd before onAdReady(true); an empty answer gives
     * onAdReady(false) and a failed request onFail. An AdMob ad counts as none: it would come
     * through Google Mobile Ads, whose stand-in has no fill.
     */
    static void fetch(final Context context, final String placementId, final AdStateListener listener, final OnAd onAd) {
        AdRequest request = new AdRequest();
        request.setPlacementId(placementId);
        final HTTPClient client = new HTTPClient(context);
        new AdJsonHttpRequest(client, request).execute(context, new HttpRequest.Listener<AdResponse>() {
            @Override
            public void onResponse(AdResponse ad) {
                SDKLog.d("AdOcean", "placement " + placementId + ": " + ad);
                boolean hasAd = ad != null && !ad.isEmpty() && ad.getType() != AdType.EMPTY && ad.getType() != AdType.GOOGLE_ADMOB;
                if (hasAd) {
                    onAd.onAd(ad);
                    hit(client, ad.getHitUrlOnLoaded());
                }
                if (listener != null) {
                    listener.onAdReady(hasAd);
                }
            }

            @Override
            public void onError(Throwable error) {
                SDKLog.w("AdOcean placement " + placementId + " failed", error);
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        });
    }

    /**
     * Sends a hit URL (its [TIMESTAMP] filled in) on a background thread; null sends nothing.
     */
    static void hit(final HTTPClient client, final String hitUrl) {
        if (hitUrl == null) {
            return;
        }
        new Thread(() -> {
            try {
                Utils.closeQuietly(client.get(new URL(hitUrl.replace("[TIMESTAMP]", String.valueOf(System.currentTimeMillis())))));
            } catch (Exception e) {
                SDKLog.w("Hit failed: " + hitUrl, e);
            }
        }).start();
    }

    /**
     * Inline code is shown under the ad's base URL (else AdOceanConfig's); otherwise the ad's URL
     * is loaded.
     */
    static void show(AdOceanWebView webView, AdResponse ad) {
        if (ad.getData() != null) {
            webView.loadAdHtml(ad.getBaseUrl() != null ? ad.getBaseUrl() : AdOceanConfig.getBaseUrl(), ad.getData());
        } else {
            webView.loadUrl(ad.getDataUrl());
        }
    }
}
