/*
 * A button callback for the pro-version prompt that only stores the GET_PRO_APP_VERSION_DISABLE
 * flag, so MainActivity's scheduled prompt stops counting and is not shown again.
 */
package com.caltavo.weather.forecast.radar.pro;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.utility.SharedPreference;

class DisableProPromptOnlyCallback implements MaterialDialog.SingleButtonCallback {
    final MainActivity activity;

    DisableProPromptOnlyCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(
                this.activity.asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }
}
