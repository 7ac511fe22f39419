package com.gemius.sdk.adocean.internal.preview;

/**
 * Stand-in for the Gemius AdOcean SDK's PreviewSettings: an ad preview URL that, when set,
 * replaces every ad request (null: no preview).
 */
public class PreviewSettings {
    public static volatile String previewRequestUrl;

    public static String getPreviewRequestUrl() {
        return previewRequestUrl;
    }
}
