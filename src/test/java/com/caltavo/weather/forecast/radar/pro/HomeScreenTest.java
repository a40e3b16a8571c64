/*
 * Drives MainActivity through Robolectric the way a user would. Each test saves its places,
 * launches with the launcher's intent and idles the main looper past the splash. It then swipes,
 * drags, clicks or presses back, and checks the pager position, the toolbar title, the drawer, the
 * dialogs and the activities started. waitFor awaits work that finishes off the main thread by
 * alternating looper idling with real sleeps. frames settles smooth scrolls by drawing the window
 * while the looper advances. Pages are read through the pager adapter's fragment for the current
 * item.
 */
package com.caltavo.weather.forecast.radar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chanel.lib.RateDialogActivity;
import com.caltavo.weather.forecast.radar.pro.activities.MyLocationActivity;
import com.caltavo.weather.forecast.radar.pro.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.pro.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.pro.custom.CustomViewPager;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The home screen, from the launcher's start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private void savePlaces() {
        // London is saved first, so it becomes page 1 and the first title shown.
        Preference.saveAddressList(app, new ArrayList<>(Arrays.asList(
                place("London", 51.5074, -0.1278), place("Paris", 48.8566, 2.3522))));
        // Auto-detect is turned off, so the saved places are the only pages.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
    }

    /** Launches as the launcher does and waits out the splash. */
    private MainActivity launch(Intent extras) {
        // The launcher's own intent, so MainActivity starts as it does from the home screen. Tests
        // that need a request merge their extras into it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, post-create, resume and visible. The 8 seconds of looper time
        // that follow let the splash's delayed startup run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms of looper time plus a 50 ms real sleep, about 10 s in
        // all. The real sleep lets work on other threads progress, which advancing the looper's
        // clock alone does not.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Fails the test if the condition never came true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static void waitForWeather(MainActivity activity) throws InterruptedException {
        // length() is the length of the text, so an empty temperature means the forecast has not
        // been drawn yet.
        waitFor(() -> shownPage(activity) != null
                && ((TextView) shownPage(activity).findViewById(R.id.tvTemperature)).length() > 0);
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static View shownPage(MainActivity activity) {
        // Returns null until the adapter has made the fragment for the current item.
        Fragment page = ((WeatherPagerAdapter) activity.getPager().getAdapter())
                .getFragment(activity.getPager().getCurrentItem());
        return page == null ? null : page.getView();
    }

    /** Draws the window for frames over 0.75 s, as the display does, so that scrolls settle. */
    private static void frames(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // ViewPager's smooth scroll advances in computeScroll, which runs during draw. Idling the
        // looper alone would leave the scroll partway.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            window.draw(new Canvas(bitmap));
        }
    }

    /** A swipe that ends on the given page. */
    private static void swipeTo(MainActivity activity, int page) {
        // A smooth scroll ends in the idle scroll state, and that state is when PageChangeListener
        // jumps off a mirror page.
        activity.getPager().setCurrentItem(page, true);
        frames(activity);
    }

    private static MaterialDialog shownDialog(int titleRes) {
        // Matches by title text because several dialogs may have been shown. Returns null when no
        // showing dialog has that title.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getTitleView()
                    .getText().toString().equals(RuntimeEnvironment.getApplication().getString(titleRes))) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void leavingDuringTheSplashEndsItsCountdown() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The whole lifecycle runs before the looper is idled, so the splash's countdown comes due
        // after the activity is destroyed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().pause().stop().destroy().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // The startup that ends the splash, and hides its loading view, does not run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void pagerWrapsAroundTwoAddressesAndTheAdPage() throws Exception {
        savePlaces();
        MainActivity activity = launch(null);
        CustomViewPager pager = activity.findViewById(R.id.pager);
        // [Advertisement mirror, London, Paris, Advertisement, London mirror]
        assertEquals(5, pager.getAdapter().getCount());
        // Page 1 is the first real page, London. Page 0 is a mirror.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("London", title(activity));
        swipeTo(activity, 2);
        assertEquals("Paris", title(activity));
        // The page shown gets its address and loads its weather.
        waitForWeather(activity);
        // Each swipe moves one page, back through London to the mirror on the left.
        swipeTo(activity, 1);
        swipeTo(activity, 0);
        // The jumps from mirror 0 to page 3 and, below, from mirror 4 to page 1 follow
        // PageChangeListener's rule with three entries: size is 3 and size + 1 is 4.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.txt_advertisement), title(activity));
        swipeTo(activity, 4);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("London", title(activity));
    }

    /** A finger drag made of real touch events, sent to the window. */
    private static void drag(MainActivity activity, float fromX, float fromY, float toX, float toY) {
        View window = activity.getWindow().getDecorView();
        // Each move is 20 ms after the last, so the pager can measure a speed from real event
        // times.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, toY, 0));
        frames(activity);
    }

    @Test
    public void dragsOnTheWeatherTurnThePageAndPullARefresh() throws Exception {
        savePlaces();
        MainActivity activity = launch(null);
        waitForWeather(activity);
        View weather = shownPage(activity).findViewById(R.id.scrollWeather);
        int[] at = new int[2];
        weather.getLocationInWindow(at);
        float y = at[1] + weather.getHeight() / 2f;
        // The drag runs leftward from 90 % to 10 % of the width at mid height, and it turns the
        // pager to page 2.
        drag(activity, at[0] + weather.getWidth() * 0.9f, y, at[0] + weather.getWidth() * 0.1f, y);
        assertEquals(2, activity.getPager().getCurrentItem());

        waitForWeather(activity);
        weather = shownPage(activity).findViewById(R.id.scrollWeather);
        weather.getLocationInWindow(at);
        // The drag starts 10 px below the scroll's top and moves 390 px down. The page opens at
        // its top, so the pull goes to the refresh layout instead of scrolling the page.
        drag(activity, at[0] + 50, at[1] + 10, at[0] + 50, at[1] + 400);
        assertTrue(((SwipeRefreshLayout) shownPage(activity).findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void drawerOpensFromTheToolbarAndFromSettingsAndLeadsToItsItems() {
        savePlaces();
        MainActivity activity = launch(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.onNavigationClick();
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Leave page 1 first, so that the Home item's return to page 1 can be seen.
        activity.getPager().setCurrentItem(2);
        activity.findViewById(R.id.tv_drawer_home).performClick();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1, activity.getPager().getCurrentItem());

        activity.findViewById(R.id.tv_drawer_my_locations).performClick();
        // My locations is started for a result and settings is not, so each needs its own lookup.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MyLocationActivity.class.getName(), started.getComponent().getClassName());
        activity.findViewById(R.id.tv_drawer_settings).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The switch's stored default is true, so one click turns it off.
        activity.findViewById(R.id.sw_drawer_auto_change_bg).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("key_auto_change_bg", app, true));

        Intent settings = new Intent();
        // A launch that carries this extra opens with the drawer already open.
        settings.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
        MainActivity fromSettings = launch(settings);
        frames(fromSettings);
        assertTrue(((DrawerLayout) fromSettings.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void autoBackgroundOffShowsThePlainColourAndOnTheWeatherImage() throws Exception {
        savePlaces();
        MainActivity activity = launch(null);
        waitForWeather(activity);
        ImageView home = activity.findViewById(R.id.ivHome);
        // Remembers the resource the weather image came from, to check later that turning auto
        // back on restores the same image.
        int weatherImage = shadowOf(home.getDrawable()).getCreatedFromResId();

        // With auto off, the image is removed and only the plain background colour remains.
        activity.findViewById(R.id.auto_change_bg).performClick();
        assertNull(home.getDrawable());
        assertEquals(ContextCompat.getColor(app, R.color.blue_background_2), ((ColorDrawable) home.getBackground()).getColor());
        activity.findViewById(R.id.auto_change_bg).performClick();
        assertEquals(weatherImage, shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backPopsTheDetailThenClosesTheDrawerThenAsksToExit() throws Exception {
        savePlaces();
        MainActivity activity = launch(null);
        waitForWeather(activity);
        // Opening the more-days detail adds one back-stack entry over the pager.
        shownPage(activity).findViewById(R.id.llMoreDay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.getPager().getVisibility());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(activity);
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The rate prompt comes first; the next back asks to exit.
        activity.onBackPressed();
        assertEquals(RateDialogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        // The exit question is read from Robolectric's record of the latest dialog shown.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        ((AlertDialog) exit).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proPromptAtItsLaunchCounts() {
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 1);
        launch(null);
        // No prompt appears at this launch.
        assertNull(shownDialog(R.string.lbl_get_pro_version));
        launch(null);
        // The third launch shows it and moves the count on to 5, so that it shows again at 10.
        assertEquals(5, SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0));
        // Declining sets the disable flag.
        shownDialog(R.string.lbl_get_pro_version).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));

        SharedPreference.setBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false);
        // Set to 9 so that the next launch reaches 10, when the prompt shows again.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 9);
        MainActivity activity = launch(null);
        // Accepting also sets the disable flag and starts a view intent from the application
        // context.
        shownDialog(R.string.lbl_get_pro_version).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void minuteTickRedrawsTheClockOfThePageShown() throws Exception {
        savePlaces();
        MainActivity activity = launch(null);
        waitForWeather(activity);
        TextView clock = shownPage(activity).findViewById(R.id.current_time_top);
        // The clock is cleared first, so only the tick's redraw can fill it.
        clock.setText("");
        // The shown page receives the tick because PageChangeListener made it AdRegistry's
        // time-tick listener when it was selected.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        // Two digits, a colon and two digits: the 24-hour form with no AM or PM.
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void offlineShowsTheNetworkDialogLeadingToWifiSettings() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network at launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = launch(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.network_not_found),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button opens Wi-Fi settings, started for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
