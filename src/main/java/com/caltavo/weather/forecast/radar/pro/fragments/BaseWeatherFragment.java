/*
 * Provides a fragment base that gives every weather, request, Volley error, unlock, location and
 * screen callback an empty body, so subclasses override only the ones they use. It reads unit and
 * clock preferences as strings parsed to booleans. It resolves its context through BaseActivity
 * instead of the attached host. Creation registers the fragment with three AdRegistry registries,
 * and destruction removes it from the same three.
 */
package com.caltavo.weather.forecast.radar.pro.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.base.BaseActivity;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.weather.AdRegistry;
import com.caltavo.weather.forecast.radar.pro.weather.WeatherListener;
import com.caltavo.weather.forecast.radar.pro.weather.WeatherSyncHelper;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.location.LocationCallback;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.screen.ScreenLifecycleListener;
import com.caltavo.weather.forecast.radar.pro.weather.listeners.unlock.SwipeUnlockListener;

public class BaseWeatherFragment extends androidx.fragment.app.Fragment
        implements WeatherListener,
        RequestCallback,
        Response.ErrorListener,
        SwipeUnlockListener,
        LocationCallback,
        ScreenLifecycleListener {

    /**
     * Captured once when the fragment object is constructed, so it holds whatever
     * MainActivity.getInstance() returned at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    public void showToast(String message) {
        // Prepending "" turns a null message into the text "null" instead of passing null to
        // makeText.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    public boolean is12HourFormat() {
        // Boolean.parseBoolean returns true only for the text "true" in any letter case, so a
        // missing key (null) or any other stored string reads as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    @Override
    public Context getContext() {
        // Every getContext() call here and in subclasses goes through
        // BaseActivity.getCurrentContext(), including the three preference reads, rather than
        // using the fragment's own host.
        return BaseActivity.getCurrentContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is built around this fragment but is not kept in a field here.
        new WeatherSyncHelper(this);
        AdRegistry.WeatherLifecycleBinder.register(this);
        AdRegistry.WeatherLifecycleObserver.register(this);
        AdRegistry.UnlockListenerRegistry.register(this);

    }

    @Override
    public void onDestroy() {
        // Mirrors the three registrations in onCreate and runs them before super.onDestroy.
        AdRegistry.WeatherLifecycleBinder.unregister(this);
        AdRegistry.WeatherLifecycleObserver.unregister(this);
        AdRegistry.UnlockListenerRegistry.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMsg) {

    }

    @Override
    public void onSuccess(RequestType requestType, String result, String key) {

    }

    @Override
    public void onWeatherChanged() {

    }

    @Override
    public void refreshSunTimes() {

    }

    @Override
    public void refreshTemperatures() {

    }

    @Override
    public void refreshWindAndPrecip() {

    }

    @Override
    public void onLocationChanged() {

    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void onScreenOff() {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

}
