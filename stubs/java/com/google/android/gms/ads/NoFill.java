// Stand-in helper for Google Mobile Ads: reports "no fill" to a listener later on the main
// thread, as a real ad load that finds no ad does.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    static Runnable post(final AdListener listener) {
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        };
        MAIN.post(report);
        return report;
    }

    static void cancel(Runnable report) {
        if (report != null) {
            MAIN.removeCallbacks(report);
        }
    }
}
