/*
 * Resolves the device's current position into a saved address and announces the outcome with a
 * broadcast. A queued job connects the Play services client, which on connection asks for a single
 * high-accuracy fix; each fix is stored in lastLocation and handed, with resultReceiver, to
 * FetchAddressIntentService. The reply goes through LocationResultReceiver to AddressResultTask.
 * On success it saves the address; on failure or empty text it requests the reverse-geocode URL,
 * whose answer AddressDetailsTask parses and saves. The success and error paths call
 * sendBroadcast, which this class overrides to release the waiting job, and a 30-second timer
 * sends it when none does.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.CountryTracker;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.GeoPlace;
import com.caltavo.weather.forecast.radar.pro.models.address.AddressLocation;
import com.caltavo.weather.forecast.radar.pro.models.address.Components;
import com.caltavo.weather.forecast.radar.pro.models.address.CurrentLocation;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.network.NetworkRequester;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherApiUrls;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/**
 *
 * GPS / Current location listener and Google API Connection
 *
 */
public class LocationService extends JobIntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationSource.OnLocationChangedListener, LocationListener, RequestCallback, Response.ErrorListener {

    /**
     * Latest fix from the fused provider; the address steps take their coordinates from it and do
     * nothing while it is null.
     */
    protected Location lastLocation;
    /**
     * Set when an address lookup starts and cleared when its reply arrives; onConnected restarts
     * the lookup while it is still set.
     */
    protected boolean pendingLocationRequest = false;
    private LocationResultReceiver resultReceiver;
    private GoogleApiClient apiClient;
    private Context appContext;
    private PreferenceHelper preferences = new PreferenceHelper();
    private AddressResultTask resultTask;
    private AddressDetailsTask addressTask;
    /** Counted down by the broadcast that ends a lookup, whatever its outcome. */
    private volatile CountDownLatch lookupDone = new CountDownLatch(0);
    /**
     * Posts the timeout on the main looper, since onHandleWork runs on a worker thread and blocks
     * there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The timeout sends the same broadcast as a finished lookup, so listeners and the latch treat
     * both alike.
     */
    private final Runnable lookupTimeout = this::broadcastLocationUpdate;

    /**
     * Reacts to location provider changes: when GPS comes on, a fresh connection is made for a new
     * fix; when it goes off, the last known fix is resolved instead.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isGpsEnabled()) {
                connectClient();
            } else {
                requestAddressIfReady();
            }
        }
    };

    private void connectClient() {
        // Disconnecting first means connect leads to a fresh onConnected and a new location
        // request, even if the client was already connected.
        disconnectClient();

        if(apiClient == null) {
            buildApiClient();
        }

        // The client stays null when Play services is missing, and then only the 30-second timer
        // ends the job.
        if(apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        if(apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    private void requestAddressIfReady() {
        if(lastLocation != null) {
            fetchAddress();
        }
    }

    /**
     * Sets up a repeating alarm that starts NotificationService every 30 minutes
     */
    private void scheduleNotificationService() {
        Intent alarmIntent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent, so calling
        // this again replaces the schedule rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // 30 * 60 * 1000 = 1800000 ms; the first alarm is set for now, and the service is also
        // started directly so it runs without waiting for the alarm.
        int callInterval = 30 * 60 * 1000;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(), callInterval, pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }

