package com.gemius.sdk;

/**
 * Stand-in for the Gemius SDK's public Config: whether the SDK may use cookies (on unless a test
 * or the app turns the field off; ad requests then carry nc=1).
 */
public class Config {
    public static volatile boolean cookiesEnabled = true;

    public static boolean cookiesEnabled() {
        return cookiesEnabled;
    }
}
