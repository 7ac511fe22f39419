/*
 * Sends an ad request and turns the JSON reply into one AdResponse. createUrl takes the address
 * from AdRequest.getUri. parseResponse reads the body as text and walks the "ads" array, filling
 * the same AdResponse from each entry. It then records the host of the first hit URL it finds as a
 * hit domain in the cookie config. Optional fields that are missing or blank are skipped, while a
 * missing "ads" array or unusable format fails the request with RequestException.
 */
package com.gemius.sdk.adocean.internal.communication;

import android.content.Context;
import android.text.TextUtils;

import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.communication.HttpRequest;
import com.gemius.sdk.internal.communication.RequestException;
import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdJsonHttpRequest extends HttpRequest<AdResponse> {

    public final AdRequest request;

    public AdJsonHttpRequest(HTTPClient client, AdRequest request) {
        super(client);
        this.request = request;
    }

    @Override
    public URL createUrl(Context context) throws RequestException, MalformedURLException {
        final String uri = request.getUri(context);
        if (uri == null) {
            throw new RequestException("Error in HTTP request: Emitter URL null.");
        }
        return new URL(uri);
    }

    @Override
    public AdResponse parseResponse(InputStream responseStream) throws RequestException {
        AdResponse ad;
        try {
            final String jsonString = Utils.convertStreamToString(responseStream);
            if (jsonString == null || TextUtils.isEmpty(jsonString)) {
                SDKLog.e("RequestJsonAd", " ServiceHandler : Couldn't get any data: " + jsonString);
                return null;
            }

            try {
                ad = new AdResponse();
                JSONObject rootObject = new JSONObject(jsonString);
                parseAds(ad, rootObject);
                // Runs after every ad is parsed, because it reads the hit URLs that parseHitUrls
                // stored.
                markHitDomain(ad);
            } catch (JSONException e) {
                throw new RequestException("Error while parsing ad definition", e);
            }
        } catch (IOException e) {
            throw new RequestException("Could not get content", e);
        } finally {
            Utils.closeQuietly(responseStream);
        }
        return ad;
    }

    public final void markHitDomain(AdResponse ad) {
        URI hitUri = parseUri(ad.getHitUrlOnLoaded());
        if (hitUri == null) {
            hitUri = parseUri(ad.getHitUrlOnVisible());
        }
        if (hitUri == null) {
            hitUri = parseUri(ad.getHitUrlOnClose());
        }
        if (hitUri != null) {
            Config.get().getCookieHelperConfig().setHitDomain(hitUri.getScheme() + "://" + hitUri.getHost(), false);
        }
    }

    public final URI parseUri(String uri) {
        try {
            // The bracketed placeholder is not legal in a URI, so it is replaced with 0 before
            // parsing. A null input throws on replace, is caught, and gives null like any
            // unparsable URL.
            return URI.create(uri.replace("[TIMESTAMP]", "0"));
        } catch (Exception ex) {
            // nothing to do
        }
        return null;
    }

    /**
     * A missing "ads" array throws JSONException. Every entry writes into the same response, so
     * later entries overwrite fields set by earlier ones, and an empty array leaves all defaults.
     */
    public final void parseAds(AdResponse ad, JSONObject rootObject) throws RequestException, JSONException {
        JSONArray ads = rootObject.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            parseAdFields(ad, ads.getJSONObject(i));
        }
    }

    /**
     * Blank strings are stored as null, and getString on a missing key throws, which the catch
     * blocks turn into "not set".
     */
    public static void parseAdFields(AdResponse ad, JSONObject adNode) throws RequestException, JSONException {
        parseCodeFields(ad, adNode);

        try {
            String url = adNode.getString("url");
            url = TextUtils.isEmpty(url.trim()) ? null : url;
            ad.setDataUrl(url);
        } catch (Exception e) {
            // missing field is ignored
        }

        try {
            String baseUrl = adNode.getString("baseUrl");
            baseUrl = TextUtils.isEmpty(baseUrl.trim()) ? null : baseUrl;
            ad.setBaseUrl(baseUrl);
        } catch (Exception e) {
            // missing field is ignored
        }

        try {
            JSONObject format = adNode.getJSONObject("format");
            parseFormat(ad, format);
        } catch (Exception e) {
            // A missing or broken format is fatal only when the ad carries code or a URL, so an ad
            // with no content parses without one.
            if (ad.getData() != null || ad.getDataUrl() != null)
                throw new RequestException("Response error: cannot read format->type JSON field", e);
        }
        if (adNode.has("hitUrls")) {
            // hitUrls is optional, but when present and not an object, JSONException propagates.
            parseHitUrls(ad, adNode.getJSONObject("hitUrls"));
        }
    }

    /**
     * "code" is looked up both as a string of ad markup and as an object holding "adUnit"; each
     * lookup is tried on its own, and a failure leaves its field unset.
     */
    public static void parseCodeFields(AdResponse ad, JSONObject adNode) {
        try {
            String code = adNode.getString("code");
            code = TextUtils.isEmpty(code.trim()) ? null : code;
            ad.setData(code);
        } catch (Exception e) {
            // missing field is ignored
        }

        try {
            JSONObject codeNode = adNode.getJSONObject("code");
            String adMobAdUnitId = codeNode.getString("adUnit");
            adMobAdUnitId = TextUtils.isEmpty(adMobAdUnitId.trim()) ? null : adMobAdUnitId;
            ad.setAdMobAdUnitId(adMobAdUnitId);
        } catch (Exception e) {
            // missing field is ignored
        }
    }

    public static void parseFormat(AdResponse ad, JSONObject format) throws JSONException {
        String type = format.getString("type");
        // An unrecognised type leaves the type unset, which AdResponse.getType reports as UNKNOWN;
        // a missing "type" throws to parseAdFields.
        switch (type) {
            case "billboard":
                ad.setType(AdType.BILLBOARD);
                break;
            case "interstitial":
                ad.setType(AdType.INTERSTITIAL);
                break;
            case "empty":
                ad.setType(AdType.EMPTY);
                break;
            case "googleAdMob":
                ad.setType(AdType.GOOGLE_ADMOB);
                break;
        }
        try {
            int width = format.getInt("width");
            ad.setWidth(width);
        } catch (Exception e) {
            // no width in json's format field
        }
        try {
            int height = format.getInt("height");
            ad.setHeight(height);
        } catch (Exception e) {
            // no height in json's format field
        }
    }

    /**
     * Each key is optional; onOpen must be an object and the others strings, or JSONException
     * propagates.
     */
    public static void parseHitUrls(AdResponse ad, JSONObject hitUrls) throws JSONException {
        if (hitUrls.has("onVisible")) {
            ad.setHitUrlOnVisible(hitUrls.getString("onVisible"));
        }
        if (hitUrls.has("onLoaded")) {
            ad.setHitUrlOnLoaded(hitUrls.getString("onLoaded"));
        }
        if (hitUrls.has("onOpen")) {
            parseOnOpenHitUrls(ad, hitUrls.getJSONObject("onOpen"));
        }
        if (hitUrls.has("onClose")) {
            ad.setHitUrlOnClose(hitUrls.getString("onClose"));
        }
    }

    public static void parseOnOpenHitUrls(AdResponse ad, JSONObject onOpenHitUrls) throws JSONException {
        for (Iterator<String> i = onOpenHitUrls.keys(); i.hasNext(); ) {
            final String key = i.next();
            final String value = onOpenHitUrls.getString(key);
            // The key "default" sets the fallback; other keys are URL schemes. For example,
            // {"default":"u1","https":"u2"} gives u2 for https links and u1 for all others.
            if (key.equals("default")) {
                ad.setHitUrlOnOpen(value);
            } else {
                ad.setHitUrlOnOpen(key, value);
            }
        }
    }
}
