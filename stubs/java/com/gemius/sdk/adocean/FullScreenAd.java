package com.gemius.sdk.adocean;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gemius.sdk.adocean.internal.common.AdOceanWebView;
import com.gemius.sdk.adocean.internal.communication.AdResponse;
import com.gemius.sdk.internal.communication.HTTPClient;

import ads.resources.DrawableLoader;

/**
 * Stand-in for the Gemius AdOcean SDK's FullScreenAd (interstitial): load fetches the placement's
 * ad from the emitter (AdOceanConfig); open shows it over the whole screen in a dialog holding an
 * AdOceanWebView and a close button (DrawableLoader's); closing it, by the button or back, sends
 * the ad's close hit and calls onAdClosed.
 */
public class FullScreenAd {
    public final Context context;
    public final String placementId;
    public AdStateListener adStateListener;
    public AdResponse ad;

    public FullScreenAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdStateListener(AdStateListener listener) {
        adStateListener = listener;
    }

    public void load() {
        AdOceanAds.fetch(context, placementId, adStateListener, ad -> this.ad = ad);
    }

    public void open() {
        if (ad == null) {
            throw new IllegalStateException("No ad loaded for placement " + placementId);
        }
        final AdResponse shown = ad;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(context);
        AdOceanWebView webView = new AdOceanWebView(context);
        webView.setOnPageFinishedListener(() -> {
            if (adStateListener != null) {
                adStateListener.onContentReady();
            }
        });
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView close = new ImageView(context);
        close.setImageDrawable(DrawableLoader.loadCloseButton(context));
        close.setOnClickListener(v -> dialog.dismiss());
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(frame);
        dialog.setOnDismissListener(d -> {
            AdOceanAds.hit(new HTTPClient(context), shown.getHitUrlOnClose());
            if (adStateListener != null) {
                adStateListener.onAdClosed();
            }
        });
        AdOceanAds.show(webView, shown);
        dialog.show();
    }
}
