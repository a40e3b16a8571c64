/*
 * Drives the radar activity under Robolectric, opening it each time with the same place extras and
 * checking the page URL, the type menu, the re-centre and back buttons and the banner fallback.
 * After the first load, tests put a RecordingWebView into the activity's webViewRadar field, so
 * the scripts sent by later actions can be compared as an ordered list. The shadow's last loaded
 * URL covers the first load. A test that needs a given radar type stores it through
 * PreferenceHelper before open(), and picks are read back the same way. The main looper is idled
 * after clicks and after each test, so posted work has run before the assertions.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.weather.AdViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The radar screen, started with the intent a weather page's radar tap builds.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest {

    /**
     * Robolectric's application context; preference writes and the connectivity shadow go through
     * it, so they reach the same stores the activity reads, as the wind and offline cases show.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Keeps every URL and script the screen hands its web view. */
    static class RecordingWebView extends WebView {
        /**
         * Filled in call order, so equality with a list checks both which scripts were sent and
         * their order; it only sees loads made after the instance replaced the activity's field.
         */
        final List<String> urls = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Recorded before delegating, so the normal WebView load path still runs for every
            // call.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private RadarActivity open() {
        // The coordinates given here reappear in the expected page URL and in the setView script,
        // so changing them means changing those strings too.
        Intent intent = new Intent(context, RadarActivity.class)
                .putExtra("ADDRESS_NAME", "Oslo, Norway")
                .putExtra("ADDRESS_LAT", 59.9139)
                .putExtra("ADDRESS_LNG", 10.7522)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    private static String text(RadarActivity activity, int id) {
        // Casts without checking, so the id must belong to a TextView in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Also after each test: ButterKnife's click debounce is released by a posted task. */
    @After
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The type rows of the open menu, laid out. */
    private static RecyclerView menu(RadarActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_drop_menu);
        // Measuring and laying out at a fixed 1000 by 2000 pixels makes the recycler bind its
        // rows; before a layout, findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static TextView row(RecyclerView list, int position) {
        // Returns the type label of a bound row, and throws a NullPointerException for a position
        // the layout in menu() did not bind; tests click its parent, the row view, to pick a type.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_type_map_radar);
    }

    @Test
    public void mapOfThePlaceWithTheStoredTypeAndTitle() {
        // Stored before open() so the first load already asks for the wind overlay; its expected
        // URL then carries a metric parameter, which the default radar type's URL in the next test
        // has none of.
        PreferenceHelper.setRadarType(context, "wind");
        RadarActivity activity = open();
        WebView web = activity.findViewById(R.id.web_view_radar);

        assertEquals("http://radar.example/en/radar-mobile?lat=59.9139&lng=10.7522&overlay=wind&metric=km%2Fh",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("Oslo, Norway", text(activity, R.id.tv_address_radar));
        assertEquals("Wind", text(activity, R.id.tv_type_radar));

        // The progress overlay covers the map until the page has finished.
        web.getWebViewClient().onPageStarted(web, "http://radar.example/", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_progress).getVisibility());
        web.getWebViewClient().onPageFinished(web, "http://radar.example/");
        // Runs the posted work of the finished page before the overlay and the web view are
        // checked.
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_progress).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // A second page start, such as a redirect, shows the map again once it has finished.
        web.getWebViewClient().onPageStarted(web, "http://radar.example/", null);
        web.getWebViewClient().onPageFinished(web, "http://radar.example/");
        idle();
        assertEquals(View.VISIBLE, web.getVisibility());

        // A later load that never finishes is stopped after 90 s, and the overlay goes.
        web.getWebViewClient().onPageStarted(web, "http://radar.example/", null);
        // Advancing the looper clock by 90 seconds runs the activity's delayed timeout without
        // real waiting; this third start gets no onPageFinished call.
        shadowOf(Looper.getMainLooper()).idleFor(90, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_progress).getVisibility());
    }

    @Test
    public void pickingATypeStoresHighlightsAndAppliesIt() {
        RadarActivity activity = open();
        // The first open, with no type picked yet, shows the default type.
        assertEquals("http://radar.example/en/radar-mobile?lat=59.9139&lng=10.7522&overlay=radar",
                shadowOf((WebView) activity.findViewById(R.id.web_view_radar)).getLastLoadedUrl());
        assertEquals("Radar", text(activity, R.id.tv_type_radar));
        RecordingWebView web = new RecordingWebView(activity);
        // Swapped in only after the first load, so web.urls holds only the scripts from the pick
        // below. The field is reachable because the test shares the activity's package, and the
        // view in the layout is left as it was.
        activity.webViewRadar = web;

        activity.findViewById(R.id.iv_drop_menu).performClick();
        // Idled before the visibility checks so posted work from the click has run.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_close_radar).getVisibility());
        // The default type is highlighted.
        RecyclerView list = menu(activity);
        assertEquals("radar", PreferenceHelper.getRadarType(context));
        // Selection shows as text colour: black marks the current type and white the others, as
        // the reopen with temp picked confirms.
        assertEquals(Color.BLACK, row(list, 0).getCurrentTextColor());

        ((View) row(list, 3).getParent()).performClick();
        idle();
        // Clicking the parent of row 3's label, the row itself, stored temp and changed the title,
        // and the menu closed.
        assertEquals("temp", PreferenceHelper.getRadarType(context));
        assertEquals("Temperature", text(activity, R.id.tv_type_radar));
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        // A pick sends two javascript: URLs in order: one setting the overlay and one setting that
        // overlay's metric, here degrees Celsius.
        assertEquals(List.of("javascript:W.store.set('overlay', 'temp')", "javascript:W.overlays.temp.setMetric('°C')"),
                web.urls);

        activity.findViewById(R.id.iv_drop_menu).performClick();
        idle();
        // Read again after reopening, so the rows checked are the ones bound for this opening.
        list = menu(activity);
        assertEquals(Color.WHITE, row(list, 0).getCurrentTextColor());
        assertEquals(Color.BLACK, row(list, 3).getCurrentTextColor());

        // Offline, a pick is refused with the toast, and the menu does not open again.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((View) row(list, 2).getParent()).performClick();
        // Compared with the string resource, so the check holds whatever wording the resource has.
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // The stored type is unchanged, so the offline pick had no effect.
        assertEquals("temp", PreferenceHelper.getRadarType(context));
        activity.findViewById(R.id.iv_close_radar).performClick();
        idle();
        // Cleared so that the next assertion can only pass if the drop-menu button itself shows
        // the toast, not the earlier pick.
        ShadowToast.reset();
        activity.findViewById(R.id.iv_drop_menu).performClick();
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void reCentreAndBack() {
        // Stored first so the re-centre scripts name the rain overlay and its millimetre metric.
        PreferenceHelper.setRadarType(context, "rain");
        RadarActivity activity = open();
        RecordingWebView web = new RecordingWebView(activity);
        activity.webViewRadar = web;

        // Re-centre sends three scripts in order: move the map to the intent's coordinates, then
        // apply the stored overlay again and set its metric.
        activity.findViewById(R.id.btn_radar_reload).performClick();
        assertEquals(List.of("javascript:W.maps.setView([59.9139,10.7522])",
                "javascript:W.store.set('overlay', 'rain')", "javascript:W.overlays.rain.setMetric('mm')"), web.urls);

        // Lets the posted task that ends the click debounce run; without it the back click could
        // be dropped and the activity would not finish.
        idle();
        activity.findViewById(R.id.btn_back_radar).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerFallsBackThroughItsIds() {
        // The banner view is held in a static field, so it is cleared here to make open() build it
        // again for this test.
        AdViews.bannerRadar = null;
        RadarActivity activity = open();
        idle();

        // No ad is ever filled: the first id and both retry ids are asked, then the chain stops.
        List<String> asked = new ArrayList<>();
        // Each ad request logs a line under the DebugLog tag containing "adsId: " followed by the
        // id.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugLog")) {
            if (item.msg.contains("adsId: ")) {
                // Keeps the text after the marker up to the first line break, so the list holds
                // the ids in request order.
                asked.add(item.msg.split("adsId: ")[1].split("\n")[0]);
            }
        }
        // Exactly three requests, in this order; a fourth id would make the lists differ.
        assertEquals(List.of(context.getString(R.string.banner_radar_retry_0),
                context.getString(R.string.banner_radar_retry_1), context.getString(R.string.banner_radar_retry_2)), asked);
        // After the chain gives up, the retry counter is back at 0, the banner is hidden, and the
        // ads container holds no child.
        assertEquals(0, activity.adRetryCount);
        assertEquals(View.GONE, AdViews.bannerRadar.getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ll_ads_radar)).getChildCount());
    }
}
