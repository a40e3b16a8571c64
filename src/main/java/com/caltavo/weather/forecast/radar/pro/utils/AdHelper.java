package com.caltavo.weather.forecast.radar.pro.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the app's banners and interstitials and places banners into their containers.
 */
public class AdHelper {

    private static final String NEWS_BANNER = "banner-news";

    public static AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * Puts the banner into the container, taking it out of the container that held it before.
     * Does nothing without a container or a banner.
     */
    public static void addBannerToContainer(LinearLayout container, AdView adView) {
        if (container == null || adView == null) {
            return;
        }
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView);
    }

    public static InterstitialAd loadInterstitialView(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    /** A medium rectangle banner. */
    public static AdView loadBannerView(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    public static AdView loadMainBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView createBannerAdView(Context context, AdListener listener) {
        return loadAdView(context, NEWS_BANNER, AdSize.BANNER, listener);
    }

    /** Loads a banner into the container; it shows once filled and is hidden when no ad comes. */
    public static void showBanner(LinearLayout container, String adUnitId) {
        showAdView(container, adUnitId, AdSize.BANNER);
    }

    /** Loads a medium rectangle into the container; hidden when no ad comes. */
    public static void showAd(LinearLayout container, String adUnitId) {
        showAdView(container, adUnitId, AdSize.MEDIUM_RECTANGLE);
    }

    private static void showAdView(LinearLayout container, String adUnitId, AdSize adSize) {
        if (container == null) {
            return;
        }
        final AdView[] holder = new AdView[1];
        holder[0] = loadAdView(container.getContext(), adUnitId, adSize, new AdListener() {
            @Override
            public void onAdLoaded() {
                holder[0].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                holder[0].setVisibility(View.GONE);
            }
        });
        addBannerToContainer(container, holder[0]);
    }

    private static AdView loadAdView(Context context, String adUnitId, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }
}
