package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest: a request with no targeting, made by its Builder.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
