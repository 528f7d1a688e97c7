// Stand-in for the ad service's listener: the stand-in AdView never serves an ad, so it never
// calls onAdLoaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
