// Replacement for the maker's unpublished rate library (com.lib.rate.RateDialogHelper):
// decides from its counts, kept under RateDialogActivity.PREF_NAME, whether the rate prompt is
// due, starts it when it is, and says whether it did.
package com.lib.rate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.chanel.lib.RateDialogActivity;

public class RateDialogHelper {
    private static final String KEY_CALL_COUNT = "KEY_CALL_COUNT";
    private static final String KEY_SHOW_COUNT = "KEY_SHOW_COUNT";
    private static final String KEY_LAST_SHOWN_CALL = "KEY_LAST_SHOWN_CALL";

    /**
     * Counts this call and shows the prompt when all counts allow it. A negative limit is no
     * limit.
     *
     * @param maxClicks   not shown once the prompt's click count is above this
     * @param minCalls    not shown before this many calls
     * @param interval    calls between two shows
     * @param maxShows    not shown once shown this many times
     * @return true when the prompt was started
     */
    public static boolean showIfNeeded(Activity activity, int maxClicks, int minCalls, int interval, int maxShows) {
        SharedPreferences pref = activity.getApplicationContext()
                .getSharedPreferences(RateDialogActivity.PREF_NAME, Context.MODE_PRIVATE);
        int calls = pref.getInt(KEY_CALL_COUNT, 0) + 1;
        int shows = pref.getInt(KEY_SHOW_COUNT, 0);
        int lastShownCall = pref.getInt(KEY_LAST_SHOWN_CALL, 0);
        pref.edit().putInt(KEY_CALL_COUNT, calls).apply();

        if (maxClicks >= 0 && pref.getInt(RateDialogActivity.KEY_CLICK_COUNT, 0) > maxClicks) {
            return false;
        }
        if (minCalls >= 0 && calls < minCalls) {
            return false;
        }
        if (maxShows >= 0 && shows >= maxShows) {
            return false;
        }
        if (interval > 0 && shows > 0 && calls - lastShownCall < interval) {
            return false;
        }
        try {
            activity.startActivity(new Intent(activity, RateDialogActivity.class));
        } catch (Exception e) {
            return false;
        }
        pref.edit().putInt(KEY_SHOW_COUNT, shows + 1).putInt(KEY_LAST_SHOWN_CALL, calls).apply();
        return true;
    }
}
