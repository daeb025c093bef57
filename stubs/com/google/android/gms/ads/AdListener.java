/*
 * Stand-in for Google Mobile Ads' AdListener (an ad service that is not rebuilt here).
 * Nothing calls it, as no ad is ever loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
