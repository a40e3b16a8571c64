/*
 * Draws a home-screen weather widget and handles its button taps. onUpdate reads the unit and
 * clock preferences into fields, then for each widget asks WidgetAddressNavigator for an address.
 * With no address it draws an empty layout at once; otherwise a WeatherTask fetches weather in the
 * background and populateViews fills and pushes the RemoteViews on the main thread. Taps come back
 * to onReceive as broadcasts that carry an action extra and a widget id, and are routed to address
 * navigation or to a refresh queued on WidgetService. loadPreferences must run before drawing, or
 * the defaults "C" and "12h" apply.
 */
package com.caltavo.weather.forecast.radar.pro.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implementation of App Widget functionality.
 */
public class KWidgetProvider extends AppWidgetProvider {
    /**
     * "C" makes every shown temperature go through WeatherUtils.fahrenheitToCelsius, so the data
     * is read as Fahrenheit; loadPreferences sets "F" to show it unchanged.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" selects the "hh:mm a" patterns; any other value, as set by loadPreferences, selects
     * "HH:mm".
     */
    private String timeFormat = "12h";
    /**
     * Created lazily in both onReceive and updateWidget, and also used by
     * WeatherTask.doInBackground, which relies on updateWidget having created it first.
     */
    private WidgetAddressNavigator weatherLoader;
    /**
     * Holds only the last started task, so only a repeated request for the same widget can cancel
     * an earlier one.
     */
    private WeatherTask updateTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Runs when the last widget instance is removed: clears stored widget state and stops the
     * service if it is running. Exceptions are swallowed so super.onDisabled always runs.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    /**
     * Runs when the first widget instance is added and queues an initial job for WidgetService; a
     * failure to enqueue is ignored.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            WidgetService.enqueueWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {
        }
    }

    /**
     * super runs first so standard widget broadcasts still reach onUpdate; the rest only handles
     * intents built by createActionIntent, which carry both extras. Example: tapping refresh on
     * widget 7 delivers action "WIDGET_REFRESH" and id 7. Without the id extra, widgetId stays -1.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action;
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        int widgetId = -1;
        if (bundle.containsKey("com.caltavo.weather.forecast.radar.proWIDGET_ACTION")) {
            action = String.valueOf(bundle.getString("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", ""));
        } else {
            action = "";
        }
        if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }
        if (action.isEmpty()) {
            return;
        }
        DebugLog.loge("[" + widgetId + "]: " + action);
        if (this.weatherLoader == null) {
            this.weatherLoader = new WidgetAddressNavigator();
        }
        // Each action string matches at most one of these three branches; any other non-empty
        // action is logged and otherwise ignored.
        if (action.equals("WIDGET_NEXT")) {
            this.weatherLoader.showNextAddress(context, widgetId);
        }
        if (action.equals("WIDGET_PREVIOUS")) {
            this.weatherLoader.showPreviousAddress(context, widgetId);
        }
        if (action.equals("WIDGET_REFRESH")) {
            // Clears this address from the in-progress set, records the widget/address pair,
            // redraws every widget, then queues a refresh keyed only by id, with a null address.
            String addr_id = WidgetStateStore.getAddressId(context, widgetId);
            if (WidgetStateStore.refreshingAddressIds.contains(addr_id)) {
                WidgetStateStore.refreshingAddressIds.remove(addr_id);
            }
            WidgetStateStore.setWidgetAddressId(widgetId, addr_id);
            WeatherUtils.refreshWidgets(context);
            requestRefresh(context,null, addr_id);

        }
    }

    /**
     * Preferences are read once, before the loop, so every widget in the batch uses the same
     * units. Each widget's failure is caught so the rest still update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        loadPreferences(context);
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * The address comes from the position stored for this widget. A null address draws the empty
     * layout synchronously; otherwise the views built here are filled later, in the task's
     * onPostExecute.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int widgetId) {
        if (weatherLoader == null) {
            weatherLoader = new WidgetAddressNavigator();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);

        Address addressEntity = weatherLoader.selectAddressForWidget(context, WidgetStateStore.getAddressPosition(context, widgetId), widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);

        if (addressEntity == null) {
            appWidgetManager.updateAppWidget(widgetId, buildEmptyViews(context, widgetId));
        } else {

            // This id keys both the background fetch and the in-progress check in populateViews.
            final String addr_id = ApplicationModules.getAddressId(addressEntity);

            // One task is kept per provider instance. Cancelling the previous one of the same widget
            // means its onPostExecute does not run, so the most recently started task draws it.
            if (updateTask != null && updateTask.widgetId == widgetId) updateTask.cancel(true);
            updateTask = new WeatherTask(context, appWidgetManager, widgetId, views, addressEntity, addr_id);
            updateTask.execute("");

        }

    }

    /**
     * Fills the layout from the fetched weather, or with placeholders when weatherEntity is null,
     * then wires the buttons and pushes the views. The device offset is the raw offset plus DST
     * savings when daylight time is active: a raw 3,600,000 ms with 3,600,000 ms savings gives
     * 7,200,000.
     */
    private void  populateViews(Context context,AppWidgetManager appWidgetManager,
                          int widgetId,RemoteViews views,Address addressEntity,String addr_id,WeatherEntity weatherEntity) {
        boolean refreshRequested = false;
        String day = TimeFormatter.formatDate(context, "EEE");
        String timeZoneName = TimeFormatter.getTimeZoneName(context);
        int timeZone = TimeZone.getDefault().getRawOffset();
        boolean inDaylightTime = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
        if (inDaylightTime) {
            timeZone += TimeZone.getDefault().getDSTSavings();
        }
        TimeFormatter.formatTime(timeZone, "HH:mm");
        int weatherOffset;

        views.setTextViewText(R.id.tv_day_widget, day + " " + timeZoneName);

        views.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());

