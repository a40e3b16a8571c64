/*
 * Opens the hourly, daily and single-day screens from the Paris page that PageTestBase launches,
 * and compares their list lengths with the weather cached for Paris or for the tapped day. Each
 * tap or back press is followed by shown(), which runs 500 ms of main-looper time and reads
 * whatever fragment sits in the fragment container. Row taps go to views the page's recyclers have
 * laid out, so page() must first wait for the weather. The day screen fetches its hours in the
 * background, so waitFor runs before its rows are counted.
 */
package com.caltavo.weather.forecast.radar.pro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

/** The hourly list, the daily list and one day's hours, opened from a weather page. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest extends PageTestBase {

    private static Fragment shown(MainActivity activity) {
        // Half a second of looper time lets the transaction posted by the click or back press run;
        // a null result means no detail screen is on top.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static int rows(Fragment screen, int list) {
        ListView listView = screen.getView().findViewById(list);
        // Header rows are subtracted so the count matches the data size; a list with no adapter
        // yet counts as 0, which is how the failing offline day is seen.
        return listView.getAdapter() == null ? 0 : listView.getAdapter().getCount() - listView.getHeaderViewsCount();
    }

    private static View item(WeatherHomeFragment page, int list, int position) {
        RecyclerView recycler = page.getView().findViewById(list);
        // Returns null when the row is not laid out, so position must be one the recycler has
        // shown.
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void moreHoursAndAnHourTapOpenTheHourlyListAndBackReturnsToThePage() throws Exception {
        MainActivity activity = launch();
        WeatherHomeFragment page = page(activity);
        page.getView().findViewById(R.id.llMoreHour).performClick();
        Fragment hours = shown(activity);
        assertTrue(hours instanceof CurrentWeatherFragment);
        // The hourly list shows every cached hourly item, and the pager is hidden while a detail
        // screen is on top.
        assertEquals(cached().getHourly().getData().size(), rows(hours, R.id.lv_detail));
        assertEquals(View.GONE, activity.getPager().getVisibility());

        activity.onBackPressed();
        assertEquals(null, shown(activity));
        // Back removes the detail screen and shows the pager again.
        assertEquals(View.VISIBLE, activity.getPager().getVisibility());

        // A tap on the first hour row opens the same hourly list as the more-hours link.
        item(page, R.id.rvHour, 0).performClick();
        assertTrue(shown(activity) instanceof CurrentWeatherFragment);
    }

    @Test
    public void moreDaysOpensTheDailyList() throws Exception {
        MainActivity activity = launch();
        page(activity).getView().findViewById(R.id.llMoreDay).performClick();
        Fragment days = shown(activity);
        assertTrue(days instanceof DailyFragment);
        assertEquals(cached().getDaily().getData().size(), rows(days, R.id.lv_detail));
    }

    @Test
    public void aDayTapShowsThatDaysHoursFetchedThenFromTheCache() throws Exception {
        MainActivity activity = launch();
        WeatherHomeFragment page = page(activity);
        // The day's time is the key of its hourly cache entry, read below with
        // getHourlyWeatherData.
        long day = cached().getDaily().getData().get(0).getTime();
        item(page, R.id.rvDay, 0).performClick();
        Fragment hours = shown(activity);
        assertTrue(hours instanceof HourlyForecastFragment);
        waitFor(() -> rows(hours, R.id.lvHour) > 0);
        // The fetch also stored the day's hours, so the entry exists and has as many hours as the
        // list shows.
        WeatherEntity stored = ApplicationModules.getInstants().getHourlyWeatherData(app, day);
        assertNotNull(stored);
        assertEquals(stored.getHourly().getData().size(), rows(hours, R.id.lvHour));

        // Offline, the same day comes from the cache; a day never fetched gives the toast.
        activity.onBackPressed();
        // With no network, only the day fetched above can be shown.
        goOffline();
        item(page, R.id.rvDay, 0).performClick();
        Fragment again = shown(activity);
        assertEquals(stored.getHourly().getData().size(), rows(again, R.id.lvHour));
        activity.onBackPressed();
        // Day 1 was never opened, so nothing is cached for it: the list stays empty and the
        // no-network toast shows.
        item(page, R.id.rvDay, 1).performClick();
        assertEquals(0, rows(shown(activity), R.id.lvHour));
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDayOfTwentyThreeHours() throws Exception {
        MainActivity activity = launch();
        page(activity);
        // London moves its clocks forward on 29 March 2026.
        long day = LocalDate.of(2026, 3, 29).atStartOfDay(ZoneId.of("Europe/London")).toEpochSecond();
        // Opened directly with a place, a time zone and that zone's local midnight in epoch
        // seconds, because the day's length depends on the zone, not on the pager's page.
        activity.showFragment(HourlyForecastFragment.newInstance("London", "Europe/London", 51.5074, -0.1278, day), true);
        Fragment hours = shown(activity);
        waitFor(() -> rows(hours, R.id.lvHour) > 0);
        // The clocks move forward that day, so the list and the recycler must count the hours from
        // that midnight to the next midnight in the zone, not assume 24.
        assertEquals(23, rows(hours, R.id.lvHour));
        assertEquals(23, ((RecyclerView) hours.getView().findViewById(R.id.rvHour)).getAdapter().getItemCount());
    }
}
