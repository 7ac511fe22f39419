package com.gemius.sdk.internal.communication.cookie;

import com.gemius.sdk.internal.config.Config;

import java.net.URI;

/**
 * Stand-in for the Gemius SDK's CookieHelper: tells whether a URI belongs to a hit domain noted in
 * the SDK config (Config.get().getCookieHelperConfig()).
 */
public class CookieHelper {

    public static boolean isHitDomainUri(URI uri) {
        return Config.get().getCookieHelperConfig().hitDomains.containsKey(uri.getScheme() + "://" + uri.getHost());
    }
}