        if (weatherEntity != null) {

            // Humidity is a fraction, so 0.63 shows as "63%".
            views.setTextViewText(R.id.hudimity, Math.round(weatherEntity.getCurrently().getHumidity() * 100) + "%");
            // Unit 0, also the default, shows millimetres; "#.######" prints up to six fraction
            // digits and drops trailing zeros, so 2.5 shows as "2.5". Other values show raw inches
            // with no space before the unit string.
            if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                views.setTextViewText(R.id.precipitation, new DecimalFormat("#.######").format(WeatherUtils.inchToMm(weatherEntity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str));

            } else {
                views.setTextViewText(R.id.precipitation, weatherEntity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));


            }
            try {
                // The offset is hours as text, so "-5.5" gives -5.5 × 3,600,000 = -19,800,000 ms;
                // unparseable text falls back to 0.
                weatherOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                weatherOffset = 0;
            }
            if (weatherOffset == timeZone) {
                timeZone = weatherOffset;
            }

            String localTime;
            if (timeFormat.equals("12h")) {
                localTime = UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a");
            } else {
                localTime = UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm");
            }
            // Uppercasing makes the 12-hour marker consistent with the hourly slots.
            views.setTextViewText(R.id.updated_time, localTime.toUpperCase());
            setHourlyViews(views, weatherEntity, timeZone);


