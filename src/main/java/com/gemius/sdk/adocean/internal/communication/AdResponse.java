/*
 * Holds one parsed ad: inline code or a content URL, a base URL, the format type and size, an ad
 * unit id, and hit URLs for loaded, visible, open and close events. Open hit URLs can depend on
 * the scheme of the URL being opened, with a default as fallback. The JSON parser fills it through
 * its setters, and getType reports a missing type as UNKNOWN.
 */
package com.gemius.sdk.adocean.internal.communication;

import android.text.TextUtils;

import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.internal.utils.Utils;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AdResponse implements Serializable {

    public static final long serialVersionUID = 6844147296087361644L;
    public String defaultOnOpenHitUrl;
    public String onLoadedHitUrl;
    public String onCloseHitUrl;
    public String onVisibleHitUrl;
    /**
     * Keyed by URL scheme, and null until the first scheme-specific URL is set.
     */
    public Map<String, String> schemeSpecificOnOpenHitUrl;
    public long mId;
    public int mRefreshInterval;
    public int mWidth;
    public int mHeight;
    public String mDataUrl;
    public String mBaseUrl;
    public String mData;
    public AdType mType;
    public String adMobAdUnitId;


    public String getAdMobAdUnitId() {
        return adMobAdUnitId;
    }

    public void setAdMobAdUnitId(String adMobAdUnitId) {
        this.adMobAdUnitId = adMobAdUnitId;
    }

    public String getHitUrlOnOpen(String adUnitUrl) {
        String scheme = null;
        try {
            scheme = URI.create(adUnitUrl).getScheme();
        } catch (Exception ex) {
            // ignore
        }
        if (scheme == null) {
            scheme = "http";
        }
        String url = null;
        if (schemeSpecificOnOpenHitUrl != null) {
            url = schemeSpecificOnOpenHitUrl.get(scheme);
        }
        if (url == null) {
            url = defaultOnOpenHitUrl;
        }
        return url;
    }

    public void setHitUrlOnOpen(String defaultOnOpenHitUrl) {
        this.defaultOnOpenHitUrl = defaultOnOpenHitUrl;
    }

    /**
     * The map is created lazily; setting the same scheme again keeps the latest URL.
     */
    public void setHitUrlOnOpen(String scheme, String url) {
        if (schemeSpecificOnOpenHitUrl == null) {
            schemeSpecificOnOpenHitUrl = new HashMap<>();
        }
        schemeSpecificOnOpenHitUrl.put(scheme, url);
    }

    public String getHitUrlOnVisible() {
        return onVisibleHitUrl;
    }

    public void setHitUrlOnVisible(String onVisibleHitUrl) {
        this.onVisibleHitUrl = onVisibleHitUrl;
    }

    public String getHitUrlOnLoaded() {
        return onLoadedHitUrl;
    }

    public void setHitUrlOnLoaded(String onLoadedHitUrl) {
        this.onLoadedHitUrl = onLoadedHitUrl;
    }

    public String getHitUrlOnClose() {
        return onCloseHitUrl;
    }

    public void setHitUrlOnClose(String onCloseHitUrl) {
        this.onCloseHitUrl = onCloseHitUrl;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        mRefreshInterval = refreshInterval;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public String getDataUrl() {
        return mDataUrl;
    }

    public void setDataUrl(String dataUrl) {
        mDataUrl = dataUrl;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public AdType getType() {
        return mType == null ? AdType.UNKNOWN : mType;
    }

    public void setType(AdType type) {
        this.mType = type;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    /**
     * True when neither inline code nor a content URL is present; this is separate from the EMPTY
     * format type.
     */
    public Boolean isEmpty() {
        return mData == null && mDataUrl == null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdResponse)) {
            return false;
        }

        try {
            AdResponse another = (AdResponse) o;
            // Compares only type and inline code; ids, URLs and sizes are ignored. If this
            // object's type is null, the resulting NullPointerException is caught and the answer
            // is false.
            return mType.equals(another.mType) && TextUtils.equals(mData, another.mData);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AdResponse{");

        // An empty ad prints only "empty ad"; otherwise id and type are printed, followed by the
        // optional fields that Utils.toStringAppend adds.
        if (isEmpty()) {
            sb.append("empty ad");
        } else {
            sb.append("id=").append(getId());
            sb.append(", type=").append(getType());
            Utils.toStringAppend(sb, "baseUrl", getBaseUrl());
            Utils.toStringAppend(sb, "dataUrl", getDataUrl());
            Utils.toStringAppend(sb, "adMobUnitId", getAdMobAdUnitId());
        }
        sb.append('}');
        return sb.toString();
    }

}
