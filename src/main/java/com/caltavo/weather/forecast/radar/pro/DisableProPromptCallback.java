package com.caltavo.weather.forecast.radar.pro;

import c.a.a.b_2;
import c.a.a.f_2;

import com.caltavo.weather.forecast.radar.pro.utils.ProPromptHelper;
import com.utility.SharedPreference;

/** Disables the pro prompt and hands over to ProPromptHelper. */
class DisableProPromptCallback implements f_2.m {
    /**
     * Holds the activity so the callback can reach its context.
     */
    final MainActivity activity;

    DisableProPromptCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Sets GET_PRO_APP_VERSION_DISABLE, so scheduleProPrompt stops counting, then hands over to
     * ProPromptHelper.schedule.
     */
    @Override
    public void a(f_2 dialog, b_2 which) {
        SharedPreference.setBoolean(
                this.activity.asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        ProPromptHelper.schedule(this.activity.asContext());
    }
}
