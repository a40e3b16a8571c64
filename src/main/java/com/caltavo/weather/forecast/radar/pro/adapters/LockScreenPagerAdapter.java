/*
 * Drives a two-page lock-screen pager, hosted by a Service, that shows current weather. Page 0 is
 * a compact banner with a clock, temperature, wind, an hourly strip, an unlock bar and settings
 * and camera buttons; page 1 is a detail page with hourly and daily lists plus humidity, pressure,
 * precipitation, sun times and more. The constructor stores the weather, joins three lifecycle
 * registries and registers a per-minute time-tick receiver; instantiateItem inflates and binds
 * each page, and refreshPages rebinds the pages already made when new weather arrives. Unit and
 * format choices are read from preferences on every bind. The banner's settings dialog toggles
 * ServiceLockScreen and three daily AlarmService alarms.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.weather.Currently;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.service.AlarmService;
import com.caltavo.weather.forecast.radar.pro.service.ServiceLockScreen;
import com.caltavo.weather.forecast.radar.pro.utils.NotificationChecker;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.HeaderClickListener;
import com.caltavo.weather.forecast.radar.pro.weather.LockScreenEventListener;
import com.caltavo.weather.forecast.radar.pro.weather.UnlockBar;
import com.caltavo.weather.forecast.radar.pro.weather.UnlockCallback;
import com.caltavo.weather.forecast.radar.pro.weather.lifecycle.WeatherLifecycleBinder;
import com.caltavo.weather.forecast.radar.pro.weather.lifecycle.WeatherLifecycleObserver;
import com.caltavo.weather.forecast.radar.pro.weather.lifecycle.WeatherLifecycleRegistry;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.location.LocationCallback;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.screen.ScreenLifecycleListener;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.unlock.SwipeUnlockListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * LockScreenPagerAdapter is a ViewPager adapter for the lock screen feature that displays
 * two views — a weather-banner view and a detailed weather view. It also manages related
 * responsibilities such as scheduling daily weather notifications, showing/hiding the lock
 * screen service, maintaining a live clock, and handling user interaction for unlocking or
 * opening settings.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements SwipeUnlockListener,
        LocationCallback,
        ScreenLifecycleListener, LockScreenEventListener {

    /**
     * Offset in milliseconds passed to both HourlyAdapter instances and used to format sunrise and
     * sunset; only the constructor assigns it.
     */
    private int utcOffsetMillis = 0;

    /**
     * Instance used for the boolean KEY_LOCK_SCREEN setting; string and int settings go through
     * PreferenceHelper's static methods instead.
     */
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Receives dismissLockScreen when the unlock bar completes and disallowPagerIntercept when the
     * bar is touched.
     */
    private UnlockCallback unlockListener;
    private ViewPager pager;
    /**
     * Told about settings, camera, share, rate and Done clicks; the boolean passed is true for
     * every button except Done, which passes false.
     */
    private HeaderClickListener clickHandler;

    /**
     * Data shown on both pages; while it is null the detail page binds nothing and the banner is
     * bound only up to its listeners and clock views.
     */
    private WeatherEntity weather;
    /**
     * Label for the banner address and the detail name; refreshPages replaces it with the new
     * weather's formatted address.
     */
    private String locationName;

    private Context context;
    /**
     * Clock views on the banner; they stay null until bindBannerViews runs, and each rebind points
     * them at the newest banner's views.
     */
    private TextView timeText;
    private TextView periodText; // AM/PM indicator
    /**
     * Consulted when the settings dialog opens and again when the notification toggle changes, to
     * decide whether daily alarms may be turned on or off.
     */
    private NotificationChecker notificationChecker;

    public interface LockScreenCallback {
    }


    public LockScreenPagerAdapter(Service activity, WeatherEntity weather, String locationName,
                                  HeaderClickListener clickHandler,
                                  LockScreenCallback callback,
                                  UnlockCallback unlockListener, NotificationChecker notificationChecker,
                                  ViewPager pager) {
        this.context = activity;
        this.weather = weather;
        this.clickHandler = clickHandler;
        this.unlockListener = unlockListener;
        this.locationName = locationName;
        // Joins three lifecycle registries; destroyItem leaves the same three.
        WeatherLifecycleBinder.register(this);
        WeatherLifecycleObserver.register(this);
        WeatherLifecycleRegistry.register(this);
        this.notificationChecker = notificationChecker;
        this.pager = pager;
        // ACTION_TIME_TICK is broadcast once a minute, so the banner clock advances without
        // polling; ticks can arrive before any page is bound. In this class only
        // unregisterTimeReceiver removes the receiver.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (weather != null) {
            try {
                // The weather offset is a string in hours, possibly fractional: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000 ms and "-8" gives -28,800,000. A string that does not
                // parse leaves the field at 0.
                float offsetHours = Float.parseFloat(weather.getOffset());
                utcOffsetMillis = (int) (offsetHours * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
        }

        // The device's current offset is its raw zone offset plus the DST saving when the present
        // moment falls in daylight time; for a +1 h zone in summer time that is 3,600,000 +
        // 3,600,000 = 7,200,000. When this differs from the parsed value the device value is kept,
        // so the field ends equal to it.
        int currentOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance()
                .getTime())) {
            currentOffset += TimeZone.getDefault().getDSTSavings();
        }
        if (utcOffsetMillis != currentOffset) {
            utcOffsetMillis = currentOffset;
        }

    }

    /**
     * Takes the latest weather and binds it into the pages already made; pages made later bind
     * it in instantiateItem.
     */
    public void refreshPages(WeatherEntity weather) {
        this.weather = weather;
        this.locationName = weather == null ? null : weather.getAddressFormatted();
        // Pager children are the pages ViewPager currently holds, in child order rather than
        // position order, so each is told apart by content: a page containing R.id.iv_unlock is
        // treated as the banner, any other as the detail page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.iv_unlock) != null) {
                // A fresh ViewHolder per rebind means the next settings click builds a new dialog
                // instead of reusing the one from the earlier binding.
                bindBannerViews(page, new ViewHolder());
            } else {
                bindDetailViews(page, new ViewHolder());
            }
        }
    }

    /**
     * Starts the ServiceLockScreen.
     */
    private void startLockService() {
        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.startService(intent);
    }

    /**
     * Schedules daily weather notifications at randomized times.
     * The base time is fixed (e.g., 6, 12, 18 hours), but the minutes and seconds
     * are randomized for slight variation in notification times.
     */
    private void scheduleDailyAlarms() {
        // nextInt(5) yields 0 to 4 and nextInt(59) yields 0 to 58, so the minute falls between 6
        // and 10 and all three alarms share one minute and second. Example: 3 and 20 give alarms
        // at 06:09:20, 12:09:20 and 18:09:20.
        int randomMinutes = new Random().nextInt(5); // 0-4 minutes for variation
        int randomSeconds = new Random().nextInt(59); // 0-58 seconds for variation
        int minute = randomMinutes + 6;

        // Request codes 111, 112 and 113 must match those in cancelDailyAlarms, because the three
        // PendingIntents differ only by this code.
        scheduleAlarm(111, 6, minute, randomSeconds);
        scheduleAlarm(112, 12, minute, randomSeconds);
        scheduleAlarm(113, 18, minute, randomSeconds);

    }

    /**
     * Stops the ServiceLockScreen if it is currently running.
     */
    private void stopLockService() {
        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.stopService(intent);
    }

    @Override
    public void onUnlockStart() {
    }

    @Override
    public void onUnlockSwiped() {
    }

    @Override
    public void onUnlockEnd() {
    }

    /**
     * This adapter is handed to each HourlyAdapter; disallowing intercept on the pager keeps it
     * from claiming the rest of the gesture, so a sideways drag on an hourly list scrolls that
     * list instead of turning the page.
     */
    @Override
    public void onItemTouch(View view, int position) {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public int getCount() {
        // Position 0 is the banner and 1 the detail page; instantiateItem handles only these two.
        return 2;
    }


    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTimeTop();
        }
    };

    @Override
    public void updateTimeTop() {
        // Returns early until bindBannerViews has pointed the clock fields at a banner, which
        // covers ticks that arrive right after construction.
        if (timeText == null || periodText == null) return;

        try {
            String timeFormat = "";
            // The 12-hour setting is stored as a string, so only a case-insensitive "true" selects
            // 12-hour mode; any other value gives 24-hour with an empty period view.
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            if (!is12Hour) {
                timeFormat = "HH:mm";
                timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), timeFormat));
                periodText.setText(""); // No AM/PM in 24h
            } else {
                // In 12-hour mode the hour and the AM/PM marker are formatted separately so each
                // lands in its own view.
                String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                String period = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                timeText.setText(time);
                periodText.setText(period);
            }
        } catch (Exception e) {
            // Any formatting failure is only logged, and the views keep their previous text.
            DebugLog.loge(e);
        }
    }


    public void unregisterTimeReceiver() {
        try {
            // Unregistering a receiver that is not registered throws, so a second call is caught
            // and logged instead of propagating.
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The placeholder View is returned only for positions other than 0 and 1, which getCount
        // never produces.
        View view = new View(context);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position) {
            case 0: // Banner view
                // Inflated with a null parent, so the root's layout parameters are not resolved
                // against the container; the page is then added at child index 0 and bound at
                // once.
                view = layoutInflater.inflate(R.layout.fragment_lock_screen_banner, null);
                container.addView(view, 0);
                bindBannerViews(view, new ViewHolder());
                break;

            case 1: // Detail view
                view = layoutInflater.inflate(R.layout.fragment_lock_screen_home, null);
                // Added at child index 1; refreshPages does not rely on this order, since it tells
                // pages apart by their content.
                container.addView(view, 1);
                bindDetailViews(view, new ViewHolder());
                break;
        }

        return view;
    }


    /**
     * Looks up every banner view into the holder, points the clock fields at them, wires the
     * unlock bar and buttons, then fills the texts, icon and hourly strip only when weather is
     * present. Everything runs inside one try, so a failure at any step is printed and the later
     * steps are skipped.
     */
    private void bindBannerViews(View bannerView, ViewHolder holder) {
        try {
            // Both flags are stored as strings and parsed the same way as in updateTimeTop; they
            // also feed the HourlyAdapter built below.
            boolean isF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            //  Binding Ads layout at here
            holder.leftAdContainer = bannerView.findViewById(R.id.ll_native_lock_left);
            holder.summaryText = bannerView.findViewById(R.id.tv_summary_lock);
            holder.unitText = bannerView.findViewById(R.id.tv_type_temperate_lock);
            holder.hourText = bannerView.findViewById(R.id.tv_time_hour_lock);
            holder.bannerPeriodText = bannerView.findViewById(R.id.tv_type_time_lock_home);
            holder.dateText = bannerView.findViewById(R.id.tv_time_day_lock);
            holder.temperatureText = bannerView.findViewById(R.id.tv_temperature_lock);
            holder.maxTempText = bannerView.findViewById(R.id.tv_temperature_max_lock);
            holder.minTempText = bannerView.findViewById(R.id.tv_temperature_min_lock);
            holder.windSpeedText = bannerView.findViewById(R.id.tv_wind_speed);
            holder.thumbnailIcon = bannerView.findViewById(R.id.iv_thumbnail_weather);
            holder.bannerHourlyList = bannerView.findViewById(R.id.rv_hour_weather);
            holder.settingsButton = bannerView.findViewById(R.id.iv_setting_lock);
            holder.cameraButton = bannerView.findViewById(R.id.iv_camera_lock);
            holder.addressText = bannerView.findViewById(R.id.tv_address_lock);
            holder.unlockBar = bannerView.findViewById(R.id.iv_unlock);

            // The clock fields point at the banner's views. updateTimeTop only works after this
            // assignment.
            timeText = holder.hourText;
            periodText = holder.bannerPeriodText;



            // The bar is reset on every bind, including rebinds from refreshPages, before its
            // listeners are attached.
            holder.unlockBar.reset();
            holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockListener != null) {
                        unlockListener.dismissLockScreen();
                    }
                }
            });
            // Returning false lets the bar still handle the touch itself; the callback only asks
            // the host to stop the pager intercepting the drag.
            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    unlockListener.disallowPagerIntercept();
                    return false;
                }
            });

            holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click is reported first, then the dialog kept on this holder is shown,
                    // built on first use.
                    clickHandler.onViewClick(view, true);
                    showSettingsDialog(holder, view);
                }
            });

            holder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickHandler.onViewClick(view, true);
                }
            });

            if (this.weather != null) {
                Currently todayWeather = this.weather.getCurrently();
                // An empty daily list or any other exception in this block is only logged. The
                // banner is then left bound only up to the failing step.
                DataDay todayDaily = this.weather.getDaily().getData().get(0);

                holder.unlockBar.setContentDescription("Gif");
                holder.addressText.setText(locationName);
                holder.dateText.setText(TimeFormatter.formatDate(context));
                holder.summaryText.setText(WeatherUtils.translateSummary(todayWeather.getSummary(), context));
                holder.thumbnailIcon.setImageResource(WeatherUtils.getIconResource(todayWeather.getIcon()));
                updateTimeTop();

                // Wind speed is taken as mph: unit 0, the default, converts to km/h, 1 keeps mph,
                // and any other value converts to m/s, each rounded to a whole number.
                int speedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (speedType == 0) {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(todayWeather.getWindSpeed())) + context.getString(R.string.distance_km));
                } else if (speedType == 1) {
                    holder.windSpeedText.setText(Math.round(todayWeather.getWindSpeed()) + " mi/h");
                } else {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToMps(todayWeather.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                }

                // Stored temperatures are Fahrenheit; they are shown as they are when the
                // Fahrenheit setting is on and converted to Celsius otherwise.
                if (isF) {
                    holder.temperatureText.setText("" + Math.round(todayWeather.getTemperature()));
                    holder.minTempText.setText(context.getString(R.string.max_temperature) + Math.round(todayDaily.getTemperatureMax()));
                    holder.maxTempText.setText(context.getString(R.string.min_temperature) + Math.round(todayDaily.getTemperatureMin()));
                    holder.unitText.setText("f");
                } else {
                    holder.unitText.setText("c");
                    // A Celsius reading from 1 to 9 gets a leading zero, so 41 °F gives 5 and
                    // shows as "05"; 0, negatives and readings of 10 or more show unpadded, such
                    // as "-3" or "12".
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())) > 0)
                        holder.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())));
                    else
                        holder.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())));

                    holder.minTempText.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(todayDaily.getTemperatureMax())));
                    holder.maxTempText.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(todayDaily.getTemperatureMin())));
                }

                // The hourly strip gets the offset field, the unit and clock flags read at the
                // top, and this adapter as its last argument.
                ArrayList<DataHour> hourlyWeatherList = this.weather.getHourly().getData();

                RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> hourlyWeatherAdapter = new HourlyAdapter(
                        context,
                        hourlyWeatherList,
                        utcOffsetMillis,
                        isF,
                        is12h,
                        null,
                        this
                );

                // Hours scroll sideways.
                RecyclerView.LayoutManager layoutManagerHour = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.bannerHourlyList.setLayoutManager(layoutManagerHour);
                holder.bannerHourlyList.setItemAnimator(new DefaultItemAnimator());
                holder.bannerHourlyList.setAdapter(hourlyWeatherAdapter);

                // Called right after setAdapter so the list redraws every row from the new data.
                hourlyWeatherAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cancels all scheduled daily weather alarms.
     * This stops the notifications set to show at fixed times throughout the day.
     */
    private void cancelDailyAlarms() {
        // This Intent matches the one scheduleAlarm builds except for its extra, and PendingIntent
        // matching ignores extras, so with the same request codes these refer to the scheduled
        // ones. FLAG_CANCEL_CURRENT cancels the existing PendingIntent before making a new one,
        // and AlarmManager.cancel then drops any alarm registered for it.
        Intent intent = new Intent(context, AlarmService.class);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent morningIntent = PendingIntent.getService(context, 111, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent afternoonIntent = PendingIntent.getService(context, 112, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent nightIntent = PendingIntent.getService(context, 113, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel each alarm based on their PendingIntent
        alarmManager.cancel(morningIntent);
        alarmManager.cancel(afternoonIntent);
        alarmManager.cancel(nightIntent);
    }

    /**
     * Sends a custom broadcast to trigger unlocking the lock screen.
     * This is used after closing the settings dialog.
     */
    private void sendUnlockBroadcast() {
        // A receiver has to register for exactly this action string to react to the broadcast.
        Intent broadcastIntent = new Intent("com.caltavo.weather.forecast.radar.pro.unlock");
        context.sendBroadcast(broadcastIntent);
    }


    /**
     * Unlike the banner, nothing is bound when weather is null and nothing is wrapped in a try, so
     * an empty daily list or a missing view throws out to instantiateItem or refreshPages.
     */
    private void bindDetailViews(View detailView, ViewHolder holder) {
        if (this.weather != null) {
            boolean isF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            // Binding Ads layout at here
            holder.topAdContainer = detailView.findViewById(R.id.ll_native_adview_lock_top);
            holder.bottomAdContainer = detailView.findViewById(R.id.ll_native_adview_lock_botton);
            holder.temperatureDetailText = detailView.findViewById(R.id.tv_temperature_lock_details);
            holder.unitDetailText = detailView.findViewById(R.id.tv_type_temperature_details);
            holder.maxTempDetailText = detailView.findViewById(R.id.tv_temperature_max_lock_details);
            holder.minTempDetailText = detailView.findViewById(R.id.tv_temperature_min_lock_details);
            holder.windDirectionText = detailView.findViewById(R.id.tv_wind_details);
            holder.windSpeedDetailText = detailView.findViewById(R.id.tv_wind_speed_details);
            holder.summaryDetailText = detailView.findViewById(R.id.tv_summary_details);
            holder.precipIcon = detailView.findViewById(R.id.iv_precip_type_lock_details);
            holder.dailyList = detailView.findViewById(R.id.rv_day_lock_details);
            holder.hourlyDetailList = detailView.findViewById(R.id.rv_hour_lock_details);
            holder.nameText = detailView.findViewById(R.id.tv_name_lock);
            holder.humidityText = detailView.findViewById(R.id.tvHumidityLock);
            holder.precipitationText = detailView.findViewById(R.id.tvPrecipitationLock);
            holder.windChillText = detailView.findViewById(R.id.tvWindChillLock);
            holder.sunriseText = detailView.findViewById(R.id.tvSunriseLock);
            holder.dewPointText = detailView.findViewById(R.id.tvDewPointLock);
            holder.cloudCoverText = detailView.findViewById(R.id.tvCloudCoverLock);
            holder.pressureText = detailView.findViewById(R.id.tvPressureLock);
            holder.sunsetText = detailView.findViewById(R.id.tvSunsetLock);
            holder.weatherIcon = detailView.findViewById(R.id.iv_weather_details_lock);
            holder.shareButton = detailView.findViewById(R.id.iv_share_details_lock);
            holder.rateButton = detailView.findViewById(R.id.iv_rate_details_lock);

            Currently todayWeather = this.weather.getCurrently();
            // Index 0 of the daily list is read as today for the min and max and the sun times, so
            // the list must not be empty.
            ArrayList<DataDay> dailyWeatherList = this.weather.getDaily().getData();
            ArrayList<DataHour> hourlyWeatherList = this.weather.getHourly().getData();
            DataDay todayDaily = this.weather.getDaily().getData().get(0);
            String timezone = this.weather.getTimezone();


            holder.nameText.setText(locationName);
            // Selecting the TextView lets a marquee scroll run if the layout enables one.
            holder.nameText.setSelected(true);
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.onViewClick(v, true);
                }
            });

            holder.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.onViewClick(v, true);
                }
            });

            // Cloud cover and humidity are fractions, so 0.42 shows as "42 %".
            holder.cloudCoverText.setText(Math.round(todayWeather.getCloudCover() * 100) + " %");
            holder.precipIcon.setImageResource(WeatherUtils.getIconResource(todayWeather.getIcon()));
            holder.weatherIcon.setImageResource(WeatherUtils.getIconResource(todayWeather.getIcon()));
            holder.humidityText.setText(Math.round(todayWeather.getHumidity() * 100) + " %");

            // Pressure is taken as hPa: unit 1, the default, shows it rounded, 0 converts to mmHg,
            // 2 to atm, and any other value to mbar.
            int pressureType = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (pressureType == 0) {
                holder.pressureText.setText(WeatherUtils.hpaToMmHg(todayWeather.getPressure()) + " " + context.getString(R.string.mmhg_str));
            } else if (pressureType == 1) {
                holder.pressureText.setText(Math.round(todayWeather.getPressure()) + " " + context.getString(R.string.hpa_str));
            } else if (pressureType == 2) {
                holder.pressureText.setText(WeatherUtils.hpaToAtm(todayWeather.getPressure()) + " " + context.getString(R.string.atm_str));
            } else {
                holder.pressureText.setText(WeatherUtils.hpaToMbar(todayWeather.getPressure()) + " " + context.getString(R.string.mbar_str));
            }

            // Dew point follows the same rule as the temperatures: shown as stored in Fahrenheit
            // mode, converted otherwise, and rounded either way.
            holder.dewPointText.setText("" + Math.round(isF ? todayWeather.getDewPoint() : WeatherUtils.fahrenheitToCelsius(todayWeather.getDewPoint())));
            holder.summaryDetailText.setText(WeatherUtils.translateSummary(todayWeather.getSummary(), context));
            holder.windDirectionText.setText(WeatherUtils.getWindDirection(todayWeather.getWindBearing(), context));

            if (is12h == false) {
                // Sun times are in seconds and multiplied by 1000 to get milliseconds; the 1000L
                // makes the product a long before it is formatted with the offset field.
                holder.sunriseText.setText(TimeFormatter.formatTime(dailyWeatherList.get(0).getSunriseTime() * 1000L, utcOffsetMillis, "HH:mm"));
                holder.sunsetText.setText(TimeFormatter.formatTime(dailyWeatherList.get(0).getSunsetTime() * 1000L, utcOffsetMillis, "HH:mm"));
            } else {
                holder.sunriseText.setText(TimeFormatter.formatTime(dailyWeatherList.get(0).getSunriseTime() * 1000L, utcOffsetMillis, "hh:mm a"));
                holder.sunsetText.setText(TimeFormatter.formatTime(dailyWeatherList.get(0).getSunsetTime() * 1000L, utcOffsetMillis, "hh:mm a"));
            }

            int speedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            if (speedType == 0) {
                holder.windSpeedDetailText.setText(Math.round(WeatherUtils.mphToKmh(todayWeather.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (speedType == 1) {
                holder.windSpeedDetailText.setText(Math.round(todayWeather.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            } else {
                holder.windSpeedDetailText.setText(Math.round(WeatherUtils.mphToMps(todayWeather.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
            }

            // Precipitation intensity is taken as inches. Unit 0, the default, converts to mm with
            // up to six decimals and no trailing zeros, so 0.125 shows as "0.125" and 2.0 as "2";
            // any other unit shows inches with exactly four decimals in the default locale, so
            // 0.05 becomes "0.0500".
            int precipType = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (precipType == 0) {
                DecimalFormat df = new DecimalFormat("#.######");
                holder.precipitationText.setText(df.format(WeatherUtils.inchToMm(todayWeather.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                holder.precipitationText.setText(String.format("%.4f", todayWeather.getPrecipIntensity()) + context.getString(R.string.inch_str));
            }

            if (isF) {
                holder.windChillText.setText("" + Math.round(todayWeather.getApparentTemperature()));
                holder.unitDetailText.setText("f");
                holder.temperatureDetailText.setText("" + Math.round(todayWeather.getTemperature()));
                holder.minTempDetailText.setText("" + Math.round(todayDaily.getTemperatureMin()));
                holder.maxTempDetailText.setText("" + Math.round(todayDaily.getTemperatureMax()));
            } else {
                holder.windChillText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getApparentTemperature())));
                holder.unitDetailText.setText("c");
                // Same leading-zero rule as the banner, so 1 to 9 °C show as two digits.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())) > 0)
                    holder.temperatureDetailText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())));
                else
                    holder.temperatureDetailText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(todayWeather.getTemperature())));
                holder.minTempDetailText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(todayDaily.getTemperatureMin())));
                holder.maxTempDetailText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(todayDaily.getTemperatureMax())));
            }

            RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> hourlyWeatherAdapter = new HourlyAdapter(
                    context,
                    hourlyWeatherList,
                    utcOffsetMillis,
                    isF,
                    is12h,
                    null,
                    this
            );

            RecyclerView.LayoutManager layoutManagerHour = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.hourlyDetailList.setLayoutManager(layoutManagerHour);
            holder.hourlyDetailList.setItemAnimator(new DefaultItemAnimator());
            holder.hourlyDetailList.setAdapter(hourlyWeatherAdapter);

            hourlyWeatherAdapter.notifyDataSetChanged();

            // The daily rows get the weather's timezone string, not the millisecond offset used by
            // the hourly list and the sun times.
            RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> dailyWeatherAdapter = new DayForecastAdapter(
                    context,
                    dailyWeatherList,
                    timezone,
                    isF,
                    null,
                    null);
            // Days are listed top to bottom.
            LinearLayoutManager layoutManagerDay = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            holder.dailyList.setLayoutManager(layoutManagerDay);
            holder.dailyList.setItemAnimator(new DefaultItemAnimator());
            holder.dailyList.setNestedScrollingEnabled(true);

            // The 600-pixel minimum height is applied only on API 23 and later; earlier versions
            // get no such floor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.dailyList.setMinimumHeight(600);
            }
            holder.dailyList.setAdapter(dailyWeatherAdapter);

            dailyWeatherAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Displays the settings dialog for managing lock screen and notification preferences.
     * Includes toggles for showing the lock screen feature and enabling daily weather notifications.
     * Also handles UI actions for exiting the settings and triggering the unlock event.
     */
    private void showSettingsDialog(ViewHolder holder, View anchorView) {
        // The dialog lives on the holder, so it is built once per binding and reused by later
        // clicks on the same banner.
        if (holder.settingsDialog == null) {
            holder.settingsDialog = new Dialog(context);
            holder.settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @SuppressLint("InflateParams")
            View contentView = layoutInflater.inflate(R.layout.dialog_rename, null);
            // requestFeature has to run before setContentView, which is why the title is removed
            // ahead of it.
            holder.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // The dialog's context is a Service, not an Activity. It is given an overlay window type
            // so it has a window to attach to; from Android O only TYPE_APPLICATION_OVERLAY is allowed.
            holder.settingsDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            holder.settingsDialog.setContentView(contentView);
            holder.settingsDialog.setCancelable(true);

            WeatherUtils.setViewSize(context,
                    contentView, 90, -1);
        }

        // The views are found through the dialog, so lookups work on the first show and on every
        // later one.
        ToggleButton toogleLockScreen = holder.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton toogleNotifi = holder.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView textDoneLock = holder.settingsDialog.findViewById(R.id.tvDoneLock);

        // Toggle states are reloaded on every show: notifications from the string key, the lock
        // screen from the boolean key.
        boolean isNotifiEnable = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        toogleNotifi.setChecked(isNotifiEnable);
        toogleLockScreen.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // While system notifications are off, the toggle cannot be clicked, so it only mirrors the
        // saved setting.
        if (notificationChecker.isNotificationEnabled()) {
            toogleNotifi.setClickable(true);
        } else {
            toogleNotifi.setClickable(false);
        }

        // On the first show the checked states above are set before this listener exists, so
        // loading them starts or stops nothing.
        toogleLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on starts ServiceLockScreen and saves true; switching off stops it and
                // saves false, with the service action coming before the save.
                if (isChecked) {
                    startLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });

        toogleNotifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // The check is repeated at change time; when it fails, a toast appears and neither
                // the alarms nor the saved value change, although the toggle keeps its new state.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        // Each scheduling draws a fresh random minute and second, so switching
                        // back on moves all three alarms; the flag is saved as the string "true"
                        // to match how it is read.
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        textDoneLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the click with false, then closes the dialog before broadcasting the
                // unlock action.
                clickHandler.onViewClick(view, false);
                holder.settingsDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        holder.settingsDialog.show();
    }

    // Destroy component
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page, then leaves the three registries the constructor joined; this runs for
        // whichever page is destroyed.
        container.removeView((View) object);

        WeatherLifecycleBinder.unregister(this);
        WeatherLifecycleObserver.unregister(this);
        WeatherLifecycleRegistry.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each object returned by instantiateItem is the page's root view, so an identity
        // comparison is enough.
        return view == object;
    }

    /**
     * Schedules a repeating alarm to trigger AlarmService at a specific hour and minute every day.
     *
     * @param id     Unique ID for the alarm
     * @param hour   Hour of day (0-23)
     * @param minute Minute of hour (0-59)
     * @param sec    Second of minute (0-59)
     */
    private void scheduleAlarm(int id, int hour, int minute, int sec) {
        // The HOUR_OF_DAY extra carries the slot's hour, 6, 12 or 18, to AlarmService.
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so
        // when a slot is rescheduled its old PendingIntent can no longer fire.
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Only hour, minute and second are set, so the milliseconds keep the current value. A time
        // already past today moves to tomorrow, so the first alarm comes at its next occurrence
        // and then repeats every 24 hours. RTC does not wake a sleeping device.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, sec);
        // Example: at 14:30 the 12:09:20 slot has already passed and moves to tomorrow, while
        // 18:09:20 stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * One instance per bind holds the looked-up views for either page: bindBannerViews fills the
     * banner fields and bindDetailViews the detail fields, and the others stay null.
     */
    private class ViewHolder {

        LinearLayout leftAdContainer;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        TextView hourText;
        TextView bannerPeriodText;
        TextView dateText;
        TextView unitText;
        TextView temperatureText;
        TextView maxTempText;
        TextView minTempText;
        TextView addressText;
        TextView windSpeedText;
        TextView summaryText;
        ImageView thumbnailIcon;
        RecyclerView bannerHourlyList;
        ImageView settingsButton;
        ImageView cameraButton;
        UnlockBar unlockBar;
        TextView unitDetailText;
        TextView temperatureDetailText;
        TextView maxTempDetailText;
        TextView minTempDetailText;
        TextView windDirectionText;
        TextView windSpeedDetailText;
        ImageView precipIcon;
        TextView summaryDetailText;
        RecyclerView hourlyDetailList;
        RecyclerView dailyList;
        TextView nameText;
        ImageView weatherIcon;
        ImageView shareButton;
        ImageView rateButton;
        TextView humidityText;
        TextView precipitationText;
        TextView windChillText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;

        /**
         * Built on first use by showSettingsDialog and reused for as long as this holder is kept.
         */
        private Dialog settingsDialog;
    }
}
