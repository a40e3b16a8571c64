/*
 * Drives the lock-screen feature end to end under Robolectric. setUp grants overlay permission,
 * saves one place and stores a forecast marked "Cached sky" under the preference key the lock
 * screen reads. Each test turns on ServiceLockScreen, broadcasts screen-on, builds LockScreen from
 * the start intent that follows and finds the window it added. Tests then check the drawn weather,
 * refresh, the unlock gestures, the header buttons, the settings dialog and the missing-permission
 * path. The helpers share the lockService and lockScreen fields, so a LockScreen must be built by
 * screenOn, or by the last test, before overlay or assertDismissed runs.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.OSLO;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.forecast;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.key;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.saveAddresses;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the lock service is first started in a test; showLockScreen checks it so that
     * repeated calls, as in the header-button loop, only send screen-on again.
     */
    private ServiceController<ServiceLockScreen> lockService;
    private LockScreen lockScreen;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        saveAddresses(app, OSLO);
        // The summary "Cached sky" marks this cached forecast, so tests can tell freshly fetched
        // weather from it.
        WeatherEntity cached = forecast("Cached sky", 50);
        cached.setAddressFormatted("Oslo, Norway");
        // What the home page hands on for the lock screen.
        PreferenceHelper.saveObjectSPR(cached, "KEY_ADD_DATABASE_WEATHER", app);
    }

    /** The next start of the service among those started, or null. */
    private Intent started(Class<?> service) {
        // Drains the shadow's queue of started-service intents. Intents for other services found
        // before the match are consumed and lost, so a later call sees only starts made after this
        // one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Switched on as the home screen's lock toggle does, then screen-on brings up the overlay. */
    private View showLockScreen() {
        if (lockService == null) {
            // Same steps as the home toggle: set the preference, then queue the service start that
            // startLockService takes back off the queue.
            new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
            app.startService(new Intent(app, ServiceLockScreen.class));
            startLockService();
        }
        return screenOn();
    }

    private void startLockService() {
        // Builds the service from the queued start intent, then runs onCreate and onStartCommand
        // with flags 0 and start id 1. If no start of ServiceLockScreen is queued, the intent
        // passed is null.
        lockService = Robolectric.buildService(ServiceLockScreen.class, started(ServiceLockScreen.class))
                .create().startCommand(0, 1);
    }

    private View screenOn() {
        // Screen-on must lead the running lock service to start LockScreen. Idling runs that work
        // before its start intent is taken from the queue.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        lockScreen = Robolectric.buildService(LockScreen.class, started(LockScreen.class)).create().get();
        // A second idle runs work posted during LockScreen.onCreate, so that the overlay window is
        // in place before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = overlay();
        assertNotNull("overlay window", overlay);
        return overlay;
    }

    private View overlay() {
        // Robolectric's window-manager shadow records the views added through it, which includes
        // the overlay LockScreen adds.
        ShadowWindowManagerImpl windows = Shadow.extract(lockScreen.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        for (View view : views) {
            // The overlay is the window that contains the lock view pager; any other window is
            // ignored.
            if (view.findViewById(R.id.viewpager_lock_screen) != null) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // An id that is missing from root, or that is not a TextView, ends in an exception rather
        // than an assertion failure.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void assertDismissed() {
        // Dismissal means both: the service stopped itself and its overlay window is gone.
        assertTrue(shadowOf(lockScreen).isStoppedBySelf());
        assertNull(overlay());
    }

    private static void drag(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        // One down event, ten evenly spaced moves 10 ms apart, then an up event. For example, 20
        // to 220 gives moves at 40, 60, … 220, and the up comes at t+120, 20 ms after the last
        // move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // Runs any handler work that the gesture posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeLockToggleAndScreenOnShowThePlaceWeatherOnBothPages() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets eight seconds of main-looper time pass so the home page's loading work can run.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // Waits until the home page has overwritten the cached forecast with fetched weather, so
        // the lock screen is checked against real data.
        waitFor("the first page's weather", () -> !"Cached sky".equals(handedOn().getCurrently().getSummary()));
        home.findViewById(R.id.ll_lock_home).performClick();
        assertTrue(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app));
        // The toggle click queued the service start, and this takes it off the queue.
        startLockService();

        View overlay = screenOn();
        WeatherEntity weather = handedOn();
        // The expected values come from the handed-on forecast, which stores Fahrenheit. The lock
        // screen shows it rounded in Celsius.
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()));
        assertEquals("Oslo, Norway", text(overlay, R.id.tv_address_lock));
        // Celsius values from 1 to 9 get a leading zero, while 0, negatives and two-digit values
        // do not. For example, 5 gives "05", -3 gives "-3" and 12 gives "12".
        assertEquals((celsius > 0 && celsius < 10 ? "0" : "") + celsius, text(overlay, R.id.tv_temperature_lock));
        assertEquals("c", text(overlay, R.id.tv_type_temperate_lock));
        assertEquals("Oslo, Norway", text(overlay, R.id.tv_name_lock));
        // Humidity is stored as a fraction: 0.47 is shown as "47 %".
        assertEquals(Math.round(weather.getCurrently().getHumidity() * 100) + " %", text(overlay, R.id.tvHumidityLock));
        // The dew point in °C, as the setting asks.
        assertEquals("" + Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getDewPoint())),
                text(overlay, R.id.tvDewPointLock));
    }

    private WeatherEntity handedOn() {
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, app);
    }

    @Test
    public void refreshBringsNewWeather() {
        View overlay = showLockScreen();
        SwipeRefreshLayout refresh = overlay.findViewById(R.id.swipe_refresh_lock_screen);
        // Showing the overlay starts a refresh. The test waits for the refresh spinner to stop
        // before it reads the results.
        waitFor("refresh", () -> !refresh.isRefreshing());
        // The repository entry for Oslo must now hold fetched weather that kept the formatted
        // address.
        WeatherEntity fresh = ApplicationModules.getInstants().getWeatherData(app, key(OSLO));
        assertNotNull(fresh);
        assertFalse("Cached sky".equals(fresh.getCurrently().getSummary()));
        assertEquals("Oslo, Norway", fresh.getAddressFormatted());
        assertEquals("Oslo, Norway", text(overlay, R.id.tv_address_lock));
        assertFalse("Cached sky".equals(text(overlay, R.id.tv_summary_lock)));
    }

    @Test
    public void swipeUnlocks() {
        View overlay = showLockScreen();
        View swipe = overlay.findViewById(R.id.view_main_lock_screen);
        // Drags from 20 px inside the left edge to 20 px short of the right edge, along the
        // vertical middle.
        drag(swipe, 20, swipe.getWidth() - 20, swipe.getHeight() / 2f);
        // Robolectric draws no frames: each one settles the swipe as the draw pass would.
        for (int i = 0; i < 100 && !shadowOf(lockScreen).isStoppedBySelf(); i++) {
            // Each pass advances one 16 ms frame and then settles the scroll. The loop stops after
            // 100 passes (1.6 s) or as soon as the service stops itself.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            swipe.computeScroll();
        }
        assertDismissed();
    }

    @Test
    public void unlockBarUnlocks() {
        View bar = showLockScreen().findViewById(R.id.iv_unlock);
        // Starts half the bar's height in from its left end and drags to the full width. For
        // example, a bar 60 high and 600 wide is dragged from 30 to 600 at y 30.
        drag(bar, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f);
        assertDismissed();
    }

    @Test
    public void headerButtonsOpenTheAppShareAndRate() {
        int[] buttons = {R.id.iv_camera_lock, R.id.iv_share_details_lock, R.id.iv_rate_details_lock};
        for (int button : buttons) {
            // After the first pass the service is already running, so each pass only sends
            // screen-on again to build a new LockScreen.
            showLockScreen().findViewById(button).performClick();
            assertDismissed();
            assertNotNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void settingsToggleOffStopsTheLockScreen() {
        showLockScreen().findViewById(R.id.iv_setting_lock).performClick();
        // The settings icon opens a dialog whose toggle starts checked, because the preference was
        // set to true.
        ToggleButton lockToggle = ShadowDialog.getLatestDialog().findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        lockToggle.performClick();
        boolean stopped = false;
        // Drains every stopped-service intent and records whether any of them was for
        // ServiceLockScreen.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= ServiceLockScreen.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(stopped);
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app));

        ShadowDialog.getLatestDialog().findViewById(R.id.tvDoneLock).performClick();
        assertDismissed();
        // Once stopped, screen-on no longer brings the overlay back.
        lockService.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(LockScreen.class));
    }

    @Test
    public void withoutOverlayPermissionItAsksForIt() {
        // Overrides the permission granted in setUp.
        ShadowSettings.setCanDrawOverlays(false);
        // Screen-on brings no overlay then...
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        app.startService(new Intent(app, ServiceLockScreen.class));
        startLockService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(LockScreen.class));
        // ...and the lock screen, started anyway, asks for the permission and stops.
        lockScreen = Robolectric.buildService(LockScreen.class).create().get();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The permission request is scoped to this package through a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        assertDismissed();
    }
}
