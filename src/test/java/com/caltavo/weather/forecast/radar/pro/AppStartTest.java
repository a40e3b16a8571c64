package com.caltavo.weather.forecast.radar.pro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caltavo.weather.forecast.radar.pro.adapters.WeatherPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start as Android makes it: the launcher activity that the manifest names, launched with
 * the launcher's intent, runs until its first page shows the weather of the current location, which
 * the IP lookup and the forecast of the weather proxy replacement (started by `mvn test`) give. It
 * prints the texts on the screen and writes a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsAndShowsTheFirstPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A new user's first run: nothing is stored, and the IP lookup names the current location.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        TextView temperature = null;
        for (int i = 0; i < 400 && (temperature == null || temperature.getText().length() == 0); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            temperature = shownPageText(activity, R.id.tvTemperature);
        }
        assertFalse("the first page shows no temperature", temperature.getText().length() == 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The page opens at its top: the temperature is on the screen, not scrolled above it.
        assertTrue("the temperature is not on the screen", onScreen(temperature));

        View window = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }

    private static TextView shownPageText(Activity activity, int id) {
        ViewPager pager = ((MainActivity) activity).getPager();
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) pager.getAdapter();
        Fragment page = adapter == null ? null : adapter.getFragment(pager.getCurrentItem());
        return page == null || page.getView() == null ? null : page.getView().findViewById(id);
    }

    /** Shown, and not wholly outside the window (other pages, or scrolled out of sight). */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void printTexts(View view) {
        // Only what is on the screen.
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
