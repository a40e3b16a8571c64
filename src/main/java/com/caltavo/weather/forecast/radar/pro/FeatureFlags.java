package com.caltavo.weather.forecast.radar.pro;

/**
 * Generic feature flags system for controlling different features
 */
public final class FeatureFlags {

    // Feature A Configuration - String based boolean
    public static final boolean featureAEnabled = Boolean.parseBoolean("false");

    /// Feature B Configuration - String based boolean
    public static final boolean featureBEnabled = Boolean.parseBoolean("false");

    // Banner/Ads Configuration - String based boolean
    public static final boolean bannerEnabled = Boolean.parseBoolean("true");

    // Test ad units instead of the app's own - String based boolean
    public static final boolean useTestAds = Boolean.parseBoolean("false");


    // Feature D Configuration - String based boolean
    public static final boolean featureDEnabled = Boolean.parseBoolean("false");


}
