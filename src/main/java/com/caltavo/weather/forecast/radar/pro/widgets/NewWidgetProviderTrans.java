/*
 * Drives a home-screen weather widget that shows one saved address at a time. onUpdate reads the
 * time and temperature preferences, then updateWidget picks an address through
 * WidgetAddressNavigator and loads its weather in a WeatherLoadTask. That task's onPostExecute
 * calls bindWidgetViews, which fills the RemoteViews on the main thread and pushes them to the
 * AppWidgetManager. Button taps come back to this same provider as broadcasts carrying an action
 * extra, and onReceive routes them. Refreshes are handed to WidgetService through enqueueWork, and
 * WidgetStateStore holds the per-widget state shared with that service, including the set of
 * addresses being refreshed.
 */
package com.caltavo.weather.forecast.radar.pro.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {
    /**
     * Read by bindWidgetViews. "C" passes the stored temperature through fahrenheitToCelsius, and
     * any other value shows it unconverted; loadPreferences sets it.
     */
    private String temperatureUnit = "C"; // F
    /**
     * "12h" selects the "hh:mm a" pattern; any other value uses "HH:mm".
     */
    private String timeFormat = "12h"; // 24h
    /**
     * The latest load started by this instance; updateWidget cancels it only when the same widget
     * id is loaded again.
     */
    private WeatherLoadTask loadTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Created lazily in both onReceive and updateWidget; WeatherLoadTask also relies on it to
     * fetch weather.
     */
    private WidgetAddressNavigator locationCycler;

    /**
     * Runs when the last widget of this provider is removed: clears the stored widget state and
     * stops WidgetService if it is running. Exceptions are swallowed so super.onDisabled is still
     * reached.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        }catch (Exception ex){

        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            // Queues a WidgetService job with no extras when the first widget is placed; any
            // failure is ignored.
            WidgetService.enqueueWork(context, new Intent(context, WidgetService.class));
        }catch (Exception ignored){

        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so standard widget broadcasts, such as updates, still reach onUpdate before
        // the button actions are handled.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle args = intent.getExtras();
            String widgetAction = "";
            // Stays -1 when the broadcast carries no widget id.
            int appWidgetId = -1;
            // The key matches the extra written by buildActionIntent; broadcasts without it leave
            // widgetAction empty and are skipped.
            if (args.containsKey("com.caltavo.weather.forecast.radar.proWIDGET_ACTION")) {
                widgetAction = String.valueOf(args.getString("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", ""));
            }
            if (args.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!widgetAction.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + widgetAction);
                if (locationCycler == null)
                    locationCycler = new WidgetAddressNavigator();
                // These are separate checks, but an action string can match at most one of them.
                if (widgetAction.equals("WIDGET_NEXT")) {
                    locationCycler.showNextAddress(context, appWidgetId);
                }
                if (widgetAction.equals("WIDGET_PREVIOUS")) {
                    locationCycler.showPreviousAddress(context, appWidgetId);
                }
                if (widgetAction.equals("WIDGET_REFRESH")) {
                    // Looks up the address currently shown by the tapped widget.
                    String addressId = WidgetStateStore.getAddressId(context, appWidgetId);
                    // Dropping the id from refreshingAddressIds clears any earlier in-progress
                    // mark, so a new request goes out even if one was already pending.
                    if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    }
                    WidgetStateStore.setWidgetAddressId(appWidgetId, addressId);
                    WeatherUtils.prepareWidgetRefresh(context);
                    // Only the id is sent here; the address object is null, the reverse of the
                    // calls from bindWidgetViews.
                    sendRefreshRequest(context, null, addressId);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read once for the whole batch, before any widget is bound.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            // Each widget gets its own try, so a failure on one id does not stop the rest from
            // updating.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ex) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (locationCycler == null)
            locationCycler = new WidgetAddressNavigator();
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's stored position is passed (-1 when none, clamped to 0). Null means no
        // address is saved, which shows the empty layout.
        Address address = locationCycler.selectAddressForWidget(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);
        // These views are not shown yet; they are passed to the task and filled only when its load
        // finishes.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // This key is used both to fetch the cached weather and to look up the address in
            // refreshingAddressIds.
            String locationKey = ApplicationModules.getAddressId(address);
            // A cancelled AsyncTask never reaches onPostExecute, so only the newest load of a
            // widget binds its views.
            if (this.loadTask != null && this.loadTask.appWidgetId == appWidgetId) {
                this.loadTask.cancel(true);
            }
            // The "" argument passed to execute is ignored by doInBackground.
            this.loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            this.loadTask.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute. It shows the current reading if that reading
     * falls in the present clock hour; otherwise it uses the hourly entry for that hour and may
     * request a refresh. It then wires the buttons and the tap-to-settings intent, and pushes the
     * finished views to the widget.
     */
    private void bindWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {
        boolean needRefresh = false;
        // The device offset includes daylight saving; for example, a raw offset of one hour during
        // DST gives 3600000 + 3600000 = 7200000 ms.
        int currentTimezoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            currentTimezoneOffset += TimeZone.getDefault().getDSTSavings(); // DST
        }
        String dayDate = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.formatDate(context);
        String time24 = TimeFormatter.formatTime(currentTimezoneOffset, "HH:mm");
        String timeString = timeFormat.equals("12h") ? TimeFormatter.formatTime(currentTimezoneOffset, "hh:mm a") : time24;
        remoteViews.setTextViewText(R.id.tv_date_time, timeString);
        remoteViews.setTextViewText(R.id.tv_day_widget, dayDate);

        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        if (weatherEntity != null) {
            String updateTimeCurrently = "";
            int weatherOffset = 0;
            try {
                // The entity's offset is stored in hours as text; for example, "5.5" becomes 5.5 *
                // 3600000 = 19800000 ms. A parse failure is logged and leaves 0.
                weatherOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            if (weatherOffset != currentTimezoneOffset) {
                weatherOffset = currentTimezoneOffset;
            }
            time24 = TimeFormatter.formatTime(weatherOffset, "HH:mm");
            updateTimeCurrently = timeFormat.equals("12h") ? TimeFormatter.formatTime(weatherOffset, "hh:mm a") : time24;
            // "yyMMddHH" gives the year, month, day and hour as two digits each, so two times
            // produce the same key only when they fall in the same clock hour.
            String currentHourKey = TimeFormatter.formatTime(weatherOffset, "yyMMddHH");
            // getTime returns seconds, so it is multiplied by 1000 to get milliseconds before
            // formatting.
            String currentlyHourKey = TimeFormatter.formatTime((weatherEntity.getCurrently().getTime() * 1000), weatherOffset, "yyMMddHH");
            // The current reading comes from another hour, or its key is null, so the hourly list
            // is searched for an entry covering this hour.
            if (currentlyHourKey == null || !currentHourKey.equals(currentlyHourKey)) {
                DataHour matchedHour = null;
                boolean found = false;
                ArrayList<DataHour> dataHours = weatherEntity.getHourly().getData();
                // The first non-null entry whose hour key matches wins; null entries are skipped.
                for (int i = 0; i < dataHours.size(); i++) {
                    DataHour dataHour = dataHours.get(i);
                    if (dataHour != null) {
                        String hourKey = TimeFormatter.formatTime((dataHour.getTime() * 1000), weatherOffset, "yyMMddHH");
                        if (currentHourKey.equals(hourKey)) {
                            found = true;
                            matchedHour = dataHour;
                            break;
                        }
                    }
                }
                // If no hourly entry matches this hour, the weather views keep their layout
                // defaults until the refresh below lands.
                if (found) {
                    // get weatherEntity current and update UI;

                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(matchedHour.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(matchedHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // The Fahrenheit value is rounded before conversion, and the converted
                        // result is rounded again for display.
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(matchedHour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(matchedHour.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                }

                // check update weather for widget
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                    sendRefreshRequest(context, address, null);
                }
            } else {
                // get weatherEntity current and update UI;
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                // The current reading is in this hour, so it is shown directly and no age check is
                // made.
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }

            }
        } else {
            // no weather yet: request a refresh unless one is already running
            if (!WidgetStateStore.refreshingAddressIds.contains(locationKey)) {
                // This forces the spinner to show below, even when WidgetStateStore does not yet
                // report the widget as refreshing.
                needRefresh = true;
                sendRefreshRequest(context, address, null);
            }
            // Placeholders replace the address as well as the weather fields until data arrives.
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each call builds a distinct action string, so the three buttons keep separate
        // PendingIntents.
        PendingIntent pendingIntentNext = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrev = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentUpdate = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrev);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentUpdate);
        // The next and previous buttons get click intents but are always hidden in this layout.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The spinner and the refresh icon are toggled together, so exactly one of them is
        // visible.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (needRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id makes each widget's PendingIntent distinct, even
        // though every one uses request code 0; FLAG_UPDATE_CURRENT then replaces the extras on
        // later binds.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Both settings are stored as strings and parsed with Boolean.parseBoolean. Anything but
     * "true" (case-insensitive), including a missing value, gives false, which means "24h" and
     * "C".
     */
    public void loadPreferences(Context context) {
        //load TimeFormat12h
        boolean timeFormat12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (timeFormat12h) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        //load temperature C:F
        boolean temperatureType = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (temperatureType) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    // build empty views when no address is set for the widget
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dayDate = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.formatDate(context);
        String now = System.currentTimeMillis() + "";
        // Unlike bindWidgetViews, this formats the system clock through UtilsLib and does not add
        // a DST offset.
        String timeString = timeFormat.equals("12h") ? UtilsLib.getDateTime(Long.parseLong(now), "hh:mm a") : UtilsLib.getDateTime(Long.parseLong(now), "HH:mm");
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, dayDate);
        remoteViews.setTextViewText(R.id.tv_time_widget_empty, timeString);
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike the filled layout's intent, this one carries the widget id as an extra, so the
        // settings screen knows which widget to set up.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }


    // button to refresh, next and prev
    private PendingIntent buildActionIntent(Context context, int appWidgetId, String widgetAction) {
        // An explicit broadcast back to this provider, which onReceive decodes. The action
        // combines the name and the id, for example "WIDGET_NEXT" with id 7 gives "WIDGET_NEXT7",
        // so each widget and button pair keeps its own PendingIntent.
        Intent intent = new Intent(context, NewWidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", widgetAction);
        intent.setAction(widgetAction + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Loads the weather off the main thread and binds it on the main thread. The widget id is read
     * by updateWidget to decide whether to cancel this task, and a cancelled task skips
     * onPostExecute.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;
        private Address address;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Uses the outer locationCycler, which updateWidget has already created before
            // starting the task.
            return locationCycler.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindWidgetViews(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);
        }
    }

    /**
     * Asks WidgetService to refresh one location, identified either by the Address or by its id;
     * the callers here pass one and leave the other null. Both extras are always written, even
     * when their value is null.
     */
    public void sendRefreshRequest(Context context, Address address, String addressId) {
        Intent refreshWidgetService = new Intent(context, WidgetService.class);
        refreshWidgetService.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        refreshWidgetService.putExtra("ADDRESS_ENTITY", address);
        refreshWidgetService.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueWork(context, refreshWidgetService);
    }
}
