/*
 * Drives the saved-places screen and the location search under Robolectric, with searches answered
 * by the proxy's gazetteer. Each test seeds the address list in preferences. It then either opens
 * MyLocationActivity alone, or launches MainActivity from the launcher intent, opens the screen
 * from the intent MainActivity recorded and hands the result back so the home pager can be
 * checked. Rows exist only after the RecyclerView is measured and laid out, and searches are
 * awaited by polling the progress bar while idling the main looper.
 */
package com.caltavo.weather.forecast.radar.pro.activities;

import static com.caltavo.weather.forecast.radar.pro.LockWidgetsFixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * My locations and the location search, against the weather proxy replacement's gazetteer.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationsTest {

    /**
     * Application context whose preferences the activities under test read, so saving through it
     * seeds their state.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Types the name, searches, and waits while the main looper delivers the proxy's answer. */
    private static ListView search(SearchLocationActivity activity, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_search_location)).setText(name);
        // The click starts the lookup; the progress bar stays visible until its answer is handled
        // on the main looper.
        activity.findViewById(R.id.btn_search_location).performClick();
        View progress = activity.findViewById(R.id.pb_search_location);
        // At most 200 rounds of idling plus a 50 ms sleep, about 10 s; the loop stops as soon as
        // the bar is no longer visible, at once if it never showed.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Only GONE passes: a bar left INVISIBLE counts as no answer.
        assertEquals("no answer within 10 s", View.GONE, progress.getVisibility());
        return activity.findViewById(R.id.lv_search_location);
    }

    private void save(String... names) {
        ArrayList<Address> addresses = new ArrayList<>();
        // Each place gets distinct coordinates, 10 + i and 20 + i, so the second one sits at (11,
        // 21).
        for (int i = 0; i < names.length; i++) {
            Address address = new Address(names[i], false);
            address.setGeometry(new Geometry(new Location(10 + i, 20 + i)));
            addresses.add(address);
        }
        // Replaces the whole stored list, so the order of the names is the order of the rows.
        Preference.saveAddressList(context, addresses);
        // Auto-detect is turned off, so the saved places are the only pages.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
    }

    /** Started as MainActivity starts it, for result 110. */
    private static MyLocationActivity openMyLocations() {
        // Built without MainActivity's intent, so no caller receives its result; used where only
        // the screen and the stored list matter.
        return Robolectric.buildActivity(MyLocationActivity.class).setup().get();
    }

    /** The saved-address rows, laid out. */
    private static RecyclerView rows(MyLocationActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_my_location);
        // A RecyclerView creates no view holders until it is measured and laid out; an exact 1000
        // × 2000 area gives the few rows room, so findViewHolderForAdapterPosition finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static View row(MyLocationActivity activity, int position) {
        return rows(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm() {
        // Accepts the latest dialog, then idles so any work the confirmation posts has run before
        // the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's start of MainActivity, past its splash. */
    private MainActivity launchHome() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advances the main looper's clock by 8 s, running every delayed task that falls due
        // within it.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        return home;
    }

    /** "My locations" from the home screen's title, started as MainActivity starts it (for 110). */
    private static MyLocationActivity openMyLocations(MainActivity home) {
        home.findViewById(R.id.llTitleToolbar).performClick();
        // The recorded intent is reused, not rebuilt, because returnTo must hand back this same
        // intent for the caller's pending request to be matched.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MyLocationActivity.class, started).setup().get();
    }

    /** Hands the screen's result back to the screen that started it. */
    private static void returnTo(Activity caller, Activity activity) {
        // Robolectric finds the caller's request by the started activity's own intent, then
        // delivers the result code and data to onActivityResult.
        shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        // Lets the caller's follow-up work run within 2 s of looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Row 1 is Oslo; with auto-detect off, the test expects it on pager item 2, one past its row
     * position.
     */
    @Test
    public void pickingAnAddressShowsItsPage() {
        save("Paris, Île-de-France, France", "Oslo, Norway");
        MainActivity home = launchHome();
        MyLocationActivity activity = openMyLocations(home);

        row(activity, 1).performClick();
        assertTrue(activity.isFinishing());
        returnTo(home, activity);

        assertEquals(2, home.getPager().getCurrentItem());
        assertEquals("Oslo, Norway", title(home));
    }

    @Test
    public void theCurrentLocationToggleIsSavedAndItsPageIsLookedUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        save("Oslo, Norway");
        MainActivity home = launchHome();
        MyLocationActivity activity = openMyLocations(home);
        TextView label = activity.findViewById(R.id.auto_detection_text);
        // The label's colour tracks the toggle: black while it is off, white once it is on.
        assertEquals(Color.BLACK, label.getCurrentTextColor());

        ((ToggleButton) activity.findViewById(R.id.tg_current_location)).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        assertEquals(Color.WHITE, label.getCurrentTextColor());

        // Here back is what finishes the screen, with RESULT_OK and the
        // KEY_ADDRESS_LIST_BE_CHANGED extra.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertTrue(activity.isFinishing());

        // No current location is stored yet: the IP lookup names it, and its page comes first.
        returnTo(home, activity);
        // The name arrives from the lookup off the main thread, so the title is polled for up to
        // 10 s instead of asserted once.
        waitFor("the current location's page", () -> "London,United Kingdom".equals(title(home)));
        assertEquals(1, home.getPager().getCurrentItem());
        // Oslo now sits on item 2, behind the current location's page at item 1.
        home.getPager().setCurrentItem(2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Oslo, Norway", title(home));
    }

    /**
     * Search is opened from the recorded add-location intent so that returnTo can match it; the
     * first result is appended after Paris as row 1 and, after back, becomes pager item 2.
     */
    @Test
    public void anAddressFoundBySearchIsListedAndPaged() throws Exception {
        save("Paris, Île-de-France, France");
        MainActivity home = launchHome();
        MyLocationActivity activity = openMyLocations(home);
        activity.findViewById(R.id.ll_add_location).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, started).setup().get();

        ListView found = search(search, "Oslo");
        // Builds the first result's row from the adapter directly, since the ListView itself is
        // never laid out here.
        found.getAdapter().getView(0, null, found).performClick();
        returnTo(activity, search);
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        assertEquals("Oslo, Norway", ((TextView) row(activity, 1).findViewById(R.id.tvInfoLocation)).getText().toString());

        activity.onBackPressed();
        returnTo(home, activity);
        home.getPager().setCurrentItem(2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Oslo, Norway", title(home));
    }

    /**
     * Worked through: deleting row 0 (Paris) leaves Oslo, Rome and Lima; in selection mode rows 0
     * and 2 mark Oslo and Lima, so only Rome remains, both in preferences and in the adapter.
     */
    @Test
    public void deletingOneAddressThenSeveralInSelectionMode() {
        save("Paris", "Oslo", "Rome", "Lima");
        MyLocationActivity activity = openMyLocations();

        row(activity, 0).findViewById(R.id.ivDelete).performClick();
        confirm();
        assertEquals(3, Preference.getAddressList(context).size());
        assertEquals(3, rows(activity).getAdapter().getItemCount());

        // The edit icon enters selection mode and shows the bulk delete icon; row clicks then mark
        // rows for that delete.
        activity.findViewById(R.id.iv_edit_location).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_delete_location).getVisibility());
        row(activity, 0).performClick();
        row(activity, 2).performClick();
        activity.findViewById(R.id.iv_delete_location).performClick();
        confirm();

        ArrayList<Address> left = Preference.getAddressList(context);
        assertEquals(1, left.size());
        assertEquals("Rome", left.get(0).getFormatted_address());
        assertEquals(1, rows(activity).getAdapter().getItemCount());
        assertEquals("Rome", ((TextView) row(activity, 0).findViewById(R.id.tvInfoLocation)).getText().toString());
    }

    @Test
    public void leavingIsRefusedWhileNothingIsLeft() {
        // Only auto-detect off is stored and no address list, so the screen would be left with no
        // page.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        MyLocationActivity activity = openMyLocations();

        activity.onBackPressed();
        // Back is refused with the txt_detele_back toast, and the screen stays open.
        assertEquals(context.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((ToggleButton) activity.findViewById(R.id.tg_current_location)).performClick();
        // Turning auto-detect on gives a page, so the same back press now finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptySearchOrAnUnknownNameFindsNothing() throws Exception {
        // Opened on its own; no address list is ever saved in this test.
        SearchLocationActivity activity = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();

        // Whitespace alone counts as empty and gets the enter-a-name toast.
        search(activity, "  ");
        assertEquals(context.getString(R.string.lbl_enter_location_name), ShadowToast.getTextOfLatestToast());

        ListView list = search(activity, "Atlantis");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_location_found).getVisibility());
        // Searching alone saves nothing: the list is still null, not an empty list.
        assertNull(Preference.getAddressList(context));
    }
}
