/*
 * Shows a weather card for the first saved address as a system overlay window while this activity
 * is alive. onCreate leaves at once if MainActivity is active. Otherwise it inflates the card,
 * attaches it through WindowManager when overlay drawing is allowed, binds views and listeners,
 * sets up the turn-off hint, records the show and requests a banner ad. Every onResume fills the
 * card from stored weather through updateWeather. When no address is stored the activity finishes;
 * when the stored data fails anywhere it asks GetDataService to fetch and then finishes. onDestroy
 * detaches the overlay and destroys the ad, and every button ends the activity, some after opening
 * MainActivity.
 */
package com.caltavo.weather.forecast.radar.pro.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaredrummler.android.util.HtmlBuilder;

import com.caltavo.weather.forecast.radar.pro.FeatureFlags;
import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.IconResolver;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.Currently;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.BaseApplication;
import com.caltavo.weather.forecast.radar.pro.weather.customview.TextViewIos;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {
    WindowManager windowManager;
    /**
     * Set once in onCreate; the card is attached to the window manager only when this is true.
     */
    boolean canDrawOverlays;

    //Ads
    private AdView adView;

    ImageView backgroundView;
    TextView addressView, dateView, hourView, hourTypeView, temperatureTypeView;
    TextViewIos temperatureView;
    ImageView precipTypeView;
    TextView summaryView, windView, rainProbabilityView, maxTemperatureView, minTemperatureView;
    TextView linkAppSettingsView;
    LinearLayout adsLayout, turnOffLayout;

    TextView gotItButton, moreDetailsButton;

    private Context context;
    private WeatherEntity weatherEntity;
    private Currently currently;
    private Address address;
    /**
     * UTC offset of the shown place in milliseconds, used to format the date and time; stays 0
     * until updateWeather sets it.
     */
    private int offsetMillis = 0;
    View rootView;

    /**
     * Taps on the background so far; it is never reset, so any second tap opens the app.
     */
    int clickCount = 0;

    /**
     * Reads only stored data and never hits the network itself. A null weather entry, a missing
     * daily list or any other throw in the try lands in the catch, which queues a fetch and closes
     * the card.
     */
    private void updateWeather() {

        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }
        try {
            // Only the first stored address is shown.
            address = addressList.get(0);

            // The "lat,lng" string is the key under which the weather for this address was stored.
            String latlng = address.getGeometry().getLocation().getLat() + ","
                    + address.getGeometry().getLocation().getLng();

            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, latlng);

            currently = weatherEntity.getCurrently();
            // The first daily entry supplies today's minimum and maximum.
            DataDay data = weatherEntity.getDaily().getData().get(0);

            try {
                // The offset is in hours, possibly fractional: "5.5" gives 5.5 * 3,600,000 =
                // 19,800,000 ms. An unparsable string leaves the previous value; a null one throws
                // NullPointerException, which the outer catch handles.
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }

            // For the current location the device's own zone wins over the stored offset, DST
            // included: a raw offset of 1 h plus 1 h of DST gives 7,200,000 ms.
            if (address.isCurrentAddress) {
                int currentOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                    currentOffset += TimeZone.getDefault().getDSTSavings();
                if (offsetMillis != currentOffset)
                    offsetMillis = currentOffset;
            } else {
                // check timezone change day light Time
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                // TimeZone.getTimeZone returns GMT for an unknown ID, so an unrecognised zone name
                // yields an offset of 0.
                int currentOffset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                    currentOffset += timeZone.getDSTSavings();
                if (offsetMillis != currentOffset) {
                    offsetMillis = currentOffset;
                }
            }

            int weatherIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            // A summary containing "Humid" replaces the condition icon, but the background still
            // comes from the icon code.
            if (currently.getSummary().contains("Humid"))
                weatherIcon = R.drawable.humidity;
            backgroundView.setImageResource(IconResolver.getBackgroundImage(currently.getIcon()));
            precipTypeView.setImageResource(weatherIcon);


            // 24-hour "HH:mm" is the default; in 12-hour mode it is replaced by "hh:mm" plus the
            // AM/PM marker in the separate view.
            dateView.setText(TimeFormatter.formatDate(context, offsetMillis));
            hourView.setText(TimeFormatter.formatTime(offsetMillis, "HH:mm"));
            hourTypeView.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                hourView.setText(TimeFormatter.formatTime(offsetMillis, "hh:mm"));
                hourTypeView.setText(TimeFormatter.formatTime(offsetMillis, "a"));
            }

            summaryView.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            addressView.setText(address.getFormatted_address());

            // Stored temperatures are Fahrenheit; Celsius mode converts each one before rounding,
            // so 50.0 shows as 10.
            if (WeatherUtils.isFahrenheit(context)) {
                temperatureView.setText("" + Math.round(currently.getTemperature()));
                minTemperatureView.setText("" + Math.round(data.getTemperatureMin()));
                maxTemperatureView.setText("" + Math.round(data.getTemperatureMax()));
                temperatureTypeView.setText("F");
            } else {
                temperatureView.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                minTemperatureView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMin())));
                maxTemperatureView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMax())));
                temperatureTypeView.setText("C");
            }

            String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windBearing = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            windView.setText(windSpeed + ", " + windBearing);

            StringBuilder sb = new StringBuilder();
            if (!WeatherUtils.isEmptyPrecipType(context, currently.getPrecipType())) {
                sb.append("(");
                sb.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                sb.append(")");
            }
            // Probability is a fraction: 0.37 becomes 37, giving "(name) 37%" with a precipitation
            // type, or " 37%" without one.
            sb.append(" " + Math.round(currently.getPrecipProbability() * 100));
            sb.append("%");

            // trim drops the leading space left when there is no precipitation type, so " 37%"
            // shows as "37%".
            rainProbabilityView.setText(sb.toString().trim());


        } catch (Exception e) {
            // No stored weather to show: GetDataService fetches it and shows the news dialog.
            GetDataService.enqueueWork(context, new Intent());
            finish();
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        super.finish();
        Log.d("CheckAct", "finish");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + MainActivity.isActive);
        // The card is not shown while the main screen is active.
        if (MainActivity.isActive) {
            finish();
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        context = this;

        // Inflated with no parent because it is attached to the window manager, not used as this
        // activity's content view.
        rootView = inflate.inflate(R.layout.view_weather_news, null);

        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // Not focusable and not touch-modal, so keys and touches outside the card reach whatever
        // lies behind it. Outside touches are still reported as ACTION_OUTSIDE, and the card may
        // appear over the lock screen.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        // Below Android M the overlay permission is granted at install, so it is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        } else {
            canDrawOverlays = true;
        }

        // Without permission the card is not attached, yet bindViews still finds every view in the
        // detached rootView, so the rest of onCreate runs unchanged.
        if (canDrawOverlays)
            windowManager.addView(rootView, params);

        bindViews();

        // Builds white description text, a line break, then the settings label in the link colour.
        // From Android N on the text is parsed with FROM_HTML_MODE_LEGACY, before that with the
        // one-argument fromHtml.
        HtmlBuilder builder = new HtmlBuilder();
        HtmlBuilder.Font descriptionText = builder.font();
        descriptionText.color(Color.WHITE);
        descriptionText.text(context.getString(R.string.lbl_turn_off_feature_description));
        descriptionText.close().append(" ");

        builder.br();
        HtmlBuilder.Font settingsLink = builder.font();
        settingsLink.color(Color.parseColor("#42A8D0"));
        settingsLink.text(context.getString(R.string.lbl_app_settings));
        settingsLink.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            linkAppSettingsView.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            linkAppSettingsView.setText(Html.fromHtml(builder.toString()));
        }
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            turnOffLayout.setVisibility(View.VISIBLE);
        } else {
            turnOffLayout.setVisibility(View.GONE);
        }
        // Each show counts towards the hint's limit, as the news dialog's shows do.
        WeatherNewsSettings.increaseTurnOffDescriptionCount(context);
        // Records this show in WeatherNewsSettings.
        WeatherNewsSettings.saveShowDate(context);

        loadAd();
    }

    /**
     * Left empty so the back key does not close the card; it closes only through its own buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The overlay belongs to the window manager, not to this activity's window, so it must
            // be removed here or it would stay on screen. Failures, such as when it was never
            // added for lack of permission, are caught.
            windowManager.removeView(rootView);
            windowManager.removeViewImmediate(rootView);
            rootView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ignored) {
            }
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the card is refilled from the latest stored data each time.
        updateWeather();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadAd() {
        // The banner is requested only when the feature flag is on and a network is present;
        // otherwise adjustAdHeight is never called and the background keeps its layout height.
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createBannerAdView(context, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed load still resizes the background, to the height without an ad.
                    adjustAdHeight(0);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        showAd(adView);
                    }
                }
            });
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // Starts MainActivity in a fresh task, clearing any task it already has.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void showAd(AdView adView) {
        if (adView != null) {
            AdHelper.addBannerToContainer(adsLayout, adView);
            adjustAdHeight(103);
        }
    }

    /**
     * Sets the background height in dp: 255, or 285 when the turn-off hint is shown, plus
     * adHeight. With the hint and a loaded ad that is 285 + 103 = 388 dp, converted to pixels.
     */
    public void adjustAdHeight(int adHeight) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
        int height = 255;
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            height = 285;
        }
        params.height = UtilsLib.convertDPtoPixel(context, height + adHeight);
        backgroundView.setLayoutParams(params);
    }

    public void bindViews() {
        backgroundView = rootView.findViewById(R.id.iv_background_weather_news);
        addressView = rootView.findViewById(R.id.tv_address_name);
        dateView = rootView.findViewById(R.id.tvDate);
        hourView = rootView.findViewById(R.id.tvHour);
        hourTypeView = rootView.findViewById(R.id.tvHourType);
        temperatureView = rootView.findViewById(R.id.tvTemperature);
        temperatureTypeView = rootView.findViewById(R.id.tvTypeTemperature);
        precipTypeView = rootView.findViewById(R.id.ivPrecipType);
        summaryView = rootView.findViewById(R.id.tvSummary);
        windView = rootView.findViewById(R.id.tvWind);
        rainProbabilityView = rootView.findViewById(R.id.tv_rain_probability);
        maxTemperatureView = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureView = rootView.findViewById(R.id.tvMinTemperature);
        linkAppSettingsView = rootView.findViewById(R.id.tv_link_app_settings);
        adsLayout = rootView.findViewById(R.id.ll_ads_weather_news);
        turnOffLayout = rootView.findViewById(R.id.ll_turn_off_feature);

        gotItButton = rootView.findViewById(R.id.btn_got_it);
        moreDetailsButton = rootView.findViewById(R.id.btn_more_details);

        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only counts; from the second tap on, the app opens and the card
                // closes.
                clickCount++;
                if (clickCount >= 2) {
                    openMainActivity();
                    DailyNewsDIalogActivity.this.finish();
                }
            }
        });

        linkAppSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity is opened with the OPEN_APP_SETTINGS extra only when
                // BaseApplication.isCacheEnabled() is false; in every case the card closes.
                if (!BaseApplication.isCacheEnabled()) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
                DailyNewsDIalogActivity.this.finish();
            }
        });

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyNewsDIalogActivity.this.finish();
            }
        });

        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card finishes first, then MainActivity is started in a fresh task.
                DailyNewsDIalogActivity.this.finish();
                DailyNewsDIalogActivity.this.openMainActivity();
            }
        });
    }

}
