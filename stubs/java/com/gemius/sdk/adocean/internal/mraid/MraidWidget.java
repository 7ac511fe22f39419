package com.gemius.sdk.adocean.internal.mraid;

import com.gemius.sdk.internal.utils.Size;

/**
 * Stand-in for the Gemius AdOcean SDK's MraidWidget: only its size listener, told the ad
 * container's new size in dp.
 */
public interface MraidWidget {

    interface AdContainerSizeChangeListener {
        void onSizeChanged(Size size);
    }
}
