/*
 * Checks the weather page that MainActivity's pager builds for Paris: the shown values against the
 * cached weather, the offline and refresh paths, the empty pager, the share, rate, website and
 * radar buttons, and each unit setting. The weather comes from a live fetch, so expected texts are
 * computed from cached() with WeatherUtils and string resources rather than fixed. Unit settings
 * are written to preferences in setUnits and then applied either through updateAddress or through
 * WeatherSyncHelper.notifySettingsChanged.
 */
package com.caltavo.weather.forecast.radar.pro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.radar.RadarActivity;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.Currently;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.WeatherSyncHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;

/** The weather page of an address, as the home pager builds it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPageTest extends PageTestBase {

    @Test
    public void showsThePlacesWeatherFetchedThenFromTheCache() throws Exception {
        WeatherHomeFragment page = page(launch());
        WeatherEntity weather = cached();
        assertEquals("Europe/Paris", weather.getTimezone());
        // The cache holds Fahrenheit, and with default settings the page shows it converted to
        // Celsius and rounded.
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()))),
                text(page, R.id.tvTemperature));
        // The hour recycler is expected to hold exactly 25 items, while the day and daily-chart
        // recyclers hold one item per cached day.
        assertEquals(25, ((RecyclerView) page.getView().findViewById(R.id.rvHour)).getAdapter().getItemCount());
        int days = weather.getDaily().getData().size();
        assertEquals(days, ((RecyclerView) page.getView().findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(days, ((RecyclerView) page.getView().findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());

        // Started again offline, the page shows the same weather from the cache without a fetch.
        goOffline();
        // Launched again offline, the page shows the same temperature, and the unchanged updated
        // time shows no fetch rewrote the cache.
        WeatherHomeFragment again = page(launch());
        assertEquals(text(page, R.id.tvTemperature), text(again, R.id.tvTemperature));
        assertEquals(weather.getUpdatedTime(), cached().getUpdatedTime());
    }

    @Test
    public void pullToRefreshFetchesStaleWeatherAgain() throws Exception {
        WeatherHomeFragment page = page(launch());
        WeatherEntity weather = cached();
        // Marked an hour old and saved back, so the refresh has a stale entry it must replace.
        long stale = System.currentTimeMillis() - 3600000L;
        weather.setUpdatedTime(stale);
        ApplicationModules.getInstants().saveWeatherData(app, PARIS_KEY, weather);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_refresh_layout);

        page.onRefresh();
        assertTrue(swipe.isRefreshing());
        // Done only when the cache holds a newer time and the spinner has stopped, so the refresh
        // both fetched and finished.
        waitFor(() -> cached().getUpdatedTime() > stale && !swipe.isRefreshing());
    }

    @Test
    public void offlineWithNoCacheShowsTheToast() throws Exception {
        // Offline before the first launch, so nothing is cached: page 1 is read without waiting
        // for weather, and its summary stays empty while the toast reports no network.
        goOffline();
        WeatherHomeFragment page = page(launch(), 1);
        waitFor(() -> app.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(page, R.id.tvSummary));
    }

    @Test
    public void theOnlyPageOfAPagerWithNoSavedPlaceShowsTheAds() {
        // An empty place list leaves a single page, which shows the ads block instead of the
        // weather block.
        MainActivity activity = launch(new Address[0]);
        assertEquals(1, activity.getPager().getAdapter().getCount());
        View page = page(activity, 0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_home_weather).getVisibility());
    }

    @Test
    public void shareRateAndWebsiteButtonsStartTheirIntents() throws Exception {
        MainActivity activity = launch();
        WeatherHomeFragment page = page(activity);
        page.getView().findViewById(R.id.iv_share_home).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser wrapping an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        page.getView().findViewById(R.id.iv_rate_home).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate link ends with the package name as its id parameter.
        assertTrue(rate.getDataString().endsWith("id=" + app.getPackageName()));

        page.getView().findViewById(R.id.ll_website).performClick();
        // The website row opens a fixed address.
        assertEquals("http://weather-apps.example/weather-forecast-apps-live-weather-2020/en",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void radarPreviewLoadsItsUrlAndItsTapOpensTheRadarScreen() throws Exception {
        MainActivity activity = launch();
        WeatherHomeFragment page = page(activity);
        ViewGroup radar = page.getView().findViewById(R.id.web_radar_address);
        // The process's first preview only notes the place; showing the page again loads it.
        if (radar.getChildCount() == 0) {
            // Marking the page visible starts the load that adds the preview web view as the
            // container's first child.
            page.setUserVisibleHint(true);
        }
        String url = shadowOf((WebView) radar.getChildAt(0)).getLastLoadedUrl();
        // The URL carries the page's coordinates; the overlay value is left open because it
        // depends on the stored radar type.
        assertTrue(url, url.startsWith("http://radar.weather-maps.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay="));

        page.getView().findViewById(R.id.btn_radar_address).performClick();
        // Only the started component is checked here; RadarScreenTest covers what the radar screen
        // does with the intent.
        Intent radarIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radarIntent.getComponent().getClassName());
    }

    @Test
    public void showsEachTemperatureTimeWindPressureAndPrecipitationUnit() throws Exception {
        WeatherHomeFragment page = page(launch());
        WeatherEntity weather = cached();
        Currently now = weather.getCurrently();
        // Pressure comes from the first daily item, not from the current conditions.
        double pressure = weather.getDaily().getData().get(0).getPressure();
        // Wind texts by unit index: 0 is km/h converted from the cached mph, 1 is the cached mph,
        // 2 is m/s converted.
        String[] wind = {Math.round(WeatherUtils.mphToKmh(now.getWindSpeed())) + " " + app.getString(R.string.distance_km),
                Math.round(now.getWindSpeed()) + " " + app.getString(R.string.MPH),
                Math.round(WeatherUtils.mphToMps(now.getWindSpeed())) + " " + app.getString(R.string.distance_mpers)};
        // Pressure texts by unit index 0 to 3: mmHg, hPa, atm and mbar, each from the matching
        // WeatherUtils conversion of the same value.
        String[] pressures = {WeatherUtils.hpaToMmHg(pressure) + " " + app.getString(R.string.mmhg_str),
                WeatherUtils.toHpa(pressure) + " " + app.getString(R.string.hpa_str),
                WeatherUtils.hpaToAtm(pressure) + " " + app.getString(R.string.atm_str),
                WeatherUtils.hpaToMbar(pressure) + " " + app.getString(R.string.mbar_str)};
        // Precipitation for unit 0 is millimetres with up to six decimals; for unit 1 it is inches
        // with four decimals and no space before the unit string.
        String[] precipitation = {new DecimalFormat("#.######").format(WeatherUtils.inchToMm(now.getPrecipIntensity()))
                + " " + app.getString(R.string.mm_str), String.format("%.4f", now.getPrecipIntensity()) + app.getString(R.string.inch_str)};
        // Four rounds cover every pressure unit while the others cycle. For example, unit 3 sets
        // Fahrenheit, 12-hour time, wind 3 % 3 = 0 (km/h), pressure 3 (mbar) and precipitation 3 %
        // 2 = 1 (inches).
        for (int unit = 0; unit < 4; unit++) {
            boolean odd = unit % 2 == 1;
            setUnits(odd, odd, unit % 3, unit, unit % 2);
            // What the pager does when it refreshes the page.
            page.updateAddress(place("Paris", 48.8566, 2.3522), true);
            // Pressure differs in every round, so waiting for its expected text shows this round's
            // settings are on screen before the other fields are checked.
            String expected = pressures[unit];
            waitFor(() -> expected.equals(text(page, R.id.tvPressure)));
            // With Fahrenheit on, the temperature is the cached value rounded; otherwise it is
            // converted to Celsius first.
            assertEquals(odd ? "" + Math.round(now.getTemperature())
                    : "" + Math.round(WeatherUtils.fahrenheitToCelsius(now.getTemperature())), text(page, R.id.tvTemperature));
            assertEquals("\u00b0" + (odd ? "F" : "C"), text(page, R.id.current_temp_unit_symbol));
            // Sunrise has two-digit hours and minutes, with an AM or PM suffix in 12-hour mode.
            assertTrue(text(page, R.id.tvSunrise), text(page, R.id.tvSunrise).matches(odd ? "\\d\\d:\\d\\d [AaPp][Mm]" : "\\d\\d:\\d\\d"));
            assertEquals(wind[unit % 3], text(page, R.id.tvWindSpeed));
            assertEquals(precipitation[unit % 2], text(page, R.id.tvPrecipitation));
        }

        // A unit changed on the settings screen reaches the open page through its refresh hooks.
        setUnits(false, false, 1, 3, 0);
        // Celsius, 24-hour time, mph, mbar and millimetres; no updateAddress follows, so only the
        // settings path can update the page.
        WeatherSyncHelper.notifySettingsChanged();
        // Checked without waitFor, so the page must be updated by the time the call returns.
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        assertTrue(text(page, R.id.tvSunrise).matches("\\d\\d:\\d\\d"));
        assertEquals(wind[1], text(page, R.id.tvWindSpeed));
        assertEquals(precipitation[0], text(page, R.id.tvPrecipitation));
    }

    private void setUnits(boolean fahrenheit, boolean twelveHours, int wind, int pressure, int precipitation) {
        // Booleans are saved as strings and units as ints; the parameters go in the order
        // temperature, time, wind, pressure, precipitation.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(twelveHours), app);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", wind, app);
        PreferenceHelper.saveIntSPR("key_pressure_unit", pressure, app);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", precipitation, app);
    }
}
