/*
 * Stores Oslo (59.91, 10.75) as the only saved place with auto-detect off and, unless the age is
 * negative, caches a forecast for it under the same "lat,lng" key the app uses. The forecast is
 * built as JSON text with times in epoch seconds, parsed by WeatherUtils.parseWeather, stamped
 * with an updated time in milliseconds and saved through ApplicationModules.
 */
package com.caltavo.weather.forecast.radar.pro;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import java.util.ArrayList;

/** One saved place (Oslo) with its forecast cached the way the app stores it. */
public final class SettingsNewsFixtures {
    /**
     * Formatted address that the tests compare with page titles, notification text and the widget
     * extra.
     */
    public static final String OSLO = "Oslo, Norway";

    /** Saves Oslo as the only address and caches a forecast of 50 °F, light rain, updated ageMs ago
     * (none when ageMs is negative). */
    public static Address saveOslo(Context context, long ageMs) {
        Address address = new Address();
        address.setFormatted_address(OSLO);
        address.setGeometry(new Geometry(new Location(59.91, 10.75)));
        ArrayList<Address> list = new ArrayList<>();
        list.add(address);
        Preference.saveAddressList(context, list);
        // Auto-detect is turned off, so the saved places are the only pages.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // A negative age leaves the place saved with no weather at all, so whatever reads it must
        // fetch the forecast itself.
        if (ageMs < 0) {
            return address;
        }
        // Seconds, as every time in the JSON is; hour i sits at now + 3600·i, so the eight entries
        // cover the next seven hours.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder hours = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            hours.append(i == 0 ? "" : ",").append("{\"time\":").append(now + 3600 * i)
                    .append(",\"summary\":\"Light rain\",\"icon\":\"rain\",\"temperature\":50}");
        }
        WeatherEntity weather = WeatherUtils.parseWeather("{\"timezone\":\"Europe/Oslo\",\"offset\":\"1\","
                + "\"currently\":{\"time\":" + now + ",\"summary\":\"Light rain\",\"icon\":\"rain\",\"temperature\":50,"
                + "\"apparentTemperature\":50,\"dewPoint\":41,\"humidity\":0.47,\"pressure\":1012,\"windSpeed\":10,"
                + "\"windBearing\":90,\"precipType\":\"rain\",\"precipProbability\":0.4,\"precipIntensity\":0.01,\"uvIndex\":3},"
                + "\"hourly\":{\"data\":[" + hours + "]},"
                + "\"daily\":{\"data\":[{\"time\":" + now + ",\"icon\":\"rain\",\"temperatureMin\":41,\"temperatureMax\":59,"
                + "\"pressure\":1012,\"sunriseTime\":" + now + ",\"sunsetTime\":" + (now + 30000) + "}]}}");
        // Milliseconds, unlike the JSON times: an ageMs of 0 makes the cache look fresh.
        weather.setUpdatedTime(System.currentTimeMillis() - ageMs);
        weather.setAddressFormatted(OSLO);
        // Same text that LockWidgetsFixtures.key builds: 59.91 + "," + 10.75 gives "59.91,10.75".
        ApplicationModules.getInstants().saveWeatherData(context, "59.91,10.75", weather);
        return address;
    }
}
