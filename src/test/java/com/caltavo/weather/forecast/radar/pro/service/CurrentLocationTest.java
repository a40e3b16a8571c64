/*
 * Exercises finding the current location from a device fix: a last-known GPS location set on the
 * shadow LocationManager, LocationService's queued work run on a worker thread, and
 * FetchAddressIntentService started from that work. The place is named from a saved known place,
 * or through the proxy's reverse geocoding when Robolectric's geocoder returns nothing. Tests
 * check the saved current address, the location broadcasts counted by the receiver registered in
 * listen, MainActivity's progress dialog, page and title. Further tests cover the IP lookup when
 * permission is denied and the location-settings offer when GPS is off.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.GeoPlace;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.utils.CountryTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The current location by GPS: LocationService's queued work, the address service it starts, and
 * the proxy replacement's reverse geocoding when the device's geocoder answers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the location service's broadcasts; the tests that run locate expect exactly one.
     */
    private int broadcasts;

    @Before
    public void listen() {
        // Registered on the application before each test, and counts every intent with this
        // action.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.droidteam.weather.location.service"));
        // Location permissions are granted by default; withLocationRefusedTheIpLookupNamesThePlace
        // denies them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void deviceFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Only a last-known location is set on the GPS provider; no live updates are produced.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The launcher's start of MainActivity, past its splash. */
    private MainActivity launchHome() {
        // The package's launch intent starts MainActivity as the launcher would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Moving the main clock 8 s forward runs the delayed steps posted at startup before the
        // test goes on.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        return home;
    }

    /** Whether the "detecting your location" progress shows. */
    private static boolean detecting() {
        // True only while a ProgressDialog among the shown dialogs is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues the work as "locate me" does and runs it as the system would: the service is created,
     * its work runs on a worker thread while the main looper turns, the address service it starts
     * is started, and the service is destroyed once the work has returned. With waitOut the main
     * clock is moved past the lookup's 30 s.
     */
    private void locate(boolean waitOut) throws InterruptedException {
        LocationService.enqueueLocationWork(app, new Intent(app, LocationService.class));
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // The work runs on its own thread so that this thread stays free to idle the main looper
        // while the work waits.
        Thread work = new Thread(() -> service.get().onHandleWork(new Intent(app, LocationService.class)));
        work.start();
        // At most 200 rounds of 50 ms, about 10 s, before the test decides the work hangs.
        for (int i = 0; i < 200 && work.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric records started services without running them, so the address service is
            // built and started here by hand.
            if (started != null && started.getComponent().getClassName().equals(FetchAddressIntentService.class.getName())) {
                Robolectric.buildService(FetchAddressIntentService.class, started).create().startCommand(0, 1);
            }
            // At round 20, about one second in, the main clock jumps 30 s, past the lookup's
            // limit, so work without a fix can end.
            if (waitOut && i == 20) {
                shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
            }
            Thread.sleep(50);
        }
        assertFalse("the work did not end", work.isAlive());
        service.destroy();
        // Idled once more so that whatever the service posted on the main looper while ending
        // reaches the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFirstRunShowsTheCurrentLocationByIpThenByItsFix() throws Exception {
        deviceFix(48.8566, 2.3522);
        MainActivity home = launchHome();
        TextView title = home.findViewById(R.id.tvTitle);
        // At startup the IP lookup names the place first, and the current-location page is page 1.
        waitFor("the IP lookup's place", () -> "London,United Kingdom".equals(title.getText().toString()));
        assertEquals(1, home.getPager().getCurrentItem());

        locate(false);
        // After the fix is handled, the title changes to the name that reverse geocoding gives for
        // the fix.
        assertEquals("Île-de-France, France", title.getText().toString());
        assertEquals(1, home.getPager().getCurrentItem());
    }

    @Test
    public void locateMeSavesTheFixAsTheCurrentLocationAndShowsItsPage() throws Exception {
        // Auto-detect is on, and a place with the fix's own coordinates is already saved under a
        // short name.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        GeoPlace known = new GeoPlace();
        known.latitude = "59.9139";
        known.longitude = "10.7522";
        known.short_address_name = "Sentrum, Oslo";
        CountryTracker.savePlace(app, known);
        deviceFix(59.9139, 10.7522);
        MainActivity home = launchHome();

        home.findViewById(R.id.ivLocation).performClick();
        // The click shows the progress dialog, which stays until the location work ends.
        assertTrue(detecting());
        locate(false);

        // A place named before is named again without the geocoder or the proxy.
        assertEquals("Sentrum, Oslo", ApplicationModules.getCurrentAddress(app).getFormatted_address());
        assertFalse(detecting());
        assertEquals(1, home.getPager().getCurrentItem());
        assertEquals("Sentrum, Oslo", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aFixIsNamedByTheProxyAndSavedAsTheCurrentLocation() throws Exception {
        deviceFix(48.8566, 2.3522);

        locate(false);

        // Robolectric's geocoder answers nothing and no place is known yet, so the proxy names it.
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Île-de-France, France", current.getFormatted_address());
        // The saved address keeps the fix's coordinates, to within 1e-9.
        assertEquals(48.8566, current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(2.3522, current.getGeometry().getLocation().getLng(), 1e-9);
        assertEquals(1, broadcasts);
    }

    @Test
    public void withoutAFixTheBroadcastStillEndsTheWait() throws Exception {
        // Auto-detect off, so that no IP lookup at start names the current location.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        MainActivity home = launchHome();
        home.findViewById(R.id.ivLocation).performClick();
        assertTrue(detecting());

        // There is no fix, so the clock is moved past the 30 s lookup; the work still ends, sends
        // its broadcast and closes the progress dialog.
        locate(true);
        assertNull(ApplicationModules.getCurrentAddress(app));
        assertEquals(1, broadcasts);
        assertFalse(detecting());
    }

    @Test
    public void withLocationRefusedTheIpLookupNamesThePlace() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity home = launchHome();

        home.findViewById(R.id.ivLocation).performClick();
        // The click asks for the location permissions, fine location among them.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Both permissions are answered as denied.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertTrue(detecting());
        // The progress dialog stays while the IP lookup runs, and is polled for up to about 10 s
        // until it closes.
        for (int i = 0; i < 200 && detecting(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("London,United Kingdom", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    @Test
    public void withGpsOffTheLocationSettingsAreOffered() {
        // With GPS off, the click offers an alert dialog whose positive button opens the location
        // settings for a result.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity home = launchHome();

        home.findViewById(R.id.ivLocation).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Back from the settings with GPS on, the location is looked for.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Detection starts even with RESULT_CANCELED, so the provider's state, not the result
        // code, decides.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(detecting());
    }
}
