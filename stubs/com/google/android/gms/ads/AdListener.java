package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener (not served).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
