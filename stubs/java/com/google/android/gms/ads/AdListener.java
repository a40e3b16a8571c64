// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener, the 19.x form with
// onAdFailedToLoad(int)): the callbacks of an ad; the stand-in ads only ever report
// onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
