package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' request (not served); it asks for nothing.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
