/*
 * Shows weather for one saved address on each home-screen widget of this provider. onUpdate calls
 * updateWidget per widget id, which picks an address through WidgetAddressNavigator and starts a
 * background task that loads that address's weather; on the main thread bindWeatherViews fills the
 * RemoteViews and hands them to AppWidgetManager. Taps on the next, previous and refresh icons
 * return as broadcasts to onReceive, tagged with an action extra and the widget id. Refreshes go
 * out as work enqueued to WidgetService, and WidgetStateStore's set of refreshing address ids
 * keeps a missing-data redraw from enqueuing a second request while one is pending.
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

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Unit and clock format start as Celsius and 12-hour until loadUnitPreferences overwrites
     * them; bindWeatherViews and buildEmptyViews read these fields, so preferences must be loaded
     * before either renders.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Holds only the task most recently started by this instance, so only that one can be
     * cancelled when the same widget is updated again.
     */
    private WeatherRefreshTask mTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Created lazily in onReceive and updateWidget; WeatherRefreshTask relies on updateWidget
     * having created it before the task is started.
     */
    private WidgetAddressNavigator navigator;

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget is removed: widget state is reset and the service is stopped
        // if running; any exception is swallowed so super.onDisabled still runs.
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            // On the first widget placed, a bare intent with none of the refresh extras is
            // enqueued, so the service gets work without a specific address.
            WidgetService.enqueueWork(context, new Intent(context, WidgetService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras skip straight to super.onReceive, which handles the standard
        // widget broadcasts such as updates.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // The id stays -1 when the broadcast carries no widget id extra; an empty action
            // leaves the widget untouched.
            int widgetId = -1;
            String action = "";
            if (bundle.containsKey("com.caltavo.weather.forecast.radar.proWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (navigator == null) {
                    navigator = new WidgetAddressNavigator();
                }
                String addressId;
                // These checks are separate ifs, but an action string can equal only one of them,
                // so at most one branch runs.
                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, widgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, widgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Dropping the address from the refreshing set first means a user tap always
                    // gets a new request, even if an earlier one is still marked pending.
                    addressId = WidgetStateStore.getAddressId(context, widgetId);
                    if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    }
                    WidgetStateStore.setWidgetAddressId(widgetId, addressId);
                    WeatherUtils.refreshWidgets(context);
                    // Passes the address id with a null address, whereas bindWeatherViews passes
                    // the address and a null id.
                    requestRefresh(context, null, addressId);
                }
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each widget gets its own try so a failure on one id does not stop the rest of the
            // array from updating.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The stored position for this widget id decides which saved address is chosen; a null
        // result means there is nothing to show.
        Address addressEntity = navigator.selectAddressForWidget(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);

        if (addressEntity == null) {
            // Preferences are loaded here because buildEmptyViews reads timeFormat and no
            // background task runs on this path.
            loadUnitPreferences(context);
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
            return;
        }

        String addressId = ApplicationModules.getAddressId(addressEntity);

        // Each provider instance holds its latest task. A new update of the same widget cancels the
        // previous task, and a cancelled AsyncTask never reaches onPostExecute, so its result is
        // never bound; the tasks of other widgets run on.
        if (mTask != null && mTask.appWidgetId == appWidgetId) {
            mTask.cancel(true);
        }
        mTask = new WeatherRefreshTask(context, appWidgetManager, appWidgetId, remoteViews, addressEntity, addressId);
        // The string argument is ignored by doInBackground; the task carries all its inputs in its
        // fields.
        mTask.execute("");
    }

    /** Binds weather data to the given remote views and pushes them to the widget. */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            RemoteViews remoteViews, Address address, String addressId, WeatherEntity weatherEntity) {

        // Builds the day label as the short weekday name, a space, then TimeFormatter's default
        // date text.
        String dayOfWeek = TimeFormatter.formatDate(context, "EEE");
        dayOfWeek = dayOfWeek + " " + TimeFormatter.formatDate(context);

        // Current device offset from UTC in milliseconds, adding the daylight saving amount when
        // it is in force; for a zone one hour ahead in summer this gives 3,600,000 + 3,600,000 =
        // 7,200,000.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        String timeValue = TimeFormatter.formatTime(offset, "HH:mm");
        if (timeFormat.equals("12h")) {
            timeValue = TimeFormatter.formatTime(offset, "hh:mm a");
        }

        // These values and the fixed background act as defaults; the weather branches below
        // overwrite the ones they have data for.
        remoteViews.setTextViewText(R.id.tv_date_time, timeValue);
        remoteViews.setTextViewText(R.id.tv_day_widget, dayOfWeek);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        String currentlyHourKey;
        boolean refreshRequested;
        if (weatherEntity != null) {
            int parsedOffset;
            boolean foundHourly = false;
            refreshRequested = false;
            try {
                // The entity's offset is a string of hours; "5.5" becomes 5.5 × 3,600,000 =
                // 19,800,000 ms, and text that fails to parse becomes 0.
                parsedOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (Exception e) {
                DebugLog.loge(e);
                parsedOffset = 0;
            }
            // The device offset is always used in the end
            int weatherOffset = parsedOffset;
            if (weatherOffset != offset) {
                weatherOffset = offset;
            }

            String timeText = TimeFormatter.formatTime(weatherOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                timeText = TimeFormatter.formatTime(weatherOffset, "hh:mm a");
            }
            // The yyMMddHH key names a calendar hour, so two times share a key only when they fall
            // in the same hour under the same offset.
            String currentHourKey = TimeFormatter.formatTime(weatherOffset, "yyMMddHH");
            // The currently timestamp is in seconds, so it is multiplied by 1000 before
            // formatting.
            currentlyHourKey = TimeFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, weatherOffset, "yyMMddHH");

            if (currentlyHourKey != null && currentHourKey.equals(currentlyHourKey)) {
                // Current hour renders: use currently data directly
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // The source temperature is treated as Fahrenheit: it is rounded before
                    // conversion, and the converted result is rounded again before display.
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // Clearing the bitmap on the background image view after setting the drawable
                // background.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // Find matching hourly forecast slot for the current hour
                ArrayList<DataHour> dataHours = weatherEntity.getHourly().getData();
                DataHour foundHour = null;
                for (int i = 0; i < dataHours.size(); i++) {
                    DataHour dataHour = dataHours.get(i);
                    if (dataHour != null && currentHourKey.equals(TimeFormatter.formatTime(dataHour.getTime() * 1000L, weatherOffset, "yyMMddHH"))) {
                        foundHourly = true;
                        foundHour = dataHour;
                        break;
                    }
                }
                if (foundHourly) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    // Same bindings as the currently branch, taken from the matched hourly entry
                    // instead.
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(foundHour.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(foundHour.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(foundHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(foundHour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(foundHour.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                }
                // The 30-minute staleness check (1,800,000 ms) runs whether or not an hourly slot
                // matched. If none matched, the defaults set above stay until the refresh lands.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) { // 30 minutes
                    requestRefresh(context, address, null);
                }
            }
        } else {
            // Weather data unavailable — show placeholder and trigger a refresh unless one is pending
            if (!WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                requestRefresh(context, address, null);
                refreshRequested = true;
            } else {
                refreshRequested = false;
            }
            // Placeholders replace the address and summary, and the icon and background come from
            // an empty icon name.
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each action gets its own PendingIntent built for this widget id, so taps on one widget
        // report that widget's id.
        PendingIntent pendingIntentRightClick = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentLeftClick = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefreshClick = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentRightClick);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentLeftClick);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefreshClick);

        // Hide prev/next arrows
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The spinner shows in place of the refresh icon while WidgetStateStore marks this widget
        // as refreshing.
        if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Override animation when a refresh was just triggered for this address
        if (refreshRequested) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent appIntent = new Intent(context, SettingActivity.class);
        // PendingIntents with the same request code are matched by action, component and data but
        // not by extras, so the widget id in the action gives each widget its own launch intent.
        appIntent.setAction(String.valueOf(appWidgetId));
        appIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // Unlike the empty layout's launch intent, this one also clears the existing task before
        // opening the settings screen.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With FLAG_UPDATE_CURRENT a matching PendingIntent keeps its identity but takes the new
        // extras, so the location text stays current.
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, launchIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /** Reads the time format and temperature unit preferences. */
    public void loadUnitPreferences(Context context) {
        // Preferences are stored as strings; only "true", in any letter case, turns on 12-hour
        // time or Fahrenheit, and any other value, including null, gives 24-hour time or Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        // The empty layout shows only the date, the current device time and a tap that opens
        // settings with the widget id as an extra.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dayOfWeek = TimeFormatter.formatDate(context, "EEE");
        dayOfWeek = dayOfWeek + " " + TimeFormatter.formatDate(context);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, dayOfWeek);
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            // Time comes straight from the system clock here, with no offset arithmetic as in
            // bindWeatherViews.
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent appIntent = new Intent(context, SettingActivity.class);
        appIntent.setAction(String.valueOf(appWidgetId));
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, launchIntent);
        return remoteViews;
    }

    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", action);
        // A distinct action per widget keeps the pending intents apart
        intent.setAction(action + String.valueOf(appWidgetId));
        // All action intents share request code 0, so the action string set above is what keeps
        // one widget's buttons from replacing another's.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Enqueues refresh work to WidgetService carrying a marker extra plus either the address or
     * its id; the caller fills one and leaves the other null.
     */
    public void requestRefresh(Context context, Address addressEntity, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", addressEntity);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueWork(context, intent);
    }

    // Renders the remote view with weather data loaded asynchronously
    private class WeatherRefreshTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private AppWidgetManager manager;
        private String addressId;

        public WeatherRefreshTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address addressEntity, String addressId) {
            this.context = context;
            this.manager = appWidgetManager;
            this.appWidgetId = widgetId;
            this.remoteViews = remoteViews;
            this.address = addressEntity;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... args) {
            // Preferences are loaded before the fetch, so the unit and clock fields are set by the
            // time onPostExecute binds.
            loadUnitPreferences(context);
            // The fetch is by address id; the result may be null, which bindWeatherViews handles
            // with placeholders and a refresh request.
            return navigator.fetchWeather(context, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Passes along the views built in updateWidget, so the widget's layout is filled and
            // pushed only once the fetch has finished.
            bindWeatherViews(context, manager, appWidgetId, remoteViews, address, addressId, weatherEntity);
        }
    }
}
