package com.gemius.sdk.adocean;

/**
 * Stand-in for the Gemius AdOcean SDK's AdOceanConfig: the emitter (the ad server that ad requests
 * go to; a bare host name means https) and the base URL an ad's HTML is shown under when its
 * definition gives none.
 */
public class AdOceanConfig {
    public static volatile String emitterHost;
    public static volatile String baseUrl;

    public static String getEmitterHost() {
        return emitterHost;
    }

    public static void setEmitterHost(String host) {
        emitterHost = host == null || host.contains("://") ? host : "https://" + host;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
