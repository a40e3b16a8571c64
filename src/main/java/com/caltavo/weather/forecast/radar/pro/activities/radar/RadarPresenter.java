/*
 * Supplies RadarView with the location name and a unit settings object. start first builds
 * AppSettings from the Fahrenheit check and the saved wind speed unit, which defaults to
 * WindSpeed.Kmh's text. It then passes the address to the view when the address is not null.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.base.BasePresenter;
import com.caltavo.weather.forecast.radar.pro.models.AppSettings;
import com.caltavo.weather.forecast.radar.pro.models.WindSpeed;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {

    private String addressName = "";
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private AppSettings settings;
    private Context context;

    /**
     * Only context and addressName are stored.
     */
    RadarPresenter(Context context, String addressName, Double lat, Double lng) {
        this.context = context;
        this.addressName = addressName;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadSettings();
        sendAddressToView();
    }

    private void sendAddressToView() {
        try {
            // A null address, as when the intent lacked ADDRESS_NAME, sends nothing; any exception
            // thrown by the view is logged and swallowed.
            if (addressName != null) {
                getView().showAddress(addressName);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        if (WeatherUtils.isFahrenheit(context)) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }

        this.windSpeedUnit = SharedPreference.getString(context,
                "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        // onSettingsLoaded is skipped while no view is attached.
        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }
}
