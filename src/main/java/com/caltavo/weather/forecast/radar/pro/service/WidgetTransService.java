/*
 * Keeps weather widgets current through JobIntentService work items, each naming an address as a
 * serialized Address or by ID. refreshAddress first checks for a network and an interactive
 * screen. It then either starts location detection for a current-location address lacking
 * coordinates, or launches CoordinateTask to look up weather stored under "lat,lng". Stored data
 * under 30 minutes old triggers only a redraw; older data triggers a WeatherRequester call. That
 * call's result comes back to onSuccess for LocationTask to parse and store, or to onError for
 * WeatherTask to reread what is stored. Independently, a what-22 Handler message redraws every 30
 * minutes for as long as the service exists.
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

public class WidgetTransService extends androidx.core.app.JobIntentService implements RequestCallback, Handler.Callback {
    /**
     * Widget refresh interval (30 minutes)
     */
    private static final long DELAY_TIME_UPDATE = 30 * 60 * 1000;
    /**
     * Only the newest LocationTask is kept; onSuccess cancels the previous one of the same address.
     */
    private LocationTask locationTask;
    /**
     * Points at the service itself once onCreate runs; every task and callback uses it.
     */
    private Context context;
    /**
     * Latest fallback read after a weather error; onError cancels it when a new error maps to the
     * same key.
     */
    WeatherTask weatherTask = null;
    /**
     * Starting a new lookup or fallback read of the same address cancels the task held here.
     */
    CoordinateTask coordinateTask = null;
    private WeatherRequester weatherApi;
    /**
     * The "lat,lng" key of the weather request in flight; errors carry no key of their own.
     */
    private String requestKey;
    private LocationDetector locationApi;
    /**
     * Built lazily by scheduleRefresh from onCreate, so its messages are handled on the thread
     * that created the service.
     */
    private Handler handler;

    /**
     * Cancels the pending widget refresh.
     */
    @Override
    public boolean onStopCurrentWork() {
        // A true result tells JobIntentService to run the stopped work again later.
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
        // Redraws, then queues the next what-22 message, giving a fixed 30-minute cycle.
        if (msg.what == 22) {
            WeatherUtils.updateWidgets(context);

            if (context != null)
                scheduleRefresh(DELAY_TIME_UPDATE);
        }
        // False also passes the message on to the Handler's own handleMessage.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = WidgetTransService.this;
        locationApi = new LocationDetector(this);
        weatherApi = new WeatherRequester(this);
        // The timed cycle starts with a full 30-minute wait.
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
            // Stops the cycle so no redraw is posted after destruction.
            cancelTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueWork(Context context, Intent work) {
        try {
            // 103230 identifies this service's job; it must be reused on every enqueue and not
            // shared with another job service, such as WidgetService with 103400.
            androidx.core.app.JobIntentService.enqueueWork(context, WidgetTransService.class, 103230, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an enqueued work intent and refreshes the requested address.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Work without extras ends here, with no redraw.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            // Only the presence of the WIDGET_REFRESH key matters.
            if (null != extras && extras.containsKey("WIDGET_REFRESH")) {
                Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    // Falls back to lookup by ADDRESS_ENTITY_ID when no serialized Address is
                    // attached; the ID stays local to this call.
                    String addressId = extras.getString("ADDRESS_ENTITY_ID");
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
        // Offline, the refresh is dropped without fetching or redrawing.
        if (!UtilsLib.isNetworkConnect(context)) {
            return;
        }
        if (address != null) {
            DebugLog.logd("address_id: " + address.getFormatted_address());

            /**
             * Check if device sreen is on;
             */
            boolean isScreenOn = true;
            // Asks PowerManager whether the device is interactive, using isScreenOn before API 21;
            // a thrown exception keeps the default true.
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isScreenOn = powerManager.isInteractive();
                } else {
                    isScreenOn = powerManager.isScreenOn();
                }
            } catch (Exception e) {
            }
            // With the screen off, no lookup or request is made.
            if (!isScreenOn) {
                return;
            }
            // A current-location address with no geometry has no coordinate key, so detection
            // runs. A CURRENT_LOCATION_IP result later reaches onSuccess, and LocationTask builds
            // an Address with coordinates and feeds it back to refreshAddress.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                locationApi.detectLocation(context);
                if (AppStateManager.getInstance().canUseLocation(context)) {
                    // LocationService work is queued as well when location use is permitted.
                    LocationService.enqueueLocationWork(context, new Intent(context, LocationService.class));

                }
            } else {
                // This branch expects geometry with a location on the address.
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                // A cancelled AsyncTask never reaches onPostExecute, so a stale lookup of this
                // address cannot redraw or fetch; lookups of other addresses run on.
                if (coordinateTask != null && coordinateTask.lat == lat && coordinateTask.lng == lng) {
                    coordinateTask.cancel(true);
                }

                // E.g. 48.85 and 2.35 become "48.85,2.35", the cache key CoordinateTask reads.
                String key = lat + "," + lng;
                coordinateTask = new CoordinateTask(this, key, lat, lng);
                coordinateTask.execute("");
            }
        }
    }


    @Override
    public void onSuccess(RequestType requestType, String result, String addressId) {
        // The newest response for an address supersedes its parse still running.
        if (this.locationTask != null && TextUtils.equals(locationTask.addressId, addressId)) {
            locationTask.cancel(true);
            locationTask = null;
        }
        // LocationTask does the parsing and storing in the background.
        this.locationTask = new LocationTask(requestType, this, result, addressId);
        locationTask.execute("");
    }

    /**
     * Two-step Gson parse, first to JsonObject, then to LocationNetwork; on any exception the
     * result is null.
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
        // Errors from other request types are dropped.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null && TextUtils.equals(weatherTask.addressId, requestKey)) {
                weatherTask.cancel(true);
            }
            // No key arrives with the error, so requestKey, the key of the most recent weather
            // request, chooses which stored data to reread.
            this.weatherTask = new WeatherTask(this, requestKey);
            weatherTask.execute("");
        }
    }

    public void scheduleRefresh(long delayMillis) {
        if (handler == null) {
            handler = new Handler(this);
        }
        // Clearing any pending what-22 message first means only one is ever queued, and each new
        // call restarts the countdown.
        handler.removeMessages(22);
        Message msg = new Message();
        msg.what = 22;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Turns one request result into stored weather or a new current address off the main thread,
     * then redraws.
     */
    private class LocationTask extends AsyncTask<String, Void, Boolean> {
        private String response;
        private WeatherEntity weatherEntity = null;
        private String addressId;
        private Context context;
        private RequestType requestType;

        LocationTask(RequestType requestType, Context context, String response, String addressId) {
            this.response = response;
            this.addressId = addressId;
            this.context = context;
            this.requestType = requestType;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                // If parsing gives null, nothing is saved or cleared, though onPostExecute still
                // redraws.
                weatherEntity = WeatherUtils.parseWeather(response);

                if (weatherEntity != null) {
                    // The save time is what CoordinateTask later compares with the 30-minute
                    // limit.
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    if (addressId != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetTransService.this.context, addressId, weatherEntity);
                    }
                    // Clears the address's widget state and removes its refreshing mark, which
                    // WeatherTask sets when stored data was missing.
                    WidgetStateStore.clearWidgetForAddress(addressId);

                    if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork locationNetwork = parseLocation(response);
                // Built as a current address; a good body supplies "city,country" and the
                // coordinates.
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    // When parseLocation returned null this throws, and the catch leaves the
                    // address named by txt_advertisement with no geometry.
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    // Stored under KEY_OBJECT_ADDRESS, and IS_NEED_UPDATE_CURRENT is recorded,
                    // before the refresh.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // The refresh is started from the background thread and passes through the same
                // network and screen checks.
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
     * Looks up stored weather for one coordinate pair, then either redraws or asks the network.
     */
    private class CoordinateTask extends AsyncTask<String, Void, WeatherEntity> {
        private String key;
        private Context context;
        /**
         * refreshAddress compares these to cancel an earlier lookup of the same place.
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
            // Zero in either coordinate stops here: no redraw and no request.
            if (lat == 0 || lng == 0) {
                return;
            }
            //use cached data if it was updated within the last 30 minutes
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < DELAY_TIME_UPDATE) {
                // Reached for fresh data: data saved 5 minutes ago is 300,000 ms old, below
                // 1,800,000. At 31 minutes, 1,860,000 ms, the request branch runs instead.
                WidgetStateStore.clearWidgetForAddress(WeatherUtils.buildLocationKey(lat, lng));
                // Created on the main thread, where onPostExecute runs; the redraw follows one
                // second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(context);
                    }
                }, 1000);

            } else {
                // Recorded before the call so a later onError knows which key to reread.
                requestKey = lat + "," + lng;
                weatherApi.setRequestKey(requestKey);
                weatherApi.getWeatherIfOlderThan30Min(lat, lng, 0);
            }

        }
    }


    /**
     * Fallback after a weather error that reads what is stored under the failed key.
     */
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
            // Missing stored data puts the key into refreshingAddressIds; in both cases the widget
            // state is cleared and widgets redraw.
            if (result == null) {
                WidgetStateStore.refreshingAddressIds.add(addressId);
            }

            WidgetStateStore.clearWidgetForAddress(addressId);
            WeatherUtils.updateWidgets(context);
        }
    }
}
