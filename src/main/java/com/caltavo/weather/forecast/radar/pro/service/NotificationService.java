/*
 * Keeps an ongoing notification showing the current temperature, summary and place for the chosen
 * location, rebuilt each time the service handles an intent. onHandleIntent calls
 * fetchLocationWeather, which picks the address and starts CachedWeatherLoadTask. That task loads
 * the cached weather for the "lat,lng" key into the shared weatherEntity field, shows it, and asks
 * WeatherRequester for newer data. A reply of type NOTIFI_TEMP_WEATHER comes back through
 * onSuccess to WeatherFetchTask, which parses it into weatherEntity, shows the notification again
 * and saves it under the same key. showNotification reads weatherEntity and addressName, so those
 * steps must set them first, and id 1122 is used for every post and cancel.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.Currently;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherRequester;
import com.caltavo.weather.forecast.radar.pro.utils.NotificationChecker;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, RequestCallback {
    /**
     * Formatted address of the chosen location; fetchLocationWeather sets it before any task shows
     * the notification, and it labels both the text and the channel.
     */
    private String addressName;

    private Address address = new Address();
    /**
     * Weather read by showNotification; both background tasks write it.
     */
    private WeatherEntity weatherEntity;
    /**
     * Latest parse task; onSuccess cancels and replaces it.
     */
    private WeatherFetchTask fetchTask;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public NotificationService() {
        // Names the IntentService worker thread.
        super("NotificationService");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    //fetch weather for current address
    public void fetchLocationWeather() {
        // The current-location flag chooses between the stored device address and the first saved
        // city.
        boolean isCurrent = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type addressType = new TypeToken<Address>() {
        }.getType();
        // Cleared first so that a missing address cancels the notification below instead of
        // reusing the previous one.
        address = null;
        //if current page is current location
        if (isCurrent) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() > 0) {
                address = addressList.get(0);
            }
        }
        if (address == null) {
            // No location: any posted notification is removed and the lookup below is skipped.
            NotificationManagerCompat.from(this).cancel(1122);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            synchronized (this) {
                // Key example: latitude 10.5 and longitude -20.25 give "10.5,-20.25", the same
                // form WeatherFetchTask saves under.
                String key = latitude + "," + longitude;
                CachedWeatherLoadTask cachedWeatherLoadTask = new CachedWeatherLoadTask(this, key, latitude, longitude);
                // showNotification runs from this task's onPostExecute when a cached entry
                // exists, and again once missing or stale data has been fetched.
                cachedWeatherLoadTask.execute("");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationService", "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each start intent refreshes the notification once; the loading itself goes on in the
        // AsyncTasks.
        Log.d("NotificationService", "onHandleIntent");
        //starts fetching weather data
        fetchLocationWeather();
    }

    public boolean isTwelveHourFormat() {
        // Stored as a string: only "true", ignoring case, selects 12-hour time, and a missing
        // value parses as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @TargetApi(16)
    public void showNotification() {
        // With the ongoing-notification setting off, any posted notification is removed and
        // nothing is built.
        boolean isNotificationOngoing = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!isNotificationOngoing) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        // Nothing to show until a task has filled weatherEntity.
        if (weatherEntity == null) {
            return;
        }

        Currently weather = weatherEntity.getCurrently();
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        int degree;
        String text;

        if (isFahrenheit) {
            // The text is built from the rounded value before the remapping below, so the number
            // shown stays the real one.
            degree = (int) (Math.round(weather.getTemperature()));
            text = degree + "°F" + " (" + WeatherUtils.getLocalizedSummary(weather.getSummary(), this) + ")";
            // Only the value passed to getFahrenheitIcon changes: -5 becomes 140 - (-5) = 145, and
            // values outside -130 to -1 pass unchanged.
            if (-130 <= degree && degree <= -1) {
                degree = 140 - degree;
            }
        } else {
            // The source temperature is converted as Fahrenheit; a result of -5 is turned below
            // into 60 - (-5) = 65 for getCelsiusIcon, while the text keeps -5.
            degree = (int) Math.round(WeatherUtils.fahrenheitToCelsius(weather.getTemperature()));
            text = degree + "°C" + " (" + WeatherUtils.getLocalizedSummary(weather.getSummary(), this) + ")";
            if (-60 <= degree && degree <= -1) {
                degree = 60 - degree;
            }
        }

        RemoteViews contentViews = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity, and CLEAR_TOP reuses an existing instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationManager mManager = (NotificationManager) (getSystemService(Context.NOTIFICATION_SERVICE));

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the location, so the name shown in system settings
            // follows addressName.
            String notificationChannelName = addressName;
            String notificationChannelId = "com.caltavo.weather.forecast.radar.pro_Notification_weather_1.65.247";// The id of the channel.
            Log.d("ChannelID", notificationChannelId);
            try {
                /**
                 * Xóa toàn bộ channel đã phát hành và chỉ giữ lại duy nhất 1 channel phiên bản mới nhất!
                 */
                List<NotificationChannel> notificationChannels = mManager.getNotificationChannels();
                // Deletes every other channel this app owns, leaving only the id above.
                for (NotificationChannel channel : notificationChannels) {
                    if (!notificationChannelId.equals(channel.getId())) {
                        mManager.deleteNotificationChannel(channel.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Low importance posts without sound; creating a channel whose id already exists only
            // updates its name.
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(this, notificationChannelId);
            mManager.createNotificationChannel(mChannel);
        } else {
            builder = new Notification.Builder(this);
        }

        if (isFahrenheit) {
            // The small status-bar icon comes from the degree value, remapped or not.
            builder.setSmallIcon(NotificationChecker.getFahrenheitIcon(degree));
        } else {
            builder.setSmallIcon(NotificationChecker.getCelsiusIcon(degree));
        }

        // 24-hour time such as 14:05, unless the 12-hour setting turns it into 02:05 PM.
        String systemTime = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        if (isTwelveHourFormat()) {
            systemTime = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }
        contentViews.setTextViewText(R.id.tv_temperature_second, text);
        contentViews.setTextViewText(R.id.tv_address_second, addressName);
        contentViews.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getLargeWeatherIcon(weather.getIcon()));
        contentViews.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getSmallWeatherIcon(weather.getIcon()));
        contentViews.setTextViewText(R.id.tv_time_system, systemTime);

        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setContent(contentViews);
        builder.setOngoing(true);
        Notification notification = builder.build();
        // Assignment replaces the flags the builder set, so setAutoCancel has no effect: the
        // posted notification carries FLAG_NO_CLEAR and the ongoing flag only.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Same id as the cancels above, so each call replaces the earlier notification in place.
        mManager.notify(1122, notification);
    }

    @Override
    public void onSuccess(RequestType requestType, String data, String locationKey) {
        // Only the notification request type is handled.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (fetchTask != null) {
                // Asks the earlier parse to cancel so that the newest reply is the one processed.
                fetchTask.cancel(true);
                fetchTask = null;
            }
            fetchTask = new WeatherFetchTask(this, data);
            fetchTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int error, String errorMessage) {

    }

    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weather = null;
        private String response;
        private Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parsing runs off the main thread; a failed parse keeps the previous weatherEntity,
            // and the notification is shown again with it.
            weather = WeatherUtils.parseWeather(response);
            if (weather != null) {
                weatherEntity = weather;
            }
            Log.d("NotificationService", "doInBackground " + weather);
            try {
                // Errors while building the notification are printed and do not stop the save
                // below.
                showNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    //saves weather data keyed by "lat,lng"
                    try {
                        // Uses a "lat,lng" key matching the one CachedWeatherLoadTask reads; a
                        // missing geometry throws and skips the save.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
        }
    }

    private class CachedWeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;
        private double latitude;
        private double longitude;

        public CachedWeatherLoadTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            this.locationKey = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Writes the shared field so that showNotification in onPostExecute has the cached
            // entry; it is null when nothing is stored.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, locationKey);
            return weatherEntity;
        }

        @Override
        protected void onPostExecute(WeatherEntity cachedWeather) {
            Log.d("NotificationService", "onPostExecute " );
            // Missing data, or data older than 15 minutes, is fetched again; the reply reaches
            // onSuccess. With no cached entry nothing is shown until then.
            new WeatherRequester(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this)
                    .getWeatherIfOlderThan15Min(latitude, longitude, cachedWeather == null ? 0 : cachedWeather.getUpdatedTime());
            // Cached data is shown at once, even when stale, while the request above may replace
            // it later.
            if (cachedWeather != null) {
                Log.d("NotificationService", "onPostExecute2" );
                try {
                    showNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long previousUpdateTime = cachedWeather.getUpdatedTime();
                // 900000 ms is 15 × 60 × 1000; data fresher than that is only logged as read from
                // the database.
                if (System.currentTimeMillis() - previousUpdateTime < 900000L) {
                    DebugLog.loge("\n" + UtilsLib.getDateTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss") + " Use data in DB - Data updated: " + UtilsLib.getDateTime(cachedWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                }
            }
        }
    }
}