    private void broadcastLocationUpdate() {
        // Goes through the overridden sendBroadcast, so it also releases the waiting job.
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    protected synchronized void buildApiClient() {
        try {
            // The client is built only when Play services reports success; an exception here sends
            // the broadcast so the wait ends early.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
                 apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        }catch(Exception e) {
            //re-notify a failed location service
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Called after an address is saved; it redraws widgets and, when the ongoing-notification
     * setting is on, restarts the notification schedule.
     */
    public void onLocationResolved() {
        WeatherUtils.refreshWeatherViews(this);
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotificationService();
        }
    }

    public void fetchAddress() {
        // Marked pending before starting, so a reconnect that comes before the reply repeats the
        // request.
        pendingLocationRequest = true;
        startAddressService();
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, and any error counts as disabled.
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e) {
            return false;
        }
    }

    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // The receiver and the location travel as extras under the keys
            // FetchAddressIntentService reads; its reply comes back to LocationResultReceiver.
            intent.putExtra("com.caltavo.weather.forecast.radar.pro.RECEIVER", resultReceiver);
            // Pass the location data as an extra to the service.
            intent.putExtra("com.caltavo.weather.forecast.radar.pro.LOCATION_DATA_EXTRA", lastLocation);
            // Start the service. If the service isn't already running, it is instantiated and started
            appContext.startService(intent);
        }catch (Exception e) {

        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // appContext is set in onCreate, so a callback that arrives before that is dropped.
        if (appContext == null) {
            return;
        }

        try {
            if (hasLocationPermission(appContext)) {
                //User current location
                LocationRequest locationRequest = LocationRequest.create();
                // setNumUpdates(1) limits this to one update, which onLocationChanged receives;
                // the request then ends on its own.
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        apiClient, locationRequest, this);
            } else {
                // Without both permissions no fix is requested, though a pending lookup below can
                // still run on an earlier fix.
                DebugLog.loge("Location permission not granted");
            }
            if (pendingLocationRequest) {
                fetchAddress();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection ends the lookup at once through the broadcast, so the job does not
        // wait the full 30 seconds.
        disconnectClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting brings another onConnected and so a new location request.
        apiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // The Handler is bound to the main thread running onCreate, so replies from
        // FetchAddressIntentService arrive there before AddressResultTask moves the work off it.
        resultReceiver = new LocationResultReceiver(new Handler());
        buildApiClient();
        // Watches provider changes for the life of the service; onDestroy unregisters it.
        registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(gpsReceiver);
        disconnectClient();
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationUpdate();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Each non-null fix replaces the last one and starts a fresh address lookup; null
            // fixes are ignored.
            lastLocation = location;
            fetchAddress();
        }
    }

