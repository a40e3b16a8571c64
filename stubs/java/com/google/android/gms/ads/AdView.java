// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): an empty banner view;
// loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL) later on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private Runnable pendingReport;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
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

    // A destroyed banner reports nothing more.
    public void destroy() {
        NoFill.cancel(pendingReport);
        pendingReport = null;
    }
}
