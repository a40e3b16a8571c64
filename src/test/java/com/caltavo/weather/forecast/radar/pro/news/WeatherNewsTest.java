/*
 * Follows the daily weather-news feature under Robolectric. Toggling it in SettingActivity
 * schedules a repeating daily alarm aimed at ScreenStateReceiver, and delivering that broadcast
 * starts DailyNewsDIalogActivity, which adds an overlay view with the saved place's weather and
 * its actions. When no weather is stored, the overlay closes and the GetDataService job fetches
 * data and shows a system overlay dialog instead; runNewsJob runs that job directly. The test
 * registers itself on the default EventBus between setUp and tearDown to record posted Event
 * values. setUp also resets JobIntentService's static enqueuers and grants the overlay permission
 * before each test.
 */
package com.caltavo.weather.forecast.radar.pro.news;

import static com.caltavo.weather.forecast.radar.pro.SettingsNewsFixtures.OSLO;
import static com.caltavo.weather.forecast.radar.pro.SettingsNewsFixtures.saveOslo;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.models.Event;
import com.caltavo.weather.forecast.radar.pro.network.BaseApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent; a test clears it before the step whose posts it counts.
     */
    private final List<Event> events = new ArrayList<>();

    /**
     * EventBus calls this for each Event posted while the test is registered.
     */
    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps the scheduler of each service in a static map; this test's
        // application brings its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The permission is granted by default; noOverlayPermissionTurnsTheFeatureOff withdraws it
        // after scheduling.
        ShadowSettings.setCanDrawOverlays(true);
        // A process started by the alarm: the main screen is not in front.
        BaseApplication.disableCache();
        MainActivity.isActive = false;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent is not cancelled and targets
     * ScreenStateReceiver, or null, which the tests read as "no news alarm".
     */
    private ScheduledAlarm newsAlarm() {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (!shadowOf(alarm.operation).isCanceled() && ScreenStateReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The weather-news toggle of the settings screen, switched off and on again: the daily alarm. */
    private Intent scheduleFromSettings() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tg_weather_news).performClick();
        // The first click leaves the feature off, so the second click turns it on and schedules a
        // new alarm.
        assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
        settings.findViewById(R.id.tg_weather_news).performClick();
        ScheduledAlarm alarm = newsAlarm();
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The alarm's broadcast as delivered, then the overlay activity it starts. */
    private DailyNewsDIalogActivity openOverlay(Intent alarm) {
        app.sendBroadcast(alarm);
        // waitFor polls until the activity start is recorded, since it may come after
        // sendBroadcast returns.
        waitFor("overlay started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DailyNewsDIalogActivity.class.getName(), started.getComponent().getClassName());
        // The overlay is built from the intent that was actually started, so it sees that intent's
        // extras.
        return Robolectric.buildActivity(DailyNewsDIalogActivity.class, started).setup().get();
    }

    @Test
    public void alarmOpensTheOverlayWithThePlacesWeatherAndItsActions() {
        // Weather saved with age 0, that is just now, so the overlay can show it without a fetch.
        saveOslo(app, 0);
        Intent alarm = scheduleFromSettings();
        assertEquals("seAlarmClock", alarm.getStringExtra("seAlarmClock"));

        DailyNewsDIalogActivity overlay = openOverlay(alarm);
        WindowManager windowManager = (WindowManager) overlay.getSystemService(Context.WINDOW_SERVICE);
        // The overlay's root view is added to the window manager itself.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(overlay.rootView));
        assertEquals(OSLO, text(overlay.rootView, R.id.tv_address_name));
        // Expected values for the saved weather fixture, with the temperature in Celsius.
        assertEquals("10", text(overlay.rootView, R.id.tvTemperature));
        assertEquals("C", text(overlay.rootView, R.id.tvTypeTemperature));
        assertEquals("Light rain", text(overlay.rootView, R.id.tvSummary));
        assertEquals("16 km/h, E", text(overlay.rootView, R.id.tvWind));
        assertEquals("(Rain) 40%", text(overlay.rootView, R.id.tv_rain_probability));
        overlay.rootView.findViewById(R.id.btn_got_it).performClick();
        assertTrue(overlay.isFinishing());

        // Each action is checked on a new overlay, because each one finishes the activity.
        overlay = openOverlay(alarm);
        overlay.rootView.findViewById(R.id.btn_more_details).performClick();
        assertTrue(overlay.isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must be exactly these two, so MainActivity starts in a new task that replaces
        // the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());

        overlay = openOverlay(alarm);
        overlay.rootView.findViewById(R.id.tv_link_app_settings).performClick();
        assertTrue(overlay.isFinishing());
        main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The settings link opens MainActivity with the OPEN_APP_SETTINGS extra rather than
        // SettingActivity.
        assertTrue(main.hasExtra("OPEN_APP_SETTINGS"));
    }

    @Test
    public void settingOffCancelsTheAlarmAndPostsItsEvent() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tg_weather_news).performClick();
        // Off, then on, gives a known state with an alarm in place.
        settings.findViewById(R.id.tg_weather_news).performClick();
        assertNotNull(newsAlarm());
        // Posts from the first two clicks are dropped, so only the switch-off is counted.
        events.clear();
        settings.findViewById(R.id.tg_weather_news).performClick();
        assertNull(newsAlarm());
        assertEquals(1, events.size());
        assertEquals(Event.WEATHER_NEWS_STATUS_CHANGED, events.get(0));
    }

    @Test
    public void noOverlayPermissionTurnsTheFeatureOff() {
        saveOslo(app, 0);
        Intent alarm = scheduleFromSettings();
        // Withdrawn only after scheduling, so the alarm exists when the broadcast arrives.
        ShadowSettings.setCanDrawOverlays(false);
        app.sendBroadcast(alarm);
        waitFor("feature off", () -> !WeatherNewsSettings.isWeatherNewsEnabled(app));
        assertNull(newsAlarm());
        // Without the permission, the receiver turns the feature off, cancels the alarm and starts
        // no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Runs the queued GetDataService job as JobScheduler would. */
    private void runNewsJob() {
        // The service's job must be pending; it is cancelled in the scheduler and its work is run
        // by hand on a created service.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1103));
        jobs.cancel(1103);
        Robolectric.buildService(GetDataService.class).create().get().onHandleWork(new Intent());
    }

    @Test
    public void newsJobRefreshesStaleDataAndShowsTheDialogWithItsActions() {
        // Age -1: no weather is stored for the place.
        saveOslo(app, -1);
        // No stored weather: the overlay closes and queues the news job.
        DailyNewsDIalogActivity overlay = openOverlay(scheduleFromSettings());
        assertTrue(overlay.isFinishing());
        runNewsJob();
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // An update time within the last 60 000 ms shows that the data was fetched by this job.
        assertTrue(ApplicationModules.getInstants().getWeatherData(app, "59.91,10.75").getUpdatedTime() > System.currentTimeMillis() - 60000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog uses an application-overlay window, so it can show without an activity of the
        // app in front.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals(OSLO, text(dialog.getWindow().getDecorView(), R.id.tv_address_name));
        dialog.findViewById(R.id.btn_more_details).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Stale data (an hour old) is fetched again; got it closes the dialog.
        saveOslo(app, 60 * 60 * 1000L);
        // Queued by hand, because the data exists and no overlay queues the job here; runNewsJob
        // checks that it is pending.
        GetDataService.enqueueWork(app, new Intent());
        runNewsJob();
        waitFor("fresh data", () -> ApplicationModules.getInstants().getWeatherData(app, "59.91,10.75").getUpdatedTime() > System.currentTimeMillis() - 60000);
        // Compared with the earlier dialog object, so that only a newly shown dialog ends the
        // wait.
        waitFor("second dialog", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_got_it).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void turnOffHintShowsForTheFirstTenShows() {
        saveOslo(app, 0);
        // Nine shows are counted already; the overlay below is the tenth, which still shows the
        // hint and then uses up the allowance.
        for (int i = 0; i < 9; i++) {
            WeatherNewsSettings.increaseTurnOffDescriptionCount(app);
        }
        DailyNewsDIalogActivity overlay = openOverlay(scheduleFromSettings());
        assertEquals(View.VISIBLE, overlay.rootView.findViewById(R.id.ll_turn_off_feature).getVisibility());
        assertFalse(WeatherNewsSettings.shouldShowTurnOffDescription(app));
        GetDataService.enqueueWork(app, new Intent());
        runNewsJob();
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The next show, the job's dialog, hides the hint.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ll_turn_off_feature).getVisibility());
    }
}
