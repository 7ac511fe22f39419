package com.gemius.sdk.adocean;

import android.content.Context;
import android.widget.FrameLayout;

import com.gemius.sdk.adocean.internal.common.AdOceanWebView;

/**
 * Stand-in for the Gemius AdOcean SDK's BillboardAd: a view that loads its placement's ad from
 * the emitter (AdOceanConfig) and shows it in an AdOceanWebView as tall as the ad's format, calls
 * onContentReady when the page has loaded, and loads again every reload interval (seconds) while
 * attached.
 */
public class BillboardAd extends FrameLayout {
    public AdStateListener adStateListener;
    public String placementId;
    public int reloadInterval;
    public boolean hardwareAcceleration;
    public AdOceanWebView webView;
    public final Runnable reload = this::load;

    public BillboardAd(Context context) {
        super(context);
    }

    public void setReloadInterval(int seconds) {
        reloadInterval = seconds;
    }

    public void setHardwareAcceleration(boolean enabled) {
        hardwareAcceleration = enabled;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setAdStateListener(AdStateListener listener) {
        adStateListener = listener;
    }

    public void load() {
        removeCallbacks(reload);
        AdOceanAds.fetch(getContext(), placementId, adStateListener, ad -> {
            if (webView == null) {
                webView = new AdOceanWebView(getContext());
                webView.setOnPageFinishedListener(() -> {
                    if (adStateListener != null) {
                        adStateListener.onContentReady();
                    }
                });
                addView(webView);
            }
            webView.setLayerType(hardwareAcceleration ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
            int height = ad.getHeight() > 0 ? Math.round(ad.getHeight() * getResources().getDisplayMetrics().density) : LayoutParams.WRAP_CONTENT;
            webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
            AdOceanAds.show(webView, ad);
            if (reloadInterval > 0) {
                postDelayed(reload, reloadInterval * 1000L);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(reload);
    }
}
