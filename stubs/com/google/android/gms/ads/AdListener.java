/*
 * Stand-in for Google Mobile Ads' AdListener: the events the code overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
