package com.caltavo.weather.forecast.radar.pro.weather;

/**
 * The lock-screen setting was switched; whereFrom names the screen that switched it.
 */
public interface LockListener {

    void onLockChanged(boolean isLocked, String whereFrom);
}
