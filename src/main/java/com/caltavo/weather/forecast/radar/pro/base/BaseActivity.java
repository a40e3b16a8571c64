/*
 * Shared base for the app's activities. A static field tracks the activity created or resumed most
 * recently. A material dialog is built on create, and both dialogs are dismissed on destroy.
 * Network callbacks and back presses are routed into overridable hooks, and activity results are
 * passed on to every attached fragment. A touch released outside a focused EditText hides the soft
 * keyboard.
 */
package com.caltavo.weather.forecast.radar.pro.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.AdRegistry;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.location.LocationCallback;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.unlock.SwipeUnlockListener;

import java.util.List;

/**
 * Common activity base. It registers with both AdRegistry lifecycle hooks in onCreate and
 * unregisters them in onDestroy; keep the two sides matched. Request results (RequestCallback)
 * arrive in onRequestSuccess/onRequestError, and the back key in onBackRequested.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView,
        ActivityListener, SwipeUnlockListener, LocationCallback, RequestCallback,
        Response.ErrorListener {

    /**
     * The activity created or resumed last.
     */
    private static Context currentContext;

    private ProgressDialog progressDialog;
    /**
     * Built once in onCreate through WeatherUtils.createProgressDialog and released in onDestroy.
     */
    private com.afollestad.materialdialogs.MaterialDialog dialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onResume, so getCurrentContext returns whichever activity was
        // created or resumed most recently.
        currentContext = this;

        createDialog();

        AdRegistry.WeatherLifecycleBinder.register(this);
        AdRegistry.WeatherLifecycleObserver.register(this);
    }

    private void createDialog() {
        this.dialog = WeatherUtils.createProgressDialog(this);
    }

    @Override
    protected void onDestroy() {

        // Dialogs are dismissed while their references are still set and then nulled; the registry
        // hooks are released before super.onDestroy, the reverse of onCreate, where they are added
        // after super.onCreate.
        dismissProgressDialog();
        dismissDialog();
        this.dialog = null;
        this.progressDialog = null;

        AdRegistry.WeatherLifecycleBinder.unregister(this);
        AdRegistry.WeatherLifecycleObserver.unregister(this);

        super.onDestroy();
    }

    public void dismissDialog() {

        if (this.dialog != null && this.dialog.isShowing()) {
            try {
                // Exceptions from dismiss are swallowed so teardown in onDestroy continues.
                this.dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public void dismissProgressDialog() {

        if (this.progressDialog != null && this.progressDialog.isShowing()) {

            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentContext = this;
    }

    public static Context getCurrentContext() {
        return currentContext;
    }

    public Context context() {
        return this;
    }

    /**
     * The back key goes to onBackRequested, which subclasses override with their own back order.
     */
    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    /**
     * Default back: the activity's own back handling (pop or finish).
     */
    public synchronized void onBackRequested() {
        super.onBackPressed();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String message) {
        // Network callbacks are forwarded unchanged to the overridable hooks below, which do
        // nothing by default.
        onRequestSuccess(requestType, response, message);
    }

    @Override
    public void onError(RequestType requestType, int code, String errorMessage) {
        onRequestError(requestType, code, errorMessage);
    }

    public void onRequestSuccess(RequestType requestType, String content, String message) {

    }

    public void onRequestError(RequestType requestType, int errorCode, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every non-null attached fragment receives the result first, then the activity's own
        // super handling runs.
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {

            if (fragment != null) {

                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUnlockSwiped() {

    }

    @Override
    public void onLocationChanged() {

    }

    public Context asContext() {
        return this;
    }

    // Hides the soft keyboard when a touch ends outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is captured before dispatch, so the check below runs only when an EditText was
        // focused as the touch began.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        // The touch may also have taken the focus away, leaving nothing to compare.
        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the parent coordinates that getLeft and getTop
            // use: with the view at screen x 100 and left 20, a raw x of 50 gives 50 + 20 - 100 =
            // -30, left of the view, so the touch counts as outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // Only the release of a touch counts; the right edge is exclusive and the bottom edge
            // inclusive.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Any failure while hiding the keyboard is ignored, and the original dispatch
                    // result is still returned.
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * No-op hook that BaseCustomView calls when it is built with this activity as its context.
     */
    public void onBaseViewAttached() {

    }
}
