/*
 * Refreshes weather widgets for one address per JobIntentService work item, where the address
 * comes either as a serialized Address or by ID. Given a network and an interactive screen,
 * refreshAddress does one of two things. For a current-location address without coordinates it
 * starts location detection. Otherwise it runs CoordinateTask to read weather cached under
 * "lat,lng". Fresh cache only redraws. Stale cache starts a WeatherRequester call, whose onSuccess
 * passes the body to LocationTask to parse and save, while onError falls back to WeatherTask
 * reading stored data. Separately, a Handler message with what 22 redraws widgets every 30 minutes
 * while the service lives.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.AppStateManager;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.LocationNetwork;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.LocationDetector;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherRequester;
import com.caltavo.weather.forecast.radar.pro.widgets.WidgetStateStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetService extends androidx.core.app.JobIntentService implements RequestCallback, Handler.Callback {
    /**
     * Widget refresh interval (30 minutes)
     */
    private static final long DELAY_TIME_UPDATE = 30 * 60 * 1000;
    /**
     * Newest parse of a request result; onSuccess cancels and replaces it when the next result
     * carries the same addressId.
     */
    LocationTask locationTask;
    /**
     * Only onHandleWork() writes this, and only when an intent carries an ID instead of a serialized Address.
     */
    String addressId;
    /**
     * Set to the service itself in onCreate; the tasks and callbacks read it, so they rely on
     * onCreate having run.
     */
    private Context context;
    /**
     * Only the latest task of each kind is kept; starting a new one for the same address cancels
     * the one held here.
     */
    WeatherTask weatherTask = null;
    CoordinateTask coordinateTask = null;
    private WeatherRequester weatherApi;
    /**
     * The "lat,lng" key of the weather request in flight; errors carry no key of their own.
     */
    private String requestKey;
    private LocationDetector locationApi;
    /**
     * Created by the first scheduleRefresh, which onCreate calls, so its messages are handled on
     * the thread that ran onCreate.
     */
    private Handler handler;

    /**
     * Cancels the pending widget refresh.
     */
    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to reschedule the interrupted work.
        cancelTimer();
        return true;
    }

    /**
     * Removes the pending refresh message (id = 22)
     */
    public void cancelTimer() {
        if (handler != null)
            handler.removeMessages(22);
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Each what-22 message redraws widgets and posts the next one, repeating every 30 minutes
        // until cancelTimer removes it.
        if (msg.what == 22) {
            WeatherUtils.updateWidgets(context);

            if (context != null)
                scheduleRefresh(DELAY_TIME_UPDATE);
        }
        // Returning false lets the Handler run its own handleMessage as well.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = WidgetService.this;
        locationApi = new LocationDetector(this);
        weatherApi = new WeatherRequester(this);
        // The first timed redraw comes 30 minutes after creation, not at once.
        scheduleRefresh(DELAY_TIME_UPDATE);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the pending message so no timed redraw fires for a destroyed service.
            cancelTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueWork(Context context, Intent work) {
        try {
            // The job ID must stay the same for every enqueue of this service and differ from
            // other job services in the app; WidgetTransService uses 103230.
            androidx.core.app.JobIntentService.enqueueWork(context, WidgetService.class, 103400, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an enqueued work intent and refreshes the requested address.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras are dropped with no redraw.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            // Only the presence of WIDGET_REFRESH is checked; its value is never read.
            if (null != extras && extras.containsKey("WIDGET_REFRESH")) {
                // A serialized Address wins; only when it is absent is ADDRESS_ENTITY_ID looked up
                // through getAddressById.
                Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = extras.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(context, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshAddress(address);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Refresh address weather
     */
    public void refreshAddress(Address address) {
        // Without a network nothing is fetched or redrawn here.
        if (!UtilsLib.isNetworkConnect(context)) {
            return;
        }
        if (address != null) {
            DebugLog.logd("address_id: " + address.getFormatted_address());

            /**
             * Check if device sreen is on;
             */
            boolean isScreenOn = true;
            // Uses isInteractive on API 21 and later and isScreenOn before that; if the query
            // throws, isScreenOn stays true and the refresh goes on.
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isScreenOn = powerManager.isInteractive();
                } else {
                    isScreenOn = powerManager.isScreenOn();
                }
            } catch (Exception e) {
            }
            if (!isScreenOn) {
                return;
            }
            // A current-location address without coordinates has no cache key, so detection runs
            // instead. Its result comes back through onSuccess, where a CURRENT_LOCATION_IP body
            // becomes an Address with geometry and is passed to refreshAddress again.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                locationApi.detectLocation(context);
                if (AppStateManager.getInstance().canUseLocation(context)) {
                    // LocationService work is also enqueued, but only when location use is
                    // allowed.
                    LocationService.enqueueLocationWork(context, new Intent(context, LocationService.class));

                }
            } else {
                // Addresses reaching this branch are expected to carry geometry with a location.
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                // A cancelled AsyncTask skips onPostExecute, so only the newest lookup of an address
                // can redraw or fetch; lookups of other addresses run on.
                if (coordinateTask != null && coordinateTask.lat == lat && coordinateTask.lng == lng) {
                    coordinateTask.cancel(true);
                }
                // Built by string concatenation, e.g. lat 21.03 and lng 105.85 give
                // "21.03,105.85"; CoordinateTask reads the cache under this key.
                String key = lat + "," + lng;
                coordinateTask = new CoordinateTask(this, key, lat, lng);
                coordinateTask.execute("");
            }
        }
    }


    @Override
    public void onSuccess(RequestType requestType, String result, String addressId) {
        // A newer response for the same address replaces an unfinished parse of the older one.
        if (this.locationTask != null && TextUtils.equals(locationTask.addressId, addressId)) {
            locationTask.cancel(true);
            locationTask = null;
        }
        // Parsing and saving run off the main thread in LocationTask.
        this.locationTask = new LocationTask(requestType, this, result, addressId);
        locationTask.execute("");
    }

    /**
     * Parses the body as a JsonObject, then maps it onto LocationNetwork; any exception, such as
     * malformed JSON, yields null.
     */
    private LocationNetwork parseLocation(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jObj = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jObj, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String errorMessage) {
        // Only weather errors are handled; location errors are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null && TextUtils.equals(weatherTask.addressId, requestKey)) {
                weatherTask.cancel(true);
            }
            // requestKey is the key of the last request sent, so the fallback reads whatever is
            // stored for that coordinate pair and redraws.
            this.weatherTask = new WeatherTask(this, requestKey);
            weatherTask.execute("");
        }
    }

    public void scheduleRefresh(long delayMillis) {
        if (handler == null) {
            handler = new Handler(this);
        }
        // Removing first keeps at most one pending what-22 message; each call pushes the next
        // redraw back to delayMillis from now.
        handler.removeMessages(22);
        Message msg = new Message();
        msg.what = 22;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Handles one request result off the main thread and redraws widgets when done.
     */
    private class LocationTask extends AsyncTask<String, Void, Boolean> {
        private String response;
        private WeatherEntity weatherEntity = null;
        private String addressId;
        private Context context;
        private RequestType requestType;

        LocationTask(RequestType requestType, Context context, String response, String addressId) {
            this.requestType = requestType;
            this.response = response;
            this.addressId = addressId;
            this.context = context;

        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                // A result that fails to parse skips saving and clearing, but onPostExecute still
                // redraws.
                weatherEntity = WeatherUtils.parseWeather(response);

                if (weatherEntity != null) {
                    // Stamped with the save time so CoordinateTask can judge its age against the
                    // 30-minute limit.
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    if (addressId != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, addressId, weatherEntity);
                    }
                    // Clears the per-address widget state and drops the address from
                    // refreshingAddressIds, where WeatherTask puts addresses with no stored data.
                    WidgetStateStore.clearWidgetForAddress(addressId);

                    if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork locationNetwork = parseLocation(response);
                // The new address is marked current; a usable body gives it "city,country" as its
                // name and the returned coordinates.
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    // A null parse result throws here; the catch then names the address with the
                    // txt_advertisement string and leaves its geometry unset.
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    // Saved as the stored current address and flagged with IS_NEED_UPDATE_CURRENT
                    // before the refresh starts.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // Runs refreshAddress from this background thread, so the same network and screen
                // checks apply.
                refreshAddress(address);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Redrawn once the result is saved and the refreshing marks are cleared.
            WeatherUtils.updateWidgets(context);
        }
    }

    /**
     * Reads cached weather for one coordinate pair and decides between a redraw and a network
     * request.
     */
    private class CoordinateTask extends AsyncTask<String, Void, WeatherEntity> {
        private String key;
        private Context context;
        /**
         * Kept so refreshAddress can find and cancel an older lookup of the same coordinates.
         */
        double lat, lng;

        public CoordinateTask(Context context, String key, double lat, double lng) {
            this.context = context;
            this.key = key;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A zero latitude or longitude ends the lookup with no redraw and no request.
            if (lat == 0 || lng == 0) {
                return;
            }
            //use cached data if it was updated within the last 30 minutes
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < DELAY_TIME_UPDATE) {
                // Reached when the cache is fresh: data saved 10 minutes ago is 600,000 ms old,
                // under 1,800,000, so it is used. At 40 minutes (2,400,000 ms) the request branch
                // runs instead.
                WidgetStateStore.clearWidgetForAddress(WeatherUtils.buildLocationKey(lat, lng));
                // The Handler is made on the main thread, where onPostExecute runs, and the redraw
                // follows one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(context);
                    }
                }, 1000);

            } else {
                // requestKey is set before the call so onError can tell which key to read back;
                // the requester is tagged with the same key.
                requestKey = lat + "," + lng;
                weatherApi.setRequestKey(requestKey);
                weatherApi.getWeatherIfOlderThan30Min(lat, lng, 0);
            }

        }
    }


    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String addressId;
        private Context context;

        public WeatherTask(Context context, String addressId) {
            this.context = context;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Missing stored data marks the address as refreshing in WidgetStateStore; either way
            // its widget state is cleared and widgets redraw.
            if (result == null) {
                WidgetStateStore.refreshingAddressIds.add(addressId);
            }
            WidgetStateStore.clearWidgetForAddress(addressId);
            WeatherUtils.updateWidgets(context);
        }
    }
}
