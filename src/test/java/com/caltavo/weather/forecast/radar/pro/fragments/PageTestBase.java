/*
 * Shared setup for the page tests: it saves a list of places in preferences, turns off the
 * current-location page and launches MainActivity from the package's launch intent. It then runs
 * eight seconds of looper time so the pager and its pages get built. The page helpers read
 * fragments out of the pager adapter. waitFor alternates looper time with real sleeps because
 * weather fetches finish on other threads. Paris's weather is read back from the
 * ApplicationModules cache under PARIS_KEY.
 */
package com.caltavo.weather.forecast.radar.pro.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, with Paris saved, and reaches the page the pager built. */
abstract class PageTestBase {
    /**
     * Concatenating the two doubles gives the coordinates joined by a comma; they must match the
     * ones the default launch() saves, or cached() finds nothing.
     */
    static final String PARIS_KEY = 48.8566 + "," + 2.3522;
    final Application app = RuntimeEnvironment.getApplication();

    static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    MainActivity launch() {
        return launch(place("Paris", 48.8566, 2.3522));
    }

    MainActivity launch(Address... places) {
        // Replaces the saved list with exactly the given places; an empty array gives a pager with
        // a single page, as WeatherPageTest checks.
        Preference.saveAddressList(app, new ArrayList<>(Arrays.asList(places)));
        // Auto-detect is turned off, so the saved places are the only pages.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Eight seconds of looper time lets delayed startup work run before a test looks at the
        // pager.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        return activity;
    }

    static WeatherHomeFragment page(MainActivity activity, int position) {
        // The cast assumes the fragment at that position is a weather page.
        return (WeatherHomeFragment) ((WeatherPagerAdapter) activity.getPager().getAdapter()).getFragment(position);
    }

    /** Paris's page (page 1), once it shows its weather. */
    static WeatherHomeFragment page(MainActivity activity) throws InterruptedException {
        // Position 1, because the pager puts one page before the saved places, so the first saved
        // place is the second page.
        WeatherHomeFragment page = page(activity, 1);
        // A non-empty summary is taken as the sign that the weather has been bound to the page.
        waitFor(() -> !text(page, R.id.tvSummary).isEmpty());
        return page;
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms looper time plus 50 ms of real sleep, about 10 seconds of
        // real time; the sleep gives background threads time, and the looper then runs the results
        // they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    WeatherEntity cached() {
        return ApplicationModules.getInstants().getWeatherData(app, PARIS_KEY);
    }

    void goOffline() {
        // With no active network, the app's network check reports offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
