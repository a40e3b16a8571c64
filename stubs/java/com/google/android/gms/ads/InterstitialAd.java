// Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd, 19.x): never
// loaded; loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL) later on the main thread, and
// show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private Runnable pendingReport;

    public InterstitialAd(Context context) {

    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        NoFill.cancel(pendingReport);
        pendingReport = NoFill.post(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
