package com.caltavo.weather.forecast.radar.pro.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.caltavo.weather.forecast.radar.pro.service.ServiceLockScreen;

/**
 * What the app may do in the background (permissions) and its background service, the lock-screen
 * service that listens for the screen turning on.
 */
public class AppStateManager {

    private static AppStateManager instance;

    public static synchronized AppStateManager getInstance() {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    public boolean canReadPhoneState(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when either location permission is granted. */
    public boolean canUseLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True while the lock-screen service runs. */
    public boolean isServiceRunning(Context context) {
        return WeatherUtils.isServiceRunning(context, ServiceLockScreen.class);
    }

    public void startService(Context context) {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }
}