    public static void enqueueLocationWork(Context context, Intent intent) {
        try {
            // All work for this service is queued under the single job id 104654; a failure to
            // queue is only logged.
            JobIntentService.enqueueWork(context, LocationService.class, 104654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A new latch with count 1 for each job; the field's initial count of 0 makes broadcasts
        // outside a job harmless, since countDown at zero does nothing.
        lookupDone = new CountDownLatch(1);
        connectClient();
        // The job stays until the lookup's broadcast, so onDestroy cannot drop the fix. Without
        // one after 30 s, the broadcast is sent so that listeners stop waiting.
        mainHandler.postDelayed(lookupTimeout, 30 * 1000);
        try {
            lookupDone.await();
        } catch (InterruptedException ignored) {
        }
        // Removing the timer after the wait keeps a late broadcast from firing for a lookup that
        // already finished.
        mainHandler.removeCallbacks(lookupTimeout);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Every broadcast this service sends goes through here, so the first one after
        // onHandleWork starts ends its wait; later ones find the count already at zero.
        super.sendBroadcast(intent);
        lookupDone.countDown();
    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        int fineLocationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both fine and coarse permission must be granted; if either is missing the result is
        // false.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                coarsePermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAddressFromCoords(double lat, double lng) {
        try {
            // With no network nothing is requested and nothing is broadcast, so the job then ends
            // only by its timeout.
            if(WeatherUtils.isNetworkAvailable(this)) {
                NetworkRequester requester = new NetworkRequester();
                requester.requestWithType(WeatherApiUrls.getReverseGeocodeUrl(lat, lng), "GET_ADDRESS_FROM_LAT_LNG",
                        true, this, RequestType.ADDRESS_DETAILS);
            }
        }catch (Exception e) {

        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Null or empty bodies are ignored; a newer response cancels any running parse task.
        if(requestType == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            if(addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new AddressDetailsTask(this, response);
            addressTask.execute("");
        }
    }

    private String buildRegionName(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            StringBuilder name = new StringBuilder();
            ArrayList<Components> componentsList = addressLocation.address_components;

            // Only the first-level administrative area and the country are kept: Springfield
            // (locality), Illinois (level 1) and United States (country) give Illinois, United
            // States, and a country alone gives just its name.
            for (int m = 0; m < componentsList.size(); m++) {
                if (componentsList.get(m).types.contains("administrative_area_level_1")) {
                    name.append(componentsList.get(m).long_name);
                }
                if (componentsList.get(m).types.contains("country")) {
                    name.append(name.length() > 0 ? ", " : "").append(componentsList.get(m).long_name);

                }
            }
            return name.toString().trim();
        }catch (Exception e) {
            DebugLog.loge(e);
            // A malformed component list falls back to the full formatted address.
            return addressLocation.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorString) {
        // Only address-request failures end the lookup here; a Volley error goes through
        // onErrorResponse to the same broadcast.
        if(requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    private CurrentLocation parseAddressJson(String response) {
        try {
            Gson gson = new Gson();
            JsonObject obj = gson.fromJson(response, JsonObject.class);
            // Any parse error returns null, which AddressDetailsTask treats as no result.
            return gson.fromJson(obj, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {

        }
        return null;
    }

    private class AddressDetailsTask extends AsyncTask<String, Void, Boolean> {

        private String json;
        private Context context;


        AddressDetailsTask(Context context, String json) {
            this.json = json;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            CurrentLocation locationDetails = parseAddressJson(json);
            // A missing parse or an empty result list ends the lookup with a broadcast and nothing
            // saved.
            if(locationDetails == null || locationDetails.getResults().isEmpty()) {
                broadcastLocationUpdate();
                return false;
            }

            try {
                String addressOutput = locationDetails.getResults().get(0).getFormatted_address();
                String region = buildRegionName(locationDetails.getResults().get(0));
                // With full addresses turned off, the region name replaces the formatted address,
                // so a single string is stored either way.
                if(!WeatherUtils.isFullAddressEnabled(context)) {
                    addressOutput = region;
                }

                Address address = new Address();
                // Coordinates come from lastLocation, not from the response, so the saved place
                // matches the fix that was looked up.
                Geometry geometry = new Geometry(new com.caltavo.weather.forecast.radar.pro
                        .models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                address.setFormatted_address(addressOutput);
                address.setGeometry(geometry);
                PreferenceHelper.saveObjectSPR(address,
                        "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context,
                        ApplicationModules.IS_NEED_UPDATE_CURRENT);

                // The address is already saved when this broadcast releases the waiting job, so
                // listeners read the new one.
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                onLocationResolved();

                WeatherUtils.refreshWeatherViews(context);

                DecimalFormat df = new DecimalFormat("#.####");

                // Cached with four-decimal coordinates, the form FetchAddressIntentService uses to
                // look places up when its Geocoder fails.
                GeoPlace place = new GeoPlace();
                place.latitude =  df.format(lastLocation.getLatitude());
                place.longitude = df.format(lastLocation.getLongitude());
                place.full_address_name = addressOutput;
                place.short_address_name = region;
                CountryTracker.savePlace(context, place);
            }catch (Exception e) {

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

    private class AddressResultTask extends AsyncTask<String, Void, Boolean> {

        int resultCode;
        Bundle resultData;

        AddressResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Clearing the flag first stops onConnected from restarting a lookup that has already
            // replied.
            pendingLocationRequest = false;
            String addressOutput = resultData.getString("com.caltavo.weather.forecast.radar.pro.RESULT_DATA_KEY");

            if(lastLocation != null) {
                // Code 0 with text saves it directly; code 0 with empty text (such as a Geocoder
                // address of two lines or fewer) or any other code falls back to the network
                // lookup.
                if (resultCode == 0) {
                    if(addressOutput == null || addressOutput.isEmpty()) {

                        requestAddressFromCoords(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        Address address = new Address();
                        address.setFormatted_address(addressOutput);
                        address.setGeometry(new Geometry(new com.caltavo.weather.forecast.radar.pro
                                .models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));

                        // Saved under the same key AlarmService reads when it follows the current
                        // location.
                        PreferenceHelper.saveObjectSPR(address,
                                "KEY_OBJECT_ADDRESS", appContext);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext,
                                ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                        onLocationResolved();
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressOutput);
                    requestAddressFromCoords(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {

        }
    }

    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A newer reply cancels the task still handling an older one before a task for the new
            // reply starts.
            if(resultTask != null) {
                resultTask.cancel(true);
                resultTask = null;
            }
            resultTask = new AddressResultTask(resultCode, resultData);
            resultTask.execute("");
        }
    }
}
