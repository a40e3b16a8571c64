/*
 * Home-screen widget provider that shows the time, the date and the weather of one saved address
 * per widget, with next, previous and refresh buttons. onUpdate loads the time and temperature
 * format preferences and picks each widget's address through WidgetAddressNavigator. It then
 * starts an AsyncTask that loads weather off the main thread and builds the RemoteViews in
 * renderWidget. Button taps come back as broadcasts to this provider, where onReceive moves the
 * address or marks the widget as refreshing and queues work on WidgetTransService. Refresh state
 * is shared with the rest of the app through WidgetStateStore's static collections.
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
import com.caltavo.weather.forecast.radar.pro.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    /**
     * Both format fields keep these defaults until loadFormatPreferences runs. renderWidget and
     * buildEmptyViews read them.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Created lazily, by whichever of onReceive and updateWidget needs it first.
     */
    private WidgetAddressNavigator navigator;
    private PreferenceHelper preferences = new PreferenceHelper();
    private WeatherFetchTask fetchTask = null;

    /**
     * The framework calls this when the last instance of the widget is removed. It clears the
     * stored widget positions and the in-memory state, then stops the service if it is running.
     * Errors are only logged, so super.onDisabled still runs.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                context.stopService(new Intent(context, WidgetTransService.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    /**
     * The framework calls this when the first instance is added. It queues work on
     * WidgetTransService with a bare intent, unlike requestRefresh, which adds refresh extras.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            WidgetTransService.enqueueWork(context, new Intent(context, WidgetTransService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive first dispatches framework broadcasts to onUpdate and the other
        // callbacks. Below, only intents whose extras carry the custom action key are acted on.
        super.onReceive(context, intent);
        Bundle extras;
        String action;
        int widgetID;
        if ((intent != null) && (intent.getExtras() != null)) {
            extras = intent.getExtras();
            action = "";
            // widgetID stays -1 when the intent carries no widget id, and that -1 is passed
            // unchanged to the navigator and the state store.
            widgetID = -1;
            if (extras.containsKey("com.caltavo.weather.forecast.radar.proWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", ""));
            }

            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetID + "]: " + action);
                if (this.navigator == null)
                    this.navigator = new WidgetAddressNavigator();
                if (action.equals("WIDGET_NEXT"))
                    this.navigator.showNextAddress(context, widgetID);
                if (action.equals("WIDGET_PREVIOUS"))
                    this.navigator.showPreviousAddress(context, widgetID);
                // Drops the address from the pending list and marks this widget as refreshing, so
                // the redraw shows the spinner. Only after that redraw is the fetch queued by
                // address id. With the id gone from refreshingAddressIds, a render with no data
                // queues its own request instead of assuming one is pending.
                if (action.equals("WIDGET_REFRESH")) {
                    String addressId = WidgetStateStore.getAddressId(context, widgetID);
                    if (WidgetStateStore.refreshingAddressIds.contains(addressId))
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    WidgetStateStore.setWidgetAddressId(widgetID, addressId);
                    WeatherUtils.updateWidgets(context);
                    this.requestRefresh(context, null, addressId);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Must run before the loop, because renderWidget and buildEmptyViews read the fields it
        // sets.
        loadFormatPreferences(context);
        // Each widget is updated on its own. An exception is logged and the loop moves on to the
        // next id.
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        if (this.navigator == null)
            this.navigator = new WidgetAddressNavigator();
        this.preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's stored position is passed (-1 when none, clamped to 0), so next and
        // previous choose the address, or none. That choice is stored as the widget's position.
        Address widgetAddress = this.navigator.selectAddressForWidget(context, WidgetStateStore.getAddressPosition(context, widgetID), widgetID);
        // A fresh RemoteViews is built per call and handed to the task, which fills it in
        // renderWidget.
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        if (widgetAddress == null) {
            // With no saved addresses, the empty layout replaces the widget at once and no task is
            // started.
            appWidgetManager.updateAppWidget(widgetID, this.buildEmptyViews(context, widgetID));
        } else {
            String cacheId = ApplicationModules.getAddressId(widgetAddress);
            // This provider instance tracks only its latest fetch task. An earlier one for the same
            // widget is cancelled with interruption before the next starts.
            if (fetchTask != null && fetchTask.widgetId == widgetID) {
                fetchTask.cancel(true);
            }
            // The address id also serves as the key for loading weather.
            fetchTask = new WeatherFetchTask(context, appWidgetManager, widgetID, widgetViews, widgetAddress, cacheId);
            fetchTask.execute("");
        }
    }

    /**
     * Carries the state of one update across threads. doInBackground loads weather off the main
     * thread, and onPostExecute draws on the main thread. A task cancelled before it finishes gets
     * no onPostExecute, so a superseded update is never drawn.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressKey;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String cacheId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressKey = cacheId;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // May return null. renderWidget then shows placeholders and may queue a refresh.
            return navigator.fetchWeather(context, addressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherData) {
            renderWidget(context, appWidgetManager, widgetId, views, address, addressKey, weatherData);
        }
    }

    /**
     * Fills in the clock, date and address, then the weather, then wires the buttons and the tap
     * target and pushes the views. Whether the current reading falls in the current hour decides
     * between showing that reading or an hourly entry. With no data at all, placeholders are shown
     * instead.
     */
    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int widgetID, RemoteViews widgetViews, Address addressEntity, String addressKey, WeatherEntity weatherData) {
        String str = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.formatDate(context);
        // Device offset from UTC in milliseconds, with DST savings added while DST is in effect.
        // For example, a zone at UTC+1 in summer gives 3,600,000 + 3,600,000 = 7,200,000.
        int timeOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
            timeOffset += TimeZone.getDefault().getDSTSavings();
        String strTime24 = TimeFormatter.formatTime(timeOffset, "HH:mm");

        String strTime = (this.timeFormat.equals("12h") ? TimeFormatter.formatTime(timeOffset, "hh:mm a") : strTime24);
        widgetViews.setTextViewText(R.id.tv_date_time, strTime);
        widgetViews.setTextViewText(R.id.tv_day_widget, str);
        widgetViews.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());
        boolean refreshRequested = false;
        if (weatherData != null) {

            int intOffset;
            try {
                // The data's offset is in hours and is turned into milliseconds, so "5.5" gives
                // 5.5 × 3,600,000 = 19,800,000. A value that fails to parse falls back to 0.
                intOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception e) {
                DebugLog.loge(e);
                intOffset = 0;
            }
            // Whatever was parsed, intOffset leaves this step equal to the device offset, so every
            // hour key below uses the device's zone.
            if (intOffset != timeOffset) {
                intOffset = timeOffset;
            }

            str = TimeFormatter.formatTime(intOffset, "HH:mm");
            if (this.timeFormat.equals("12h")) {
                str = TimeFormatter.formatTime(intOffset, "hh:mm a");
            }
            timeOffset = intOffset;
            long dateTimeLong = weatherData.getCurrently().getTime() * 1000L;
            // Hour keys use the form yyMMddHH, so two times match only within the same clock hour,
            // such as 14:05 and 14:55 on the same day. The reading's time is in seconds, hence the
            // factor of 1000.
            String currentHourKey = TimeFormatter.formatTime(timeOffset, "yyMMddHH");
            String currentlyHourKey = TimeFormatter.formatTime(dateTimeLong, timeOffset, "yyMMddHH");
            // When the current reading belongs to this hour it is shown directly, and its age is
            // not checked.
            if (currentlyHourKey != null && currentHourKey.equals(currentlyHourKey)) {
                widgetViews.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());
                widgetViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weatherData.getCurrently().getSummary(), context));
                widgetViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherData.getCurrently().getIcon()));

                if (this.temperatureUnit.equals("C")) {
                    // Temperatures arrive in Fahrenheit. For Celsius the value is rounded,
                    // converted, then rounded again; for Fahrenheit it is shown rounded as is.
                    widgetViews.setTextViewText(
                            R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature()))));
                    widgetViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    widgetViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherData.getCurrently().getTemperature()));
                    widgetViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                widgetViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // The current reading is from another hour: look for the hourly entry of the current hour

                ArrayList<DataHour> dataHours = weatherData.getHourly().getData();
                int index = 0;
                boolean found = false;
                DataHour matchedHour = null;

                // Takes the first non-null hourly entry that falls in the current hour, skipping
                // null entries. When none matches, found stays false and the summary, icon and
                // temperature are left unset.
                for (int count = dataHours.size(); index < count; ++index) {
                    DataHour hourBean = dataHours.get(index);
                    if (hourBean != null) {
                        dateTimeLong = hourBean.getTime() * 1000L;
                        if (currentHourKey.equals(TimeFormatter.formatTime(dateTimeLong, timeOffset, "yyMMddHH"))) {
                            found = true;
                            matchedHour = hourBean;
                            break;
                        }
                    }
                }

                if (found) {
                    widgetViews.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());
                    widgetViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(matchedHour.getSummary(), context));
                    widgetViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(matchedHour.getIcon()));

                    if (this.temperatureUnit.equals("C")) {
                        widgetViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(matchedHour.getTemperature()))));
                        widgetViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        widgetViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(matchedHour.getTemperature()));
                        widgetViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    widgetViews.setImageViewBitmap(R.id.iv_background_widget, null);
                }

                // Data older than 30 minutes is refreshed in the background, matched or not
                if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1800000L) {
                    this.requestRefresh(context, addressEntity, null);
                }
            }
        } else {
            boolean isRefreshing = true;
            // An id already in refreshingAddressIds means a request is pending, so none is queued
            // and the spinner is not forced. Otherwise a request is queued and the spinner is
            // forced on below.
            if (WidgetStateStore.refreshingAddressIds.contains(addressKey)) {
                isRefreshing = false;
            } else {
                this.requestRefresh(context, addressEntity, null);
            }

            widgetViews.setTextViewText(R.id.tv_address_widget, "--");
            widgetViews.setTextViewText(R.id.tv_summary_widget, "--");
            widgetViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            widgetViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
            widgetViews.setTextViewText(R.id.tv_temperature_widget, "");
            widgetViews.setTextViewText(R.id.tv_temperature_type, "");
            refreshRequested = isRefreshing;
        }


        // Each button gets its own broadcast. createActionIntent gives every widget and action
        // pair a distinct Intent action, so these PendingIntents stay separate.
        PendingIntent nextButton = this.createActionIntent(context, widgetID, "WIDGET_NEXT");
        PendingIntent prev = this.createActionIntent(context, widgetID, "WIDGET_PREVIOUS");
        PendingIntent refresh = this.createActionIntent(context, widgetID, "WIDGET_REFRESH");
        widgetViews.setOnClickPendingIntent(R.id.iv_next_widget, nextButton);
        widgetViews.setOnClickPendingIntent(R.id.iv_previous_widget, prev);
        widgetViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refresh);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(widgetID));
        // The spinner replaces the refresh button while WidgetStateStore marks this widget as
        // refreshing. It also does so, below, when this render has just queued a request for
        // missing data.
        if (WidgetStateStore.isWidgetRefreshing(widgetID)) {
            widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (refreshRequested) {
            widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // PendingIntent matching ignores extras, and all of these use request code 0. Using the
        // widget id as the action therefore keeps each widget's settings PendingIntent distinct,
        // and FLAG_UPDATE_CURRENT refreshes only that widget's location extra.
        settingIntent.setAction(String.valueOf(widgetID));

        settingIntent.putExtra("KEY_LOCATION_WIDGET", addressEntity.getFormatted_address());

        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetViews.setOnClickPendingIntent(R.id.ll_widget, settingPendingIntent);

        appWidgetManager.updateAppWidget(widgetID, widgetViews);
    }

    public void loadFormatPreferences(Context context) {
        // Boolean.parseBoolean returns true only for "true", ignoring case. Any other stored
        // string, or null, selects 24-hour time here and Celsius below.
        boolean timeFormat12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (timeFormat12h) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }

        boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (fahrenheit) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }

    }

    /**
     * Shown when no address is saved. The clock uses the current system time in the last loaded
     * time format, and a tap opens settings with the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetID) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.formatDate(context));
        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent it = new Intent(context, SettingActivity.class);
        it.setAction(String.valueOf(widgetID));
        it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pi);
        return remoteViews;
    }

    /**
     * Builds the broadcast a button sends back to this provider, with an Intent action of the
     * button action plus the widget id, such as "WIDGET_NEXT12". PendingIntent matching ignores
     * extras and every call uses request code 0. With a shared action, FLAG_UPDATE_CURRENT would
     * overwrite one PendingIntent's extras, and every widget's button would act on the same id.
     * onReceive reads the extras, not this action.
     */
    private PendingIntent createActionIntent(Context context, int widgetID, String action) {
        Intent intent = new Intent(context, WidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        intent.putExtra("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(widgetID));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either the address or its id and leave the other null. The service receives
     * both extras along with the WIDGET_REFRESH marker.
     */
    public void requestRefresh(Context context, Address addressEntity, String entityId) {
        Intent intent = new Intent(context, WidgetTransService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", addressEntity);
        intent.putExtra("ADDRESS_ENTITY_ID", entityId);
        WidgetTransService.enqueueWork(context, intent);
    }
}
