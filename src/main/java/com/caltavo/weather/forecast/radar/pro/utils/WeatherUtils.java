package com.caltavo.weather.forecast.radar.pro.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.Precipitation;
import com.caltavo.weather.forecast.radar.pro.models.Pressure;
import com.caltavo.weather.forecast.radar.pro.models.WindSpeed;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.news.ScreenStateReceiver;
import com.caltavo.weather.forecast.radar.pro.service.LockScreen;
import com.caltavo.weather.forecast.radar.pro.widgets.KWidgetProvider;
import com.caltavo.weather.forecast.radar.pro.widgets.NewWidgetProviderTrans;
import com.caltavo.weather.forecast.radar.pro.widgets.WidgetProvider;
import com.caltavo.weather.forecast.radar.pro.widgets.WidgetProviderTrans;
import com.google.gson.Gson;
import com.utility.RuntimePermissions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's shared helpers: the weather proxy's encoding, the cache key of a place, forecast
 * parsing, the unit conversions (the forecast comes in °F, mph, inches and hPa), icons, the
 * settings the pages read, widget refreshes, and the weather-news alarm.
 */
public final class WeatherUtils {

    private static final Class<?>[] WIDGET_PROVIDERS = {WidgetProvider.class, WidgetProviderTrans.class,
            KWidgetProvider.class, NewWidgetProviderTrans.class};

    /** The overlay-permission request whose result MainActivity handles for the lock screen. */
    public static final int REQUEST_OVERLAY_PERMISSION = 1102;

    private static MaterialDialog progressDialog;
    private static boolean detailMode = false;

    private WeatherUtils() {
    }

    // ---- the weather proxy's protocol

