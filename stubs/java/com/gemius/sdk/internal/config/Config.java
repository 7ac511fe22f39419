package com.gemius.sdk.internal.config;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Gemius SDK's internal Config: the one SDK config, holding the cookie helper's
 * hit domains (scheme://host, each with its flag).
 */
public class Config {
    public static final Config INSTANCE = new Config();
    public final CookieHelperConfig cookieHelperConfig = new CookieHelperConfig();

    public static Config get() {
        return INSTANCE;
    }

    public CookieHelperConfig getCookieHelperConfig() {
        return cookieHelperConfig;
    }

    public static class CookieHelperConfig {
        public final Map<String, Boolean> hitDomains = new ConcurrentHashMap<>();

        public void setHitDomain(String domain, boolean flag) {
            hitDomains.put(domain, flag);
        }

        public void setHitDomain(URI uri, boolean flag) {
            setHitDomain(uri.getScheme() + "://" + uri.getHost(), flag);
        }
    }
}
