package com.caltavo.weather.forecast.radar.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * My locations and the location search, against the weather proxy replacement's gazetteer.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Types the name, searches, and waits while the main looper delivers the proxy's answer. */
    private static ListView search(SearchLocationActivity activity, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_search_location)).setText(name);
        activity.findViewById(R.id.btn_search_location).performClick();
        View progress = activity.findViewById(R.id.pb_search_location);
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("no answer within 10 s", View.GONE, progress.getVisibility());
        return activity.findViewById(R.id.lv_search_location);
    }

    @Test
    public void searchingANameAndPickingAResultSavesIt() throws Exception {
        SearchLocationActivity activity = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();

        ListView list = search(activity, "Paris");
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        ArrayList<Address> saved = Preference.getAddressList(context);
        assertEquals(1, saved.size());
        assertEquals("Paris, Île-de-France, France", saved.get(0).getFormatted_address());
        assertEquals(48.8566, saved.get(0).getGeometry().getLocation().getLat(), 1e-9);
    }

    @Test
    public void anEmptySearchOrAnUnknownNameFindsNothing() throws Exception {
        SearchLocationActivity activity = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();

        search(activity, "  ");
        assertEquals(context.getString(R.string.lbl_enter_location_name), ShadowToast.getTextOfLatestToast());

        ListView list = search(activity, "Atlantis");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_location_found).getVisibility());
        assertNull(Preference.getAddressList(context));
    }
}
