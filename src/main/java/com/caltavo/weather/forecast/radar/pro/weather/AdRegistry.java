package com.caltavo.weather.forecast.radar.pro.weather;

import com.caltavo.weather.forecast.radar.pro.weather.lifecycle.WeatherLifecycleRegistry;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The ads shared by the screens, the ad unit ids of the screens that load their own banner, and
 * the app-wide listeners.
 */
public class AdRegistry {

    /** The banner at the bottom of each weather page; MainActivity loads it. */
    public static AdView mainBanner;

    /** The medium banner of the ad page in the pager. */
    public static AdView pageBanner;

    /** The medium banner of the exit dialog. */
    public static AdView dialogBanner;

    public static InterstitialAd giftInterstitial;

    public static boolean lockScreenShown = false;

    /** The page whose top clock follows the minute tick that MainActivity receives. */
    public static LockScreenEventListener timeTickListener;

    public static final String HOURLY_BANNER = "banner-hourly";
    public static String myLocationBannerId = "banner-my-location";
    public static String homeNativeAdId = "native-home";
    public static String secondAdId = "banner-second";

    /** The same registry as weather.lifecycle.WeatherLifecycleBinder. */
    public static class WeatherLifecycleBinder
            extends com.caltavo.weather.forecast.radar.pro.weather.lifecycle.WeatherLifecycleBinder {
    }

    /** The same registry as weather.lifecycle.WeatherLifecycleObserver. */
    public static class WeatherLifecycleObserver
            extends com.caltavo.weather.forecast.radar.pro.weather.lifecycle.WeatherLifecycleObserver {
    }

    /** The same registry as weather.lifecycle.WeatherLifecycleRegistry. */
    public static class UnlockListenerRegistry extends WeatherLifecycleRegistry {
    }
}
