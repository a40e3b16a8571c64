/*
 * A button callback for the pro-version prompt. When clicked, it stores the
 * GET_PRO_APP_VERSION_DISABLE flag, which ends MainActivity's counting prompt. It then passes the
 * activity's context to ProPromptHelper.schedule. The flag is written before that call, so it is
 * already stored when the helper runs.
 */
package com.caltavo.weather.forecast.radar.pro;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.caltavo.weather.forecast.radar.pro.utils.ProPromptHelper;
import com.utility.SharedPreference;

/** Disables the pro prompt and hands over to ProPromptHelper. */
class DisableProPromptCallback implements MaterialDialog.SingleButtonCallback {
    final MainActivity activity;

    DisableProPromptCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(
                this.activity.asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        ProPromptHelper.schedule(this.activity.asContext());
    }
}
