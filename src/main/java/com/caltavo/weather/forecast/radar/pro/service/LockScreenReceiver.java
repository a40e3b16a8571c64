/*
 * Handles each broadcast in two steps: when phone-state access is allowed, it records the current
 * call state in two volatile flags, then it either restarts the LockScreen service or stops the
 * lock screen. A restart needs all of the following: WeatherUtils.canShowLockScreen is true, the
 * action is screen-on or boot-completed, no call is ringing or off-hook, and the KEY_LOCK_SCREEN
 * preference is set. Every other case calls WeatherUtils.stopLockScreen.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.AppStateManager;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * True only while the last call state read was ringing; off-hook and idle both clear it.
     */
    public volatile boolean isCallActive = false;
    public volatile boolean isCallOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without phone-state access the flags keep their last values, which are false on a fresh
        // receiver instance.
        if (AppStateManager.getInstance().canReadPhoneState(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephony.getCallState();

            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isCallActive = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isCallOffHook = true;
                    isCallActive = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isCallActive = false;
                    isCallOffHook = false;
                    break;
                default:
                    break;
            }
        }

        // The check calls equals on the action itself, so the broadcast must carry an action.
        if (WeatherUtils.canShowLockScreen(context)
                && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !isCallOffHook && !isCallActive
                && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockScreenIntent = new Intent(context, LockScreen.class);
                // Stopping first means a running service is torn down and created again instead of
                // keeping its current run.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        } else {
            // Any other action, a call in progress, or the preference being off lands here.
            WeatherUtils.stopLockScreen(context);
        }
    }
}
