package com.gemius.sdk.adocean.internal.communication;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.gemius.sdk.Config;
import com.gemius.sdk.adocean.AdOceanConfig;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Size;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the ad request URL from the emitter host, custom parameters and placement id.
 */
public class AdRequest {


    public final Set<String> reservedKeys = new HashSet<String>(Arrays.asList("id", "key"));
    public final Map<String, String> customRequestParams = new HashMap<String, String>();
    public String placementId;

    public final void putCustomRequestParam(String key, String value) {
        // An empty value removes the key, so passing null or "" clears a parameter set earlier.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("custom request parameter key is null or empty");
        }
        if (!TextUtils.isEmpty(value)) {
            customRequestParams.put(key, value);
        } else {
            customRequestParams.remove(key);
        }
    }

    public Map<String, String> getCustomRequestParams() {
        return customRequestParams;
    }


    public String getPlacementId() {
        return placementId;
    }

    public String getUri(Context context) {
        long now = System.currentTimeMillis();

        // A preview URL replaces the normal request entirely; only the first matching placeholder
        // case is substituted.
        if (PreviewSettings.getPreviewRequestUrl() != null) {
            String previewUrl = PreviewSettings.getPreviewRequestUrl();
            if (previewUrl.contains("[TIMESTAMP]")) {
                previewUrl = previewUrl.replace("[TIMESTAMP]", String.valueOf(now));
            } else if (previewUrl.contains("[timestamp]")) {
                previewUrl = previewUrl.replace("[timestamp]", String.valueOf(now));
            }
            return previewUrl;
        }

        String baseUri = AdOceanConfig.getEmitterHost();
        if (baseUri == null) {
            return null;
        }

        baseUri += baseUri.endsWith("/") ? "" : "/";
        // The timestamp path segment makes every URL unique, for example
        // host/_1700000000000/ad.js.
        Uri tmp = Uri.parse(baseUri + "_" + now + "/ad.js");
        Uri.Builder paramsBuilder = tmp.buildUpon();

        boolean keyAlreadyAdded = false;
        boolean xPositionAdded = false;
        boolean yPositionAdded = false;
        for (Map.Entry<String, String> entry : customRequestParams.entrySet()) {
            String entryKey = entry.getKey();
            // "key" is skipped here and appended raw below, because keywords are already
            // URL-encoded and would be encoded twice.
            if (entryKey.equals("key")) {
                keyAlreadyAdded = true;
            } else {
                paramsBuilder.appendQueryParameter(entryKey, String.valueOf(entry.getValue()));
            }
            if (entryKey.equals("x")) {
                xPositionAdded = true;
            } else if (entryKey.equals("y")) {
                yPositionAdded = true;
            }
        }

        Size screenSize = DisplayUtils.getDisplaySize(context, DisplayUtils.Unit.DP);
        // Screen width and height in dp are the defaults for x and y unless the caller supplied
        // them.
        if (!xPositionAdded) {
            paramsBuilder.appendQueryParameter("x", String.valueOf(screenSize.getWidth()));
        }
        if (!yPositionAdded) {
            paramsBuilder.appendQueryParameter("y", String.valueOf(screenSize.getHeight()));
        }

        // id and key are appended unencoded, after the built query
        StringBuilder result = new StringBuilder(paramsBuilder.build().toString());
        result.append("&id=" + getPlacementId());
        if (keyAlreadyAdded) {
            result.append("&key=" + customRequestParams.get("key"));
        }
        result.append("&aousetimestamp=1&aocodetype=5000&aoissdkmobile=1");

        if (!Config.cookiesEnabled()) {
            result.append("&nc=1");
        }

        return result.toString();

    }

    /**
     * Tells server-side which variables are enabled for the user or disabled by the user.
     * <p/>
     * Positive ids are enabled and negative ids disabled; for each name the sum of 2^(|id| - 1)
     * is sent as {@code ADD_<name>} for enabled and {@code REM_<name>} for disabled ids.
     *
     * @param variables map of variable names and enabled/disabled variable ids
     * @throws IllegalArgumentException if variables param is null
     */
    public void setClusterVariables(Map<String, List<Integer>> variables) {
        if (variables == null) {
            throw new IllegalArgumentException("setClusterVariables - null parameter");
        }

        for (Map.Entry<String, List<Integer>> e : variables.entrySet()) {
            List<Integer> values = e.getValue();
            // Each id sets one bit: ids 1 and 3 give add = 2^0 + 2^2 = 5; ids -2 give rem = 2. A
            // double is used so that large ids do not overflow, but the value is sent as "5.0". An
            // id of 0 counts as removed and adds 0.5.
            double add = 0;
            double rem = 0;
            for (Integer value : values) {
                if (value > 0) {
                    add += Math.pow(2, value - 1);
                } else {
                    rem += Math.pow(2, Math.abs(value) - 1);
                }
            }

            // A sum of 0 is still the non-empty string "0.0", so both parameters are always sent.
            putCustomRequestParam("ADD_" + e.getKey(), String.valueOf(add));
            putCustomRequestParam("REM_" + e.getKey(), String.valueOf(rem));
        }
    }

    /**
     * You can put any custom parameter to the ad request as key=value param.
     * <p/>
     * Parameters named "id" or "key" are ignored
     * <p/>
     * Example: user's gender {@code setCustomRequestParam("sex", "m")} will send m (male) to server side
     *
     * @param key   parameter's key
     * @param value parameter's value
     */
    public void setCustomRequestParam(String key, String value) {
        // id and key are set only by setPlacementId and setKeywords, never through this method.
        if (reservedKeys.contains(key)) {
            return;
        }
        // The value is kept as it is; Uri.Builder encodes it once in getUri.
        putCustomRequestParam(key, value);
    }

    /**
     * You can send keywords to the server side.
     *
     * @param keywords list of keywords
     * @throws IllegalArgumentException if keywords param is null
     */
    public void setKeywords(List<String> keywords) {
        if (keywords == null) {
            throw new IllegalArgumentException("setKeywords - null parameter");
        }
        StringBuilder keywordsString = new StringBuilder();
        for (String keyword : keywords) {
            try {
                keywordsString.append(URLEncoder.encode(keyword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                SDKLog.w(keyword + " is not supported encode UTF-8");
                keywordsString.append(keyword);
            }
            keywordsString.append(',');
        }

        String keywordsStr = keywordsString.toString();
        // Drops the trailing comma; an empty list gives "", which removes the key parameter.
        if (keywordsStr.endsWith(",")) {
            keywordsStr = keywordsStr.substring(0, keywordsStr.length() - 1);
        }
        putCustomRequestParam("key", keywordsStr);
    }

    /**
     * You can send numerical variables user profile.
     *
     * @param variables map of variables names and values
     * @throws IllegalArgumentException if variables param is null
     */
    public void setNumericalVariables(Map<String, Long> variables) {
        if (variables == null) {
            throw new IllegalArgumentException("setNumericalVariables - null parameter");
        }
        for (Map.Entry<String, Long> e : variables.entrySet()) {
            putCustomRequestParam(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /**
     * Tells what placement is loaded.
     *
     * @param placementId placement id
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AdRequest{");
        sb.append("placementId='").append(getPlacementId()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
