/*
 * Shows ads from a list of configs that are tried one after another: the public load starts the
 * first config, and a shared listener advances through the rest. Each config goes either to a
 * fullscreen ad or to a billboard placed in the layout's gemiusAdFrame, with gemiusAdClose as its
 * close button. Invalid configs, failures and empty results call onFail, which moves to the next
 * config. A fullscreen ad that opens calls onNext, which also moves on. A billboard that shows
 * content ends the chain, because its ready callback notifies the listener only when there is no
 * ad.
 */
package io.valralor.android.ad_ocean;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gemius.sdk.adocean.AdStateListener;
import com.gemius.sdk.adocean.BillboardAd;
import com.gemius.sdk.adocean.FullScreenAd;

import io.valralor.android.R;

public class AdOceanLoader extends RelativeLayout {

  /**
   * Callbacks through which one load reports back to the chain; in the chain built by
   * load(configs), both of them advance to the next config.
   */
  interface Listener{
    void onFail();
    void onNext();
  }

  private static final String TAG = "AdOceanLoader";

  public AdOceanLoader(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void load(final AdOceanConfig... configs) {
    if (configs == null || configs.length == 0)
      return;
    load(configs[0], new Listener() {
      // Index of the next config to try; it starts at 1 because configs[0] is loaded directly
      // below. With three configs, failures load configs[1] and then configs[2], and the third
      // failure finds 2 < 3 and stops.
      int index = 1;
      @Override
      public void onFail() {
        onNext();
      }

      @Override
      public void onNext() {
        if (configs.length - 1 < index) return;
        load(configs[index++], this);
      }
    });
  }

  private void load(AdOceanConfig config, final Listener listener) {
    // When the ad flag resource is false nothing loads and the listener is not called, so the
    // whole chain stops here.
    if (!getResources().getBoolean(R.bool.ad_ocean_active)) return;

    if (config == null || config.isEmpty()) {
      Log.d(TAG, "Ad Ocean config not valid!!!");
      if (listener != null) listener.onFail();
      return;
    }

    if (config.isFullscreen()) {
      final FullScreenAd fullScreenAd = new FullScreenAd(getContext(), config.getPlacementId());
      fullScreenAd.setAdStateListener(new AdStateListener() {
        @Override
        public void onAdReady(boolean hasAd) {
          Log.d(TAG, "onAdReady: FullScreenAd:  " + (hasAd ? "hasAd" : "no ad") );
          if (!hasAd) {
            if (listener != null) listener.onFail();
          } else {
            // A failure to open is only logged; onNext still fires, so the next config is loaded
            // either way.
            try {
              fullScreenAd.open();
            } catch (Exception e) {
              Log.d(TAG, "open: " + e.getLocalizedMessage());
            }
            if (listener != null) listener.onNext();
          }
        }

        @Override
        public void onFail(Throwable throwable) {
          Log.d(TAG, "onFail: " + throwable.getLocalizedMessage());
          if (listener != null) listener.onFail();
        }

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onContentReady() {

        }
      });
      fullScreenAd.load();

    } else {

      ViewGroup adFrame = findViewById(R.id.gemiusAdFrame);

      BillboardAd billboardAd;
      // Later loads reuse the billboard already in the frame instead of stacking a new view; the
      // cast assumes that the frame's first child is that billboard.
      if (adFrame.getChildCount() == 0) {
        billboardAd = new BillboardAd(getContext());
        adFrame.addView(billboardAd);
      } else {
        billboardAd = (BillboardAd) adFrame.getChildAt(0);
      }

      billboardAd.setReloadInterval(10);
      billboardAd.setHardwareAcceleration(true);
      // These static setters apply to the SDK as a whole, not just to this billboard; they are set
      // on each load so that this config's emitter is in effect when load() runs.
      com.gemius.sdk.adocean.AdOceanConfig.setEmitterHost(config.getEmitterID());
      com.gemius.sdk.adocean.AdOceanConfig.setBaseUrl(getResources().getString(R.string.base_url));
      billboardAd.setPlacementId(config.getPlacementId());

      final ImageView closeButton = findViewById(R.id.gemiusAdClose);
      // The loader and its close button stay hidden until content is ready, so an empty or failing
      // placement never shows a blank frame.
      setVisibility(GONE);
      closeButton.setVisibility(GONE);
      billboardAd.setAdStateListener(new AdStateListener() {
        @Override
        public void onAdReady(boolean hasAd) {
          Log.d(TAG, "onAdReady: " + (hasAd ? "hasAd" : "no ad") );
          if (!hasAd) {
            setVisibility(GONE);
            closeButton.setVisibility(GONE);
            if (listener != null) listener.onFail();
          }
        }

        @Override
        public void onFail(Throwable throwable) {
          setVisibility(GONE);
          closeButton.setVisibility(GONE);
          Log.d(TAG, "onFail: " + throwable.getLocalizedMessage());
          if (listener != null) listener.onFail();
        }


        @Override
        public void onContentReady() {
          setVisibility(VISIBLE);
          closeButton.setVisibility(VISIBLE);
          closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
              // Hides the whole loader, not just the button; the billboard view stays in the frame
              // and is reused by the next load.
              setVisibility(GONE);
            }
          });
        }

        @Override
        public void onAdClosed() {

        }
      });
      billboardAd.load();
    }


  }

}
