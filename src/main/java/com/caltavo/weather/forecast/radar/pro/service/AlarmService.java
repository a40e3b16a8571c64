/*
 * Posts a weather notification for the chosen place when an hour alarm arrives. onHandleIntent
 * filters each delivery by hour and minute window. refreshWeather then picks the place, either the
 * stored current location or the first saved address. It shows the cached forecast at once and,
 * when that cache is missing or at least 15 minutes old and the network is up, asks
 * WeatherRequester for new data. The reply comes back through onSuccess, which hands it to
 * WeatherFetchTask to parse and store off the main thread and then redraw the same notification;
 * the fields address, title and weatherData carry state between these steps.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.Currently;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherRequester;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, RequestCallback {

    /**
     * Place chosen by refreshWeather; WeatherFetchTask reads it later to build the database key
     * and the address text for the parsed forecast, so it must still hold the same place when the
     * response arrives.
     */
    private Address address = new Address();
    private WeatherEntity weatherData;
    private String title;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * At most one parse task is kept; a newer response cancels the older task before starting its
     * own.
     */
    private WeatherFetchTask weatherTask;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // Hour and minute are read back as text in 24-hour form, so 19:05 gives currentHour 19
            // and currentMinutes 5, comparable with the HOUR_OF_DAY extra.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // Acts only in the ten minutes after the stored minute of the requested hour, where
            // NotificationSetting's alarms fall (+6 to +10, at most 59). For hour 7 and minute 0
            // it runs from 07:00 to 07:10, and an alarm delivered later does nothing.
            int minutesLate = currentMinutes - PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
            if (hour == currentHour && minutesLate >= 0 && minutesLate <= 10) {
                refreshWeather();
            }
        }

    }

    private void refreshWeather() {
        // A true flag means the device position saved under KEY_OBJECT_ADDRESS is used; otherwise
        // the first place in the saved list is used.
        boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared first so a place from an earlier run never carries over when no stored place is
        // found.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> listAddress = Preference.getAddressList(this);
            if (listAddress != null && listAddress.size() != 0) {
                address = listAddress.get(0);
            }
        }

        if (address == null) {
            // Without any place, the notification with id 1100 (the id showWeatherNotification
            // posts under) is taken down.
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            title = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            // The key is the plain lat,lng text, for example 40.7,-74.0; WeatherFetchTask saves
            // under the same form, so this lookup finds what it stores.
            String query = lat + "," + lng;
            WeatherEntity weatherDataDb = ApplicationModules.getInstants().getWeatherData(this, query);
            weatherData = weatherDataDb;
            // Cached data is shown before any network request, so a notification appears even if
            // the refresh fails; a null cache shows nothing here.
            showWeatherNotification();
            // Data younger than 15 minutes (900000 ms) is kept as is: a forecast saved 10 minutes
            // ago ends the work here, while one 20 minutes old, or none at all, leads to a request
            // when the network is up.
            if (weatherDataDb != null && (System.currentTimeMillis() - weatherDataDb.getUpdatedTime() < 15 * 60 * 1000)) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherDataDb.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            } else {
                if (WeatherUtils.isNetworkAvailable(this)) {
                    // The answer arrives through onSuccess with type NOTIFI_WEATHER; errors reach
                    // the empty onError and onErrorResponse, leaving the cached notification in
                    // place.
                    new WeatherRequester(RequestType.NOTIFI_WEATHER, this).getWeatherIfOlderThan15Min(lat, lng, 0);
                }
            }
        }
    }

    private void showWeatherNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With no forecast nothing is posted, and any earlier notification stays.
        if (weatherData != null) {
            Currently current = weatherData.getCurrently();
            // The forecast temperature is treated as Fahrenheit and converted for the default
            // label, so 68 becomes 20°C followed by the translated summary.
            String textTemp = String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(current.getTemperature()))) + "°C (" +
                    WeatherUtils.translateSummary(current.getSummary(), this) + ")";
            // The setting is stored as text, and a missing value parses as false, so Celsius is
            // the default and only the string true switches to Fahrenheit.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                textTemp = String.valueOf(Math.round(current.getTemperature())) + "°F (" +
                        WeatherUtils.translateSummary(current.getSummary(), this) + ")";
            }

            int resID = WeatherUtils.getIconResource(current.getIcon());
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Delete all notification channels except the current one
                try {
                    // On Android O and later, every other channel the app has is deleted, so only
                    // the one fixed channel id remains; a failure here is logged and the
                    // notification is still built.
                    for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
                        if (!"com.caltavo.weather.forecast.radar.pro_Notification_weather_1.65.247".equals(notificationChannel.getId())) {
                            notificationManager.deleteNotificationChannel(notificationChannel.getId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Creating a channel whose id already exists updates its name, so the channel's
                // visible name follows the current place title.
                NotificationChannel notificationChannel = new NotificationChannel("com.caltavo.weather.forecast.radar.pro_Notification_weather_1.65.247",
                        title, NotificationManager.IMPORTANCE_LOW);

                builder = new Notification.Builder(this, "com.caltavo.weather.forecast.radar.pro_Notification_weather_1.65.247");

                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                builder = new Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same intent, so a tap
            // opens MainActivity with the new-task and clear-top flags set above.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = builder.setContentIntent(contentIntent)
                    .setContentTitle(title).setContentText(textTemp)
                    .setDefaults(Notification.DEFAULT_ALL).setSmallIcon(resID).build();
            // Reusing id 1100 replaces the earlier weather notification instead of adding a second
            // one.
            notificationManager.notify(1100, notification);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Only forecast responses are handled; other request types are ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorString) {

    }

    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        WeatherEntity weather = null;
        String response;
        Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Parsing runs off the main thread; a null result skips the stamp and the save, and
            // onPostExecute then redraws from the cached data.
            weather = WeatherUtils.parseWeather(response);

            if (weather != null) {
                // This stamp is what refreshWeather compares against its 15-minute limit on the
                // next alarm.
                weather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());

                    try {
                        // The key matches the lat,lng form used in refreshWeather; an address
                        // without geometry throws here, and only the save is skipped.
                        String queryDB = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, queryDB, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if (weather != null) {
                // Runs on the main thread; a failed parse keeps the cached forecast, so the redraw
                // still shows something.
                weatherData = weather;
            }
            showWeatherNotification();
        }
    }
}