    /** The request param: Base64 (URL-safe, no wrap) of its UTF-8 bytes. */
    public static String encodeRequestParam(String param) {
        return Base64.encodeToString(param.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** The proxy's reply decoded from Base64 as UTF-8 text; null when it is null or not Base64. */
    public static String decodeResponse(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- places and forecasts

    /** The cache key of a place: "lat,lng" as Java prints the doubles, e.g. "51.5,-0.12". */
    public static String buildLocationKey(double latitude, double longitude) {
        return latitude + "," + longitude;
    }

    /** The listed address (current location included) whose key is id, or null. */
    public static Address getAddressById(Context context, String id) {
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (ApplicationModules.getAddressId(address).equals(id)) {
                return address;
            }
        }
        Address current = ApplicationModules.getCurrentAddress(context);
        if (current != null && ApplicationModules.getAddressId(current).equals(id)) {
            return current;
        }
        return null;
    }

    /** The forecast JSON as an entity; null when it cannot be parsed. */
    public static WeatherEntity parseWeather(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- unit conversions

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMps(double mph) {
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        return inch * 25.4;
    }

    /** hPa as whole mmHg, e.g. 1013.25 gives "760". */
    public static String hpaToMmHg(double hpa) {
        return String.valueOf(Math.round(hpa * 0.750062));
    }

    /** hPa as atm with up to three decimals, e.g. 1013.25 gives "1". */
    public static String hpaToAtm(double hpa) {
        return new DecimalFormat("#.###").format(hpa / 1013.25);
    }

    /** mbar equals hPa; whole numbers. */
    public static String hpaToMbar(double hpa) {
        return String.valueOf(Math.round(hpa));
    }

    public static String toHpa(double hpa) {
        return String.valueOf(Math.round(hpa));
    }

    // ---- settings and texts

    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /** Whether places are named by their full address rather than their region (default off). */
    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    /** The speed in the unit of key_wind_speed_unit (0 km/h, 1 mph, else m/s), with the unit. */
    public static String formatWindSpeed(Context context, double mph) {
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return Math.round(mphToKmh(mph)) + " " + getWindSpeedUnitName(context, WindSpeed.Kmh);
        } else if (unit == 1) {
            return Math.round(mph) + " " + getWindSpeedUnitName(context, WindSpeed.Mph);
        }
        return Math.round(mphToMps(mph)) + " " + getWindSpeedUnitName(context, WindSpeed.Ms);
    }

    public static String getWindSpeedUnitName(Context context, WindSpeed windSpeed) {
        switch (windSpeed) {
            case Mph:
                return "mph";
            case Kmh:
                return "km/h";
            case Ms:
                return "m/s";
            case Knot:
                return "kt";
            default:
                return "ft/s";
        }
    }

    public static String getPressureUnitName(Context context, Pressure pressure) {
        return pressure.getValue();
    }

    public static String getPrecipitationUnitName(Context context, Precipitation precipitation) {
        return precipitation.getValue();
    }

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** The compass point the wind comes from, e.g. 90 gives "E". */
    public static String getWindDirection(double bearing, Context context) {
        int index = (int) Math.round((((bearing % 360) + 360) % 360) / 22.5) % 16;
        return COMPASS[index];
    }

    /** The home page has no wind-arrow view to turn; the direction shows as text. */
    public static void updateWindArrow(double bearing, Context context) {
    }

    public static boolean isEmptyPrecipType(Context context, String precipType) {
        return precipType == null || precipType.trim().isEmpty() || precipType.equalsIgnoreCase("none");
    }

    /** "rain" gives "Rain"; empty when there is no type. */
    public static String getPrecipTypeName(Context context, String precipType) {
        if (isEmptyPrecipType(context, precipType)) {
            return "";
        }
        String type = precipType.trim();
        return type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1);
    }

    public static String getPrecipTypeText(Context context, String precipType) {
        return getPrecipTypeName(context, precipType);
    }

    /** The forecast's summaries come in the app's language already; null gives "". */
    public static String translateSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    public static String getLocalizedSummary(String summary, Context context) {
        return translateSummary(summary, context);
    }

    // ---- icons and backgrounds

    public static int getIconResource(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int getWeatherIcon(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int getWeatherIconResource(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int iconResource(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int getWeatherIconRes(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int getHourlyWeatherIcon(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int getLargeWeatherIcon(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int getSmallWeatherIcon(String icon) {
        return IconResolver.getIconResource(icon);
    }

    public static int getBackgroundResource(String icon) {
        return IconResolver.getBackgroundResource(icon);
    }

    public static int getBackgroundForIcon(String icon) {
        return IconResolver.getBackgroundResource(icon);
    }

    public static int getBackgroundImage(String icon) {
        return IconResolver.getBackgroundImage(icon);
    }

    // ---- dates

    /** The instant (epoch ms) in the device's zone. */
    public static String formatTime(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** The instant (epoch ms) in the time zone (an id such as "Europe/Paris"). */
    public static String formatDate(long timeMillis, String timeZone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZone != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(timeMillis));
    }

    /** The date of a forecast time (epoch seconds) in the time zone, e.g. "Dec 16". */
    public static String formatDate(long timeSeconds, String timeZone, Context context) {
        return formatDate(timeSeconds * 1000L, timeZone, "MMM dd");
    }

    /** The weekday and date of a forecast day (epoch seconds) in the time zone, e.g. "Wed, Dec 16". */
    public static String formatDayLabel(long timeSeconds, String timeZone, Context context) {
        return formatDate(timeSeconds * 1000L, timeZone, "EEE, MMM dd");
    }

    // ---- device state

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsLocationAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the package has a task (a screen of it) open. */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        if (packageName.equals(context.getPackageName())) {
            return !manager.getAppTasks().isEmpty();
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        return RuntimePermissions.checkOverlayPermission(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }

    /** The lock screen draws over other apps, so it needs the overlay permission. */
    public static boolean canShowLockScreen(Context context) {
        return canDrawOverlays(context);
    }

    public static void stopLockScreen(Context context) {
        if (isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- refreshes after data changes

    /** Redraws every placed widget of the four providers. */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (Class<?> provider : WIDGET_PROVIDERS) {
            ComponentName component = new ComponentName(context, provider);
            int[] ids = manager.getAppWidgetIds(component);
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent().setComponent(component);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    public static void refreshWidgets(Context context) {
        updateWidgets(context);
    }

    public static void prepareWidgetRefresh(Context context) {
        updateWidgets(context);
    }

    /** On the minute and after a new location: the widgets print the time and place when drawn. */
    public static void refreshWeatherViews(Context context) {
        updateWidgets(context);
    }

    public static void notifyWeatherDataChanged(Context context) {
        updateWidgets(context);
    }

    public static void onAddressListChanged(Context context) {
        updateWidgets(context);
    }

    public static void onLocationsChanged(Context context) {
        updateWidgets(context);
    }

    // ---- weather news

    public static void onOverlayPermissionGranted(Context context) {
        scheduleWeatherNews(context);
    }

    /**
     * The daily alarm (from the next 7:00) to ScreenStateReceiver, request code 1, which
     * WeatherNewsSettings cancels with an equal intent.
     */
    public static void scheduleWeatherNews(Context context) {
        Intent intent = new Intent(context, ScreenStateReceiver.class);
        intent.putExtra("seAlarmClock", "seAlarmClock");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    // ---- screens

    /** Whether a detail screen (hours, days) is shown over the pager. */
    public static void setDetailMode(Context context, boolean isDetail) {
        detailMode = isDetail;
    }

    /** Shows the colour alone: the image drawn over the background is cleared. */
    public static void setBackgroundColor(Context context, int colorRes, ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        }
    }

    /** Sizes the view to a percentage of the screen's width and height; -1 leaves that side. */
    public static void setViewSize(Context context, View view, int widthPercent, int heightPercent) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (widthPercent > 0) {
            params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        }
        if (heightPercent > 0) {
            params.height = context.getResources().getDisplayMetrics().heightPixels * heightPercent / 100;
        }
        view.setLayoutParams(params);
    }

    /** An indeterminate progress dialog, not shown yet. */
    public static MaterialDialog createProgressDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    public static void showLoading(Context context, String message) {
        dismissProgress();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        try {
            progressDialog = new MaterialDialog.Builder(context)
                    .content(message)
                    .progress(true, 0)
                    .build();
            progressDialog.show();
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

    /** The radar overlay type the pages' previews use. */
    public static String GetRadarsettings(Context context) {
        return PreferenceHelper.getRadarHomeScreenType(context);
    }
}