            // Both keys keep only year through hour, so two times in the same hour match: 13:05
            // and 13:55 both end in "13". Multiplying by 1000L turns the seconds into milliseconds
            // in long arithmetic.
            String currentHourKey = TimeFormatter.formatTime(timeZone, "yyMMddHH");
            String hourKey = TimeFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, timeZone, "yyMMddHH");

            // A null key is treated like a mismatch, so the current block is taken as outdated.
            if (hourKey == null || !currentHourKey.equals(hourKey)) {
                // Current conditions are outdated: use the hourly entry for the current hour instead
                boolean found = false;
                DataHour dataHour = null;
                ArrayList<DataHour> hourlyWeatherEntities = weatherEntity.getHourly().getData();
                // The first non-null hourly entry whose hour key equals the current one wins; if
                // none matches, summary, icon and temperature are left unset in these views.
                for (int i = 0; i < hourlyWeatherEntities.size(); i++) {


                    DataHour hour = hourlyWeatherEntities.get(i);
                    if (hour != null) {
                        hourKey = TimeFormatter.formatTime(hour.getTime() * 1000L, timeZone, "yyMMddHH");
                        if (currentHourKey.equals(hourKey)) {
                            dataHour = hour;
                            found = true;
                            break;
                        }


                    }

                }

                if (found) {


                    // The hourly temperature is rounded to whole Fahrenheit before conversion, and
                    // the converted value is rounded again.
                    views.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());

                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.iconResource(dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "° C");

                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "° F");

                    }
                }
                long diff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                // This only happens on the stale path, with or without an hourly entry: the data was
                // updated at least 1,800,000 ms (30 min) ago, so a new fetch is queued.
                if (diff >= 30 * DateUtils.MINUTE_IN_MILLIS) {
                    requestRefresh(context,addressEntity, null);
                }



            } else {

                // Fresh path: the current block gives summary, icon and temperature, and the first
                // daily entry gives the day's minimum and maximum, converted the same way when the
                // unit is "C".
                views.setTextViewText(R.id.tv_address_widget, addressEntity.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.iconResource(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "° C");
                    DataDay d = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(d.getTemperatureMin()))) + "°C");

                    views.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(d.getTemperatureMax()))) + "°C");


                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "° F");
                    DataDay d = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(d.getTemperatureMin()) + "°F");

                    views.setTextViewText(R.id.max_temp, Math.round(d.getTemperatureMax()) + "°F");


                }
            }


            // Set on both the fresh and the outdated path, always from the current block.
            views.setTextViewText(R.id.uv_index, String.valueOf(weatherEntity.getCurrently().getUvIndex()));


        } else {
            //Empty WeatherEntity
            views.setTextViewText(R.id.tv_address_widget, "--");
            // The refresh is only queued when this address is not already in the in-progress set;
            // refreshRequested then forces the spinner on even if the widget is not marked
            // refreshing.
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.iconResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
            if (!WidgetStateStore.refreshingAddressIds.contains(addr_id)) {
                requestRefresh(context,addressEntity, null);
                refreshRequested = true;
            }

        }

        // Control Buttons
        PendingIntent pi_next = createActionIntent(context, widgetId, "WIDGET_NEXT");
        // Each button gets its own PendingIntent because createActionIntent puts the action and
        // widget id in the intent action.
        PendingIntent pi_previous = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pi_refresh = createActionIntent(context, widgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, pi_next);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pi_previous);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pi_refresh);


        // Next and previous stay wired but hidden, so their taps cannot reach onReceive.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);


        DebugLog.loge("isWidgetRefreshing: " +WidgetStateStore.isWidgetRefreshing(widgetId));
        // The static refresh button and the animated one are shown exclusively, following the
        // stored refreshing flag.
        if (WidgetStateStore.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (refreshRequested) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id keeps each widget's PendingIntent distinct, since
        // extras do not make intents differ and the request code is always 0; FLAG_UPDATE_CURRENT
        // then replaces the extras of the same widget's earlier intent.
        settingIntent.setAction(String.valueOf(widgetId));
        // addressEntity is never null here, because WeatherTask is only started with a non-null
        // address.
        settingIntent.putExtra("KEY_LOCATION_WIDGET", addressEntity.getFormatted_address());

        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.main_view, pendingIntent);
        appWidgetManager.updateAppWidget(widgetId, views);

    }

    /**
     * Both settings are stored as strings; Boolean.parseBoolean accepts only "true", ignoring
     * case, so a missing key or any other text yields "24h" and "C".
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context)))
            timeFormat = "12h";
        else timeFormat = "24h";

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)))
            temperatureUnit = "F";
        else temperatureUnit = "C";


    }

    /**
     * Layout used when no address is chosen: shows the day, zone name and current device time, and
     * a tap opens SettingActivity with the widget id extra. Unlike the populated widget, it does
     * not add FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String day = TimeFormatter.formatDate(context, "EEE");
        String timeZoneName = TimeFormatter.getTimeZoneName(context);
        views.setTextViewText(R.id.tv_day_widget_empty, day + " " + timeZoneName);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(widgetId));
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);


        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return views;
    }


    /**
     * Builds a broadcast back to this provider. The action becomes, for example,
     * "WIDGET_REFRESH7", so each widget and button has its own PendingIntent even with request
     * code 0; onReceive reads the action extra, not the intent action.
     */
    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, KWidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.caltavo.weather.forecast.radar.proWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Callers pass either an address or an id and leave the other null; both go as extras,
     * together with the "WIDGET_REFRESH" marker, to the job queued on WidgetService.
     */
    public void requestRefresh(Context context,Address address, String addr_id) {

        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addr_id);
        WidgetService.enqueueWork(context, intent);

    }

    /**
     * Carries everything populateViews needs across the thread switch: doInBackground fetches by
     * address id off the main thread, and onPostExecute draws on the main thread. The string
     * passed to execute is ignored.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address addressEntity;
        private String addr_id;

        public WeatherTask(Context context,AppWidgetManager appWidgetManager,
        int widgetId,RemoteViews views,Address addressEntity,String addr_id) {
            this.context = context;
            this.appWidgetManager=appWidgetManager;
            this.widgetId=widgetId;
            this.views=views;
            this.addressEntity=addressEntity;
            this.addr_id=addr_id;


        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // A null result is allowed and leads populateViews to draw placeholders and possibly
            // queue a refresh.
            return weatherLoader.fetchWeather(context, addr_id);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {

            populateViews( context, appWidgetManager,
             widgetId,views,addressEntity,addr_id,weatherEntity);
        }
    }


    /**
     * Fills six fixed slots from hourly entries 0 through 5, matching slot i to img, time and temp
     * ids at index i. Times use the given offset.
     */
    private void setHourlyViews(RemoteViews views, WeatherEntity weatherEntity, int timeZone) {

        int[] iconIds = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        int[] timeIds = {R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        int[] temperatureIds = {R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};

        ArrayList<DataHour> hourlyWeatherEntities = weatherEntity.getHourly().getData();


        for (int i = 0; i < iconIds.length; i++) {
            if (timeFormat.equals("12h")) {
                views.setTextViewText(timeIds[i], TimeFormatter.formatTime(hourlyWeatherEntities.get(i).getTime() * 1000L, timeZone, "hh:mm a").toUpperCase());
            } else {
                // The 24-hour text has any dots removed before uppercasing.
                views.setTextViewText(timeIds[i], TimeFormatter.formatTime(hourlyWeatherEntities.get(i).getTime() * 1000L, timeZone, "HH:mm").replaceAll("\\.", "").toUpperCase());
            }
            if (temperatureUnit.equals("C")) {
                // Unlike the current temperature, the hourly value is converted without rounding
                // first, and only the result is rounded.
                views.setTextViewText(temperatureIds[i], String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyWeatherEntities.get(i).getTemperature()))) + "°C");
            } else {
                views.setTextViewText(temperatureIds[i], String.valueOf(Math.round(hourlyWeatherEntities.get(i).getTemperature())) + "°F");
            }
            views.setImageViewResource(iconIds[i], WeatherUtils.iconResource(hourlyWeatherEntities.get(i).getIcon()));
        }
    }
}
