package com.caltavo.weather.forecast.radar.pro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Saved places and forecasts in the shapes the app stores, for the lock-screen and widget tests. */
public final class LockWidgetsFixtures {
    public static final Address OSLO = address("Oslo, Norway", 59.91, 10.75);
    public static final Address BERGEN = address("Bergen, Norway", 60.39, 5.32);

    private LockWidgetsFixtures() {
    }

    public static Address address(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Saves the places as the user's address list. */
    public static void saveAddresses(Context context, Address... addresses) {
        ArrayList<Address> list = new ArrayList<>();
        for (Address address : addresses) {
            list.add(address);
        }
        Preference.saveAddressList(context, list);
        // Auto-detect is turned off, so the saved places are the only pages.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
    }

    /** A forecast (°F) whose current hour is now, with eight hours and one day. */
    public static WeatherEntity forecast(String summary, double temperature) {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder hours = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            hours.append(i == 0 ? "" : ",").append("{\"time\":").append(now + 3600 * i)
                    .append(",\"summary\":\"").append(summary).append("\",\"icon\":\"rain\",\"temperature\":")
                    .append(temperature + i).append('}');
        }
        return WeatherUtils.parseWeather("{\"timezone\":\"Europe/Oslo\",\"offset\":\"1\","
                + "\"currently\":{\"time\":" + now + ",\"summary\":\"" + summary + "\",\"icon\":\"rain\","
                + "\"temperature\":" + temperature + ",\"apparentTemperature\":" + temperature
                + ",\"dewPoint\":41,\"humidity\":0.47,\"pressure\":1012,\"windSpeed\":10,\"windBearing\":90,"
                + "\"cloudCover\":0.4,\"uvIndex\":3,\"precipIntensity\":0.01},"
                + "\"hourly\":{\"data\":[" + hours + "]},\"daily\":{\"data\":[{\"time\":" + now
                + ",\"icon\":\"rain\",\"temperatureMin\":41,\"temperatureMax\":59,\"sunriseTime\":" + now
                + ",\"sunsetTime\":" + (now + 30000) + "}]}}");
    }

    /** Caches a forecast for the place as the app does, stamped updatedAgoMs before now. */
    public static WeatherEntity cacheWeather(Context context, Address address, WeatherEntity weather, long updatedAgoMs) {
        weather.setUpdatedTime(System.currentTimeMillis() - updatedAgoMs);
        weather.setAddressFormatted(address.getFormatted_address());
        ApplicationModules.getInstants().saveWeatherData(context, key(address), weather);
        return weather;
    }

    public static String key(Address address) {
        return address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
    }

    /** Runs the main looper (and lets background tasks and the proxy answer) until done, up to 10 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
