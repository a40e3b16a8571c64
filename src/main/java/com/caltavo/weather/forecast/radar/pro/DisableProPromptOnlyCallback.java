package com.caltavo.weather.forecast.radar.pro;

import c.a.a.b_2;
import c.a.a.f_2;

import com.utility.SharedPreference;

/**
 * Sets only the flag that scheduleProPrompt checks. Unlike DisableProPromptCallback, it schedules
 * nothing.
 */
class DisableProPromptOnlyCallback implements f_2.m {
    final MainActivity activity;

    DisableProPromptOnlyCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void a(f_2 dialog, b_2 which) {
        SharedPreference.setBoolean(
                this.activity.asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }
}
