/*
 * Checks that each setting reaches its stores and readers: preferences, the home-screen widget,
 * the ongoing notification, the open weather page and the daily notification alarms. Helpers read
 * state through Robolectric shadows. runNotificationService drains the recorded service starts and
 * runs each NotificationService one synchronously, ongoingText inflates the ongoing notification's
 * RemoteViews, and alarms lists the live alarms aimed at one service. Tests poll with waitFor
 * wherever work finishes off the main thread, and the daily test shifts the default time zone,
 * which restoreZone puts back after every test.
 */
package com.caltavo.weather.forecast.radar.pro.activities;

import static com.caltavo.weather.forecast.radar.pro.SettingsNewsFixtures.OSLO;
import static com.caltavo.weather.forecast.radar.pro.SettingsNewsFixtures.saveOslo;
import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.service.AlarmService;
import com.caltavo.weather.forecast.radar.pro.service.NotificationService;
import com.caltavo.weather.forecast.radar.pro.widgets.WidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance for each test, so zone holds the default that the test started
     * with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, the daily test's fake zone would leak into the time handling of later
        // tests.
        TimeZone.setDefault(zone);
    }

    /** Runs the NotificationService starts the app asked for, as Android would. */
    private void runNotificationService() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains the queue;
        // starts of any other service are discarded.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(NotificationService.class.getName())) {
                // Runs onHandleIntent on the test thread, where a real start would run it on the
                // IntentService worker.
                Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
            }
        }
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String ongoingText(int viewId) {
        // 1122 is the id under which these tests expect the ongoing notification; the method
        // returns null while nothing is posted under it.
        Notification notification = notification(1122);
        // The content view is a RemoteViews, so it is inflated against the app before the shown
        // text can be read.
        return notification == null ? null
                : ((TextView) notification.contentView.apply(app, null).findViewById(viewId)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<ScheduledAlarm> alarms(Class<?> target) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Canceled PendingIntents are left out, so a feature that was turned off shows as no
            // alarms even if the shadow still lists them.
            if (!shadowOf(alarm.operation).isCanceled() && intent.getComponent().getClassName().equals(target.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /**
     * The forecast is stored in °F at 50, so °C shows (50 − 32) × 5 ÷ 9 = 10 until the Fahrenheit
     * toggle; each toggle is followed by running NotificationService and by polling, since the
     * widget and the notification update asynchronously.
     */
    @Test
    public void eachSettingIsStoredAsItsReadersExpectAndReachesWidgetAndNotification() {
        saveOslo(app, 0);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.view_widget);
        waitFor("widget in °C", () -> "10".equals(text(shadowOf(widgets).getViewFor(widget), R.id.tv_temperature_widget)));
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        settings.findViewById(R.id.tg_notification_ongoing).performClick();
        runNotificationService();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        waitFor("ongoing notification", () -> "10°C (Light rain)".equals(ongoingText(R.id.tv_temperature_second)));
        assertEquals(OSLO, ongoingText(R.id.tv_address_second));
        // The small icon follows the unit: the °C variant now, the °F one after the toggle.
        assertEquals(R.drawable.ic_temp_c_plus, notification(1122).getSmallIcon().getResId());

        settings.findViewById(R.id.tg_fahrenheit).performClick();
        runNotificationService();
        // These flags are stored as the strings "true"/"false" and read with getStringKey, unlike
        // the ongoing switch's boolean.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        waitFor("°F on the widget", () -> "50".equals(text(shadowOf(widgets).getViewFor(widget), R.id.tv_temperature_widget)));
        waitFor("°F in the notification", () -> "50°F (Light rain)".equals(ongoingText(R.id.tv_temperature_second)));
        assertEquals(R.drawable.ic_temp_f_plus, notification(1122).getSmallIcon().getResId());

        settings.findViewById(R.id.tg_time_12h).performClick();
        runNotificationService();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // Two-digit hour, minutes and an AM/PM suffix, e.g. "07:38 PM".
        waitFor("12 h on the widget", () -> text(shadowOf(widgets).getViewFor(widget), R.id.tv_date_time).matches("\\d\\d:\\d\\d [AP]M"));
        waitFor("12 h in the notification", () -> ongoingText(R.id.tv_time_system).matches("\\d\\d:\\d\\d [AP]M"));

        settings.findViewById(R.id.rb_wind_ms).performClick();
        settings.findViewById(R.id.rb_pressure_mbar).performClick();
        settings.findViewById(R.id.rb_precip_inch).performClick();
        // Unit choices are stored as ints under lowercase keys; only the stored numbers are
        // checked here, not how they are displayed.
        assertEquals(2, PreferenceHelper.getIntSPR("key_wind_speed_unit", app));
        assertEquals(3, PreferenceHelper.getIntSPR("key_pressure_unit", app));
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", app));
    }

    private static String pageText(MainActivity main, int id) {
        // The adapter's fragment for the current item; it is null before the page or its view
        // exists, so waitFor keeps polling instead of failing.
        Fragment page = ((WeatherPagerAdapter) main.getPager().getAdapter()).getFragment(main.getPager().getCurrentItem());
        return page == null || page.getView() == null ? null : text(page.getView(), id);
    }

    /**
     * Each unit change is asserted straight after its click, with no wait, so it must reach the
     * already open page during the click.
     */
    @Test
    public void changedUnitsShowOnTheOpenWeatherPage() {
        saveOslo(app, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // Only the first render is awaited; 50 °F shows as 10 °C.
        waitFor("page in °C", () -> "10".equals(pageText(main, R.id.tvTemperature)));
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tg_fahrenheit).performClick();
        assertEquals("50", pageText(main, R.id.tvTemperature));
        settings.findViewById(R.id.tg_time_12h).performClick();
        assertTrue(pageText(main, R.id.tvSunrise).matches("\\d\\d:\\d\\d [AP]M"));
        settings.findViewById(R.id.rb_wind_mph).performClick();
        // The forecast's windSpeed of 10 is shown unchanged once mph is chosen.
        assertEquals("10 " + main.getString(R.string.MPH), pageText(main, R.id.tvWindSpeed));
        settings.findViewById(R.id.rb_precip_inch).performClick();
        assertTrue(pageText(main, R.id.tvPrecipitation).endsWith(main.getString(R.string.inch_str)));
    }

    @Test
    public void leavingTheScreenAWidgetOpenedGoesOnToThatAddress() {
        // A settings screen opened with KEY_LOCATION_WIDGET must, on back, finish and start
        // MainActivity carrying that address and KEY_HAS_WIDGET set to true.
        Intent fromWidget = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", OSLO);
        Activity settings = Robolectric.buildActivity(SettingActivity.class, fromWidget).setup().get();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(OSLO, main.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(main.getBooleanExtra("KEY_HAS_WIDGET", false));
    }

    @Test
    public void ongoingNotificationFetchesMissingWeatherAndOffRemovesIt() {
        // A negative age saves Oslo without cached weather, so the notification can only appear
        // once the weather has been fetched.
        saveOslo(app, -1);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tg_notification_ongoing).performClick();
        runNotificationService();
        waitFor("ongoing notification", () -> notification(1122) != null);
        // FLAG_NO_CLEAR marks a notification that the user cannot clear.
        assertTrue((notification(1122).flags & Notification.FLAG_NO_CLEAR) != 0);
        // Back on the home screen, the notification is renewed every 30 minutes.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().start();
        // 30 × 60 × 1000 = 1,800,000 ms; get(0) fails if no repeating alarm was scheduled.
        assertEquals(30 * 60 * 1000L, alarms(NotificationService.class).get(0).interval);

        // Toggling off must both remove the posted notification and cancel its alarm.
        settings.findViewById(R.id.tg_notification_ongoing).performClick();
        runNotificationService();
        waitFor("notification removed", () -> notification(1122) == null);
        assertTrue(alarms(NotificationService.class).isEmpty());
    }

    @Test
    public void dailyNotificationsFollowThePickedTimeAndPostAtIt() {
        saveOslo(app, 0);
        // The device's clock reads 07:38 now.
        long now = System.currentTimeMillis();
        // The offset is 07:38 as ms of the day minus now's ms past UTC midnight, so local time
        // reads 07:38. With now at 02:00 UTC, 27,480,000 − 7,200,000 = 20,280,000 ms, or +5:38;
        // the value stays within one day, so the int cast holds.
        TimeZone.setDefault(new SimpleTimeZone((int) ((7 * 60 + 38) * 60000L - now % 86400000L), "test"));
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_daily_notification).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(NotificationSetting.class, started).setup().get();
        // Defaults before anything is picked: 6:00 AM, 12:00 PM and 6:00 PM.
        assertEquals("6:00 AM", text(screen.getWindow().getDecorView(), R.id.tv_morning_time));
        assertEquals("12:00 PM", text(screen.getWindow().getDecorView(), R.id.tv_afternoon_time));
        assertEquals("6:00 PM", text(screen.getWindow().getDecorView(), R.id.tv_night_time));

        screen.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        // One alarm per slot once the switch is on.
        assertEquals(3, alarms(AlarmService.class).size());
        // 6 o'clock has passed: each slot's first alarm comes at its next occurrence.
        assertTrue(alarms(AlarmService.class).stream().allMatch(alarm -> alarm.triggerAtTime > now));

        screen.findViewById(R.id.layout_morning_notify).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 1990 and type 0 are the values the screen is expected to send for the
        // morning slot.
        assertEquals(1990, pick.requestCode);
        assertEquals(0, pick.intent.getIntExtra("key_time_type_notify", -1));
        Activity picker = Robolectric.buildActivity(TimePickerActivity.class, pick.intent).setup().get();
        TimePicker timePicker = picker.findViewById(R.id.time_picker_notify);
        // Hour 7 and minute 5 become "7:05 AM" on the screen.
        timePicker.setCurrentHour(7);
        timePicker.setCurrentMinute(5);
        picker.findViewById(R.id.btn_ok_time).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // No result data is passed, so the screen's new label cannot come from returned extras.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals("7:05 AM", text(screen.getWindow().getDecorView(), R.id.tv_morning_time));

        // The morning alarm moved to 07:11-07:15; the others keep their hours with the new minute.
        List<Integer> hours = new ArrayList<>();
        Intent morning = null;
        for (ScheduledAlarm alarm : alarms(AlarmService.class)) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            hours.add(intent.getIntExtra("HOUR_OF_DAY", -1));
            if (intent.getIntExtra("HOUR_OF_DAY", -1) == 7) {
                morning = intent;
                // Trigger time plus the zone offset, modulo a day, in minutes: a local 07:13 gives
                // 433, inside 431–435.
                long minuteOfDay = (alarm.triggerAtTime + TimeZone.getDefault().getOffset(alarm.triggerAtTime)) % 86400000L / 60000L;
                assertTrue("at " + minuteOfDay, minuteOfDay >= 7 * 60 + 11 && minuteOfDay <= 7 * 60 + 15);
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            }
        }
        // containsAll together with a size of 3 means exactly hours 7, 12 and 18, one alarm each.
        assertTrue(hours.containsAll(java.util.Arrays.asList(7, 12, 18)));
        assertEquals(3, hours.size());

        // Delivered at 07:38, the 12 o'clock alarm does nothing; the morning one is too late too.
        Robolectric.buildIntentService(AlarmService.class, new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", 12)).create().handleIntent();
        Robolectric.buildIntentService(AlarmService.class, morning).create().handleIntent();
        // handleIntent runs synchronously, so notification 1100 being absent right after means
        // neither delivery posted.
        assertNull(notification(1100));
        // Picking 07:30 brings the alarm to 07:36-07:40, where 07:38 falls.
        screen.findViewById(R.id.layout_morning_notify).performClick();
        pick = shadowOf(screen).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(TimePickerActivity.class, pick.intent).setup().get();
        ((TimePicker) picker.findViewById(R.id.time_picker_notify)).setCurrentMinute(30);
        // Only the minute is set; the hour stays as the picker opens it, which the test expects to
        // be 7.
        picker.findViewById(R.id.btn_ok_time).performClick();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, null);
        // The same saved morning intent, HOUR_OF_DAY 7, is delivered again, now inside the window.
        Robolectric.buildIntentService(AlarmService.class, morning).create().handleIntent();
        // Polled rather than asserted, as with the ongoing notification.
        waitFor("daily notification", () -> notification(1100) != null);
        assertEquals(OSLO, notification(1100).extras.getString(Notification.EXTRA_TITLE));
        // Units are never switched in this test, so 50 °F shows as 10°C.
        assertEquals("10°C (Light rain)", notification(1100).extras.getString(Notification.EXTRA_TEXT));

        // Turning daily notifications off stores "false" and cancels all three alarms.
        screen.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertTrue(alarms(AlarmService.class).isEmpty());
    }
}
