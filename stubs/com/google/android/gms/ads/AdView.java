// Stand-in for the ad service's banner view: no ad service is reachable here, so no ad is ever
// served and the listener's onAdLoaded is never called. Only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Ignored here; the library's AdView keeps the id and rejects setting it a second time.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /** Asks for an ad; none is ever served. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
