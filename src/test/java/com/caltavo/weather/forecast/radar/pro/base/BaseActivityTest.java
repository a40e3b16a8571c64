/*
 * Checks the BaseActivity hooks with two bare subclasses built by Robolectric. HookActivity
 * overrides the back, request-success and request-error hooks and keeps what they received in
 * fields, while PlainActivity keeps the default behaviour. Back presses are dispatched as key
 * events, and request results go through the RequestCallback interface the activity implements.
 * The static current context is read after two activities are driven through their lifecycles.
 */
package com.caltavo.weather.forecast.radar.pro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules the screens rest on: the back key reaches the onBackRequested hook (MainActivity's
 * back order, MyLocationActivity's refusal to leave), request results reach onRequestSuccess/
 * onRequestError (the IP lookup of MainActivity), and the fragments' context follows the activity
 * in front.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Records what each hook receives instead of acting on it, so tests can see that a hook ran
     * and that the default behaviour did not.
     */
    public static class HookActivity extends BaseActivity {
        int backRequests;
        String content;
        int errorCode;

        @Override
        public synchronized void onBackRequested() {
            backRequests++;
        }

        @Override
        public void onRequestSuccess(RequestType requestType, String content, String date) {
            // The type prefix shows that the request type and the body arrived together, each in
            // its own parameter.
            this.content = requestType + ":" + content;
        }

        @Override
        public void onRequestError(RequestType requestType, int errorCode, String message) {
            this.errorCode = errorCode;
        }
    }

    public static class PlainActivity extends BaseActivity {
    }

    private static void pressBack(BaseActivity activity) {
        // Sends both halves of a press, down then up, as a hardware key does, so handling on
        // either event is covered.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesToTheHookOnlyAndTheDefaultHookLeaves() {
        HookActivity hooked = Robolectric.buildActivity(HookActivity.class).setup().get();
        pressBack(hooked);
        // One press reaches the hook exactly once, and the activity stays open because the
        // overriding hook does not finish it.
        assertEquals(1, hooked.backRequests);
        assertFalse(hooked.isFinishing());

        PlainActivity plain = Robolectric.buildActivity(PlainActivity.class).setup().get();
        pressBack(plain);
        // Without an override, the default hook finishes the activity.
        assertTrue(plain.isFinishing());
    }

    @Test
    public void aTouchThatTakesTheFocusedFieldAwayIsDelivered() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).setCurrentFocus(field);
        // The touch's handling removes the field, and the focus goes with it.
        field.setOnTouchListener((v, event) -> {
            // Replaces the whole content, detaching the focused field while its own touch event is
            // still being dispatched.
            activity.setContentView(new View(activity));
            shadowOf(activity).setCurrentFocus(null);
            return true;
        });
        // True means the listener's result reached the caller, although the view that held the
        // focus was gone and the focus cleared during dispatch.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    @Test
    public void requestResultsReachTheRequestHooks() {
        HookActivity activity = Robolectric.buildActivity(HookActivity.class).setup().get();
        // Assigned to the interface type, so the calls go through RequestCallback's onSuccess and
        // onError and reach the hooks only by the activity's forwarding.
        RequestCallback callback = activity;
        callback.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"city\":\"Lyon\"}", "");
        callback.onError(RequestType.CURRENT_LOCATION_IP, -101, "");
        assertEquals("CURRENT_LOCATION_IP:{\"city\":\"Lyon\"}", activity.content);
        // The error code arrives unchanged.
        assertEquals(-101, activity.errorCode);
    }

    @Test
    public void currentContextFollowsTheActivityInFront() {
        ActivityController<PlainActivity> first = Robolectric.buildActivity(PlainActivity.class).setup();
        ActivityController<HookActivity> second = Robolectric.buildActivity(HookActivity.class).setup();
        // The activity set up last is the current one.
        assertSame(second.get(), BaseActivity.getCurrentContext());
        second.pause();
        // Pausing the second and resuming the first makes the first current again, so the value
        // follows resume order, not creation order.
        first.pause().resume();
        assertSame(first.get(), BaseActivity.getCurrentContext());
    }
}
