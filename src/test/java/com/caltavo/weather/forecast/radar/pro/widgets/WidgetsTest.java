/*
 * Tests the app's four home-screen widget providers under Robolectric. Tests store places and
 * cached forecasts through the fixtures, bind widget ids on the shadow AppWidgetManager and send
 * APPWIDGET_UPDATE to a named provider. They then poll the views the shadow keeps for each id
 * until the expected text appears. Refresh work that the widgets queue is run by hand:
 * runRefreshJob creates the JobIntentService and calls its protected onHandleWork once per address
 * id. Widget state lives in the static WidgetStateStore, which setUp resets so that no state
 * carries over between tests.
 */
package com.caltavo.weather.forecast.radar.pro.widgets;

import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.BERGEN;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.OSLO;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.address;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.cacheWeather;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.forecast;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.key;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.saveAddresses;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.service.WidgetService;
import com.caltavo.weather.forecast.radar.pro.service.WidgetTransService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Tests derive widget ids from positions in this array, such as 10 + i. The order therefore
     * fixes which provider owns which id.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AppWidgetProvider>[] PROVIDERS = new Class[]{WidgetProvider.class,
            WidgetProviderTrans.class, KWidgetProvider.class, NewWidgetProviderTrans.class};

    @Before
    public void setUp() {
        // This state is static and lives as long as the JVM, so without a reset, refreshing flags
        // and saved widget addresses would carry into the next test.
        WidgetStateStore.resetWidgetState(app);
        WidgetStateStore.refreshingAddressIds.clear();
        // Android hands a broadcast naming a provider to that provider only; Robolectric also hands
        // it to every receiver whose filter takes the action. Emptied filters leave the named one.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Receivers that are not widget providers keep their filters, so implicit broadcasts
            // such as ACTION_TIME_TICK still reach them.
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                receiver.intentFilter = new IntentFilter();
            }
        }
    }

    /** Adds a widget of the provider and sends APPWIDGET_UPDATE for it, as the launcher does. */
    private void addWidget(Class<? extends AppWidgetProvider> provider, int id) {
        ComponentName component = new ComponentName(app, provider);
        // The id must be bound to the provider before the update, or the manager has no widget to
        // draw for it.
        shadowOf(manager).bindAppWidgetId(id, component);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        waitFor("widget " + id, () -> widget(id) != null);
    }

    /** The widget's views as last drawn. */
    private View widget(int id) {
        // Gives the views last applied for the id, or null before the first update.
        return shadowOf(manager).getViewFor(id);
    }

    private String text(int id, int viewId) {
        TextView view = widget(id).findViewById(viewId);
        // Null when the current layout lacks the view, as the empty layout does for weather
        // fields.
        return view == null ? null : view.getText().toString();
    }

    private void waitForText(int id, int viewId, String expected) {
        try {
            // waitFor fails with an AssertionError on timeout. The catch swaps it for an
            // assertEquals that reports the widget id along with the expected and actual text.
            waitFor(expected, () -> expected.equals(text(id, viewId)));
        } catch (AssertionError e) {
            assertEquals("widget " + id, expected, text(id, viewId));
        }
    }

    /** The refresh jobs the widgets queued, run one after another by one service as JobScheduler runs them. */
    private void runRefreshJob(Class<? extends JobIntentService> type, String... addressIds) throws Exception {
        // One service instance handles every id in turn, as queued work would be handled.
        JobIntentService service = Robolectric.buildService(type).create().get();
        // onHandleWork is protected and declared on JobIntentService. The reflective call still
        // dispatches to the subclass override.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        for (String addressId : addressIds) {
            work.invoke(service, new Intent(app, type).putExtra("WIDGET_REFRESH", "WIDGET_REFRESH")
                    .putExtra("ADDRESS_ENTITY_ID", addressId));
        }
    }

    private void click(int id, int viewId) {
        // The views are the applied RemoteViews, so a click fires whatever click intent the
        // provider set on that view.
        widget(id).findViewById(viewId).performClick();
    }

    @Test
    public void eachProviderDrawsThePlaceTimeAndWeather() {
        saveAddresses(app, OSLO);
        cacheWeather(app, OSLO, forecast("Light rain", 50), 0);
        for (int i = 0; i < PROVIDERS.length; i++) {
            addWidget(PROVIDERS[i], 10 + i);
            // The fixture forecast of 50 °F is shown by default in Celsius: 50 °F becomes "10".
            waitForText(10 + i, R.id.tv_temperature_widget, "10");
            assertEquals(PROVIDERS[i].getSimpleName(), "Oslo, Norway", text(10 + i, R.id.tv_address_widget));
            assertEquals("Light rain", text(10 + i, R.id.tv_summary_widget));
            assertTrue(text(10 + i, R.id.tv_day_widget).length() > 3);
            // KWidgetProvider's layout is not checked for the hh:mm clock text.
            if (PROVIDERS[i] != KWidgetProvider.class) {
                assertTrue(text(10 + i, R.id.tv_date_time).matches("\\d\\d:\\d\\d"));
            }
        }
    }

    @Test
    public void kWidgetShowsHumidityPercentAndUvIndex() {
        saveAddresses(app, OSLO);
        cacheWeather(app, OSLO, forecast("Light rain", 50), 0);
        addWidget(KWidgetProvider.class, 20);
        waitForText(20, R.id.hudimity, "47%");
        assertEquals("3", text(20, R.id.uv_index));
        // The same 50 °F forecast, shown with its unit: "10°C".
        assertEquals("10°C", text(20, R.id.temp_1));
    }

    @Test
    public void eachProviderShowsItsEmptyLayoutWithoutAddress() {
        // With current location off and no saved places, every provider falls back to its empty
        // layout. That layout still shows the time.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        for (int i = 0; i < PROVIDERS.length; i++) {
            addWidget(PROVIDERS[i], 30 + i);
            assertNotNull(PROVIDERS[i].getSimpleName(), widget(30 + i).findViewById(R.id.ll_widget_empty));
            assertTrue(text(30 + i, R.id.tv_time_widget_empty).matches("\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void refreshFetchesThroughTheProxyAndRedraws() throws Exception {
        saveAddresses(app, OSLO);
        // The last argument is two hours in milliseconds (2 × 60 × 60 × 1000 = 7,200,000).
        cacheWeather(app, OSLO, forecast("Old sky", 50), 2 * 60 * 60 * 1000L);
        addWidget(WidgetProvider.class, 40);
        waitForText(40, R.id.tv_summary_widget, "Old sky");

        click(40, R.id.iv_refresh_widget);
        // The click must first swap in the spinner before the job runs.
        waitFor("spinner", () -> widget(40).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE);

        runRefreshJob(WidgetService.class, key(OSLO));
        waitFor("fresh weather", () -> widget(40).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE);
        WeatherEntity fresh = ApplicationModules.getInstants().getWeatherData(app, key(OSLO));
        // An update time within the last minute shows the weather was fetched, not reused from the
        // cache.
        assertTrue(System.currentTimeMillis() - fresh.getUpdatedTime() < 60000);
        assertEquals(fresh.getCurrently().getSummary(), text(40, R.id.tv_summary_widget));
        assertEquals(View.VISIBLE, widget(40).findViewById(R.id.iv_refresh_widget).getVisibility());
    }

    @Test
    public void aCurrentLocationNotFoundYetIsLookedUpAndDrawn() throws Exception {
        // A first run: auto-detect is on and nothing is stored.
        addWidget(WidgetProvider.class, 48);
        // An empty address id stands for the current location, which is looked up and then stored.
        runRefreshJob(WidgetService.class, "");
        waitForText(48, R.id.tv_address_widget, "London,United Kingdom");
        assertEquals("London,United Kingdom", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    @Test
    public void failedRefreshStopsTheSpinner() throws Exception {
        Address nowhere = address("Nowhere", 95.5, 10.5);
        saveAddresses(app, nowhere);
        addWidget(WidgetProvider.class, 45);
        // The fetch for this place yields nothing, so the widget shows "--" before and after the
        // refresh.
        waitForText(45, R.id.tv_summary_widget, "--");

        click(45, R.id.iv_refresh_widget);
        waitFor("spinner", () -> widget(45).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE);
        runRefreshJob(WidgetService.class, key(nowhere));
        waitFor("spinner gone", () -> widget(45).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE);
        assertEquals("--", text(45, R.id.tv_summary_widget));
    }

    @Test
    public void oneUpdateRedrawsEveryWidgetOfAProvider() {
        saveAddresses(app, OSLO);
        cacheWeather(app, OSLO, forecast("Light rain", 50), 0);
        for (int id = 80; id < 88; id++) {
            // Ids 80 to 87 map through (id - 80) / 2 to indexes 0,0,1,1,2,2,3,3, giving two
            // widgets for each provider.
            addWidget(PROVIDERS[(id - 80) / 2], id);
        }
        // The minute tick redraws all widgets of a provider in one update.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        for (int id = 80; id < 88; id++) {
            waitForText(id, R.id.tv_temperature_widget, "50");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshesOfTwoPlacesStopEverySpinner() throws Exception {
        saveAddresses(app, OSLO, BERGEN);
        cacheWeather(app, OSLO, forecast("Light rain", 50), 0);
        cacheWeather(app, BERGEN, forecast("Heavy rain", 41), 0);
        Class<?>[][] pairs = {{WidgetProvider.class, WidgetService.class}, {WidgetProviderTrans.class, WidgetTransService.class}};
        for (int i = 0; i < pairs.length; i++) {
            // Two widgets of Oslo and one of Bergen, all refreshed before the service runs.
            int first = 90 + 3 * i;
            // Widget first + 2 is assigned to Bergen before it is added, so only the first two
            // widgets show Oslo.
            WidgetStateStore.saveWidgetAddress(app, first + 2, key(BERGEN), 1);
            for (int id = first; id < first + 3; id++) {
                addWidget((Class<? extends AppWidgetProvider>) pairs[i][0], id);
                click(id, R.id.iv_refresh_widget);
            }
            // One job run covers both places, after which all three spinners of this provider must
            // have stopped.
            runRefreshJob((Class<? extends JobIntentService>) pairs[i][1], key(OSLO), key(BERGEN));
            waitFor("refreshes done", () -> !WidgetStateStore.isWidgetRefreshing(first)
                    && !WidgetStateStore.isWidgetRefreshing(first + 1) && !WidgetStateStore.isWidgetRefreshing(first + 2));
        }
    }

    @Test
    public void nextAndPreviousChangeTheAddress() {
        saveAddresses(app, OSLO, BERGEN);
        cacheWeather(app, OSLO, forecast("Light rain", 50), 0);
        cacheWeather(app, BERGEN, forecast("Heavy rain", 41), 0);
        addWidget(WidgetProviderTrans.class, 50);
        waitForText(50, R.id.tv_address_widget, "Oslo, Norway");

        click(50, R.id.iv_next_widget);
        waitForText(50, R.id.tv_address_widget, "Bergen, Norway");
        // Bergen's 41 °F forecast is shown as 5 °C.
        assertEquals("5", text(50, R.id.tv_temperature_widget));
        // Next wraps from the last place back to the first, and previous from the first place goes
        // to the last.
        click(50, R.id.iv_next_widget);
        waitForText(50, R.id.tv_address_widget, "Oslo, Norway");
        click(50, R.id.iv_previous_widget);
        waitForText(50, R.id.tv_address_widget, "Bergen, Norway");
    }

    @Test
    public void clockReceiverRedrawsOnTheMinute() {
        saveAddresses(app, OSLO);
        cacheWeather(app, OSLO, forecast("Light rain", 50), 0);
        addWidget(NewWidgetProviderTrans.class, 60);
        waitForText(60, R.id.tv_address_widget, "Oslo, Norway");
        assertTrue(text(60, R.id.tv_date_time).matches("\\d\\d:\\d\\d"));

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // After the setting changes, the next minute tick redraws the clock in 12-hour form, for
        // example "07:05 PM".
        waitFor("12-hour time", () -> text(60, R.id.tv_date_time).matches("\\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void tapOpensTheSettingsScreen() {
        saveAddresses(app, OSLO);
        cacheWeather(app, OSLO, forecast("Light rain", 50), 0);
        addWidget(WidgetProvider.class, 70);
        waitForText(70, R.id.tv_address_widget, "Oslo, Norway");

        click(70, R.id.ll_widget);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // The settings screen receives the widget's place name as an extra.
        assertEquals("Oslo, Norway", started.getStringExtra("KEY_LOCATION_WIDGET"));
    }
}
