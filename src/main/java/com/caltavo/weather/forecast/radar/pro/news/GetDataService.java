/*
 * Loads the current weather for the first saved address and shows it in a WeatherNewsDialog
 * overlay, with an optional banner ad. Work enqueued through enqueueWork is moved to the main
 * thread. There loadWeather either starts a network request or feeds fresh cached data straight
 * into onSuccess, and both paths save the entity and call showWeatherNews. The ad is requested
 * after that and may finish before or after the dialog exists, so both the ad listener and
 * showWeatherNews hand the banner to the dialog. The service stops itself when there is no
 * address, on a failure or request error, and when the dialog is dismissed.
 */
package com.caltavo.weather.forecast.radar.pro.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.JobIntentService;

import com.caltavo.weather.forecast.radar.pro.FeatureFlags;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.JsonUtils;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherRequester;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends JobIntentService implements RequestCallback, DialogInterface.OnDismissListener {

    /**
     * The service itself, set in onCreate; onSuccess does nothing while it is null.
     */
    private Context context;
    private WeatherRequester weatherRequest;
    private WeatherEntity cachedWeather;
    /**
     * First saved address, set by loadWeather and read by onSuccess to label and store the result.
     */
    private Address address;
    /**
     * Banner created by loadAd; stays null when banners are off or there is no network.
     */
    private AdView adView;

    /**
     * Dialog currently shown, or null before the first show and after onDismiss.
     */
    private WeatherNewsDialog newsDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        context = GetDataService.this;
    }

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue uses the one fixed job id 1103, as JobIntentService expects the same id
        // for each call with a given service class.
        enqueueWork(context, GetDataService.class, 1103, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The request's time-out Handler and the dialog need a Looper: the work runs on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(this::loadWeather);
    }

    private void loadWeather() {
        List<Address> locations = ApplicationModules.getAddressList(context);
        // With no saved address there is nothing to show, so the service stops without loading an
        // ad.
        if (locations == null || locations.isEmpty()) {
            GetDataService.this.stopSelf();
            return;
        }
        try {
            address = locations.get(0);
            cachedWeather = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            // Cached data older than 15 minutes is requested again
            if (cachedWeather == null ||
                    System.currentTimeMillis() - cachedWeather.getUpdatedTime() > 900000L) {
                weatherRequest = new WeatherRequester(RequestType.WEATHER_REQUEST, this);
                weatherRequest.getWeatherIfOlderThan15Min(address.getGeometry().getLocation()
                        .getLat(), address.getGeometry().getLocation().getLng(), 0L);
            } else {
                // Fresh cached data goes through onSuccess as JSON so both paths share one
                // save-and-show step. It keeps its own update time, so the cache still expires 15
                // minutes after it was fetched.
                String json = new Gson().toJson(cachedWeather);
                onSuccess(RequestType.WEATHER_REQUEST, json, "");
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.stopSelf();
            return;
        }
        // On the cached path the dialog is already up when the banner is created here, so the
        // banner reaches it through onAdLoaded; on the network path the dialog may come later and
        // picks up adView in showWeatherNews.
        loadAd();

    }

    private void loadAd() {
        if (!FeatureFlags.bannerEnabled || !UtilsLib.isNetworkConnect(context)) return;

        adView = AdHelper.createBannerAdView(context, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Without an ad the background goes back to its base height.
                if (newsDialog != null) {
                    newsDialog.adjustBackgroundHeight(0);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    if (newsDialog != null) {
                        newsDialog.setAdView(adView);
                    }
                }
            }
        });
    }

    /**
     * Called by the requester or directly from onHandleWork with cached JSON. A fetched entity is
     * stamped, and either is saved before the dialog reads it back from storage.
     */
    @Override
    public void onSuccess(RequestType requestType, String result, String addressRequest) {
        if (context == null) {
            return;
        }

        // Other request types and empty bodies fall through with no save and no dialog.
        if (requestType.equals(RequestType.WEATHER_REQUEST) && result != null && !result.isEmpty()) {
            try {
                WeatherEntity weatherEntity = JsonUtils.fromJson(result, WeatherEntity.class);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());

                    // Only a reply from the network has no update time yet.
                    if (weatherEntity.getUpdatedTime() <= 0) {
                        weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    }

                    if (address != null) {
                        // Saved under the id derived from the first address, which is the key
                        // WeatherNewsDialog.refreshContent reads it back with.
                        ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                    }
                    // Listeners are told about the new data off the calling thread.
                    new Thread(() -> {
                        WeatherUtils.notifyWeatherDataChanged(context);
                    }).start();
                }
                showWeatherNews();
            } catch (Exception ex) {
                ex.printStackTrace();
                GetDataService.this.stopSelf();
            }
        }
    }

    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");

        // Keeps a single dialog: a second success while one is up is ignored.
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }

        newsDialog = new WeatherNewsDialog();
        newsDialog.show(context, this);
        // adView may still be null here; setAdView ignores null, and a later onAdLoaded attaches
        // the banner.
        newsDialog.setAdView(adView);
    }

    @Override
    public void onError(RequestType requestType, int code, String error) {
        // A failed request ends the work without showing any dialog.
        GetDataService.this.stopSelf();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Registered as the dismiss listener in WeatherNewsDialog.show; unbinding clears the
        // dialog's view fields, and dropping the reference keeps unbind from being called twice,
        // which the binding rejects.
        if (newsDialog != null) {
            newsDialog.unbind();
            newsDialog = null;
        }
        GetDataService.this.stopSelf();
    }
}
