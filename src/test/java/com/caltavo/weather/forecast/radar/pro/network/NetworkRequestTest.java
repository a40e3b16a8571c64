/*
 * Runs the request classes WeatherRequester, NetworkRequester and LocationDetector against the
 * server named by the weather.server property, each reporting to an Answer that records one
 * callback. Each test starts a request, and Answer.await turns the main looper until a callback
 * has arrived. The test then parses the reply JSON with Gson into the model classes and checks
 * fields. The error tests check which failures come back through onError, and with which code
 * (-101 or 201). noServerBecomesErrors points the property at a closed port and restores it in a
 * finally block, so the other tests still reach the server.
 */
package com.caltavo.weather.forecast.radar.pro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.LocationNetwork;
import com.caltavo.weather.forecast.radar.pro.models.address.AddressLocation;
import com.caltavo.weather.forecast.radar.pro.models.address.CurrentLocation;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/**
 * The request layer against the weather proxy replacement (stubs/proxy), which `mvn test` starts and
 * points the app at through the weather.server property.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    /**
     * The Robolectric application; PreferenceHelper reads and writes the stored IP-lookup key
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What one request handed back, waited for while the main looper delivers Volley's answers. */
    static class Answer implements RequestCallback {
        RequestType type;
        String response;
        String message;
        int code;
        /**
         * Both callbacks set done, and await polls it; after an error, response stays null, and
         * after a success, code stays 0.
         */
        boolean done;

        @Override
        public void onSuccess(RequestType requestType, String response, String message) {
            type = requestType;
            this.response = response;
            this.message = message;
            done = true;
        }

        @Override
        public void onError(RequestType requestType, int code, String errorMessage) {
            type = requestType;
            this.code = code;
            message = errorMessage;
            done = true;
        }

        /**
         * Up to 200 rounds of idling the main looper and sleeping 50 ms, so 200 × 50 ms = 10 s,
         * the limit named in the failure message; without the idle, Volley's answer is never
         * delivered and done never flips.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Returning this lets a test chain the wait and the read, as in invalid.await().code.
            assertTrue("no answer within 10 s", done);
            return this;
        }
    }

    @Test
    public void forecastForAPlace() throws Exception {
        Answer answer = new Answer();
        WeatherRequester requester = new WeatherRequester(answer);
        // The key is handed back as the success message, which the assertions below check.
        requester.setRequestKey("48.8566,2.3522");
        // The last argument is the time of the previous update; 0 lies far more than 30 minutes
        // back, so the request goes out.
        requester.getWeatherIfOlderThan30Min(48.8566, 2.3522, 0);

        answer.await();
        assertEquals(RequestType.WEATHER_REQUEST, answer.type);
        assertEquals("48.8566,2.3522", answer.message);
        WeatherEntity weather = new Gson().fromJson(answer.response, WeatherEntity.class);
        assertEquals("Europe/Paris", weather.getTimezone());
        // The offset is a string and is parsed as a float; Paris is at least one hour ahead of
        // UTC.
        assertTrue(Float.parseFloat(weather.getOffset()) >= 1);
        assertTrue(weather.getHourly().getData().size() >= 25);
        assertEquals(8, weather.getDaily().getData().size());
        DataDay today = weather.getDaily().getData().get(0);
        assertTrue(today.getSunriseTime() < today.getSunsetTime());
        assertTrue(today.getTemperatureMin() <= today.getTemperatureMax());
    }

    @Test
    public void onePastDayHasTheHoursOfThatDayInThePlacesZone() throws Exception {
        // 8 March 2026 in New York: the clocks go forward, so that day has 23 hours.
        long midnight = 1772946000L;
        Answer answer = new Answer();
        new WeatherRequester(answer).requestHourlyWeather(40.7128, -74.006, midnight);

        answer.await();
        assertEquals(RequestType.WEATHER_REQUEST_HOURLY, answer.type);
        // For an hourly request the requested time, as a string, comes back as the message.
        assertEquals(String.valueOf(midnight), answer.message);
        WeatherEntity day = new Gson().fromJson(answer.response, WeatherEntity.class);
        assertEquals("America/New_York", day.getTimezone());
        // The entries count the place's local day, so a fixed 24 hours would fail here.
        assertEquals(23, day.getHourly().getData().size());
        assertEquals(midnight, day.getHourly().getData().get(0).getTime());
        assertEquals(midnight, day.getDaily().getData().get(0).getTime());
    }

    @Test
    public void geocodingAName() throws Exception {
        Answer answer = new Answer();
        // The name carries a non-ASCII letter, and the first result must return it intact.
        new NetworkRequester().requestWithType(WeatherApiUrls.getAddressGeocodeUrl("São Paulo"),
                "GEOCODE", true, answer, RequestType.ADDRESS_DETAILS);

        answer.await();
        assertEquals(RequestType.ADDRESS_DETAILS, answer.type);
        AddressLocation place = new Gson().fromJson(answer.response, CurrentLocation.class).getResults().get(0);
        assertEquals("São Paulo, Brazil", place.getFormatted_address());
    }

    @Test
    public void reverseGeocodingCoordinates() throws Exception {
        Answer answer = new Answer();
        new NetworkRequester().requestWithType(WeatherApiUrls.getReverseGeocodeUrl(35.7, 139.7),
                "GET_ADDRESS_FROM_LAT_LNG", true, answer, RequestType.ADDRESS_DETAILS);

        answer.await();
        AddressLocation place = new Gson().fromJson(answer.response, CurrentLocation.class).getResults().get(0);
        assertEquals("Tokyo, Japan", place.getFormatted_address());
        // The third address component is expected to be the country: short name JP, with country
        // among its types.
        assertEquals("JP", place.address_components.get(2).short_name);
        assertTrue(place.address_components.get(2).types.contains("country"));
    }

    @Test
    public void ipLookupFetchesTheKeyThenThePlace() throws Exception {
        // Precondition: no key is stored yet, so detectLocation has to fetch one before the place
        // lookup, and the key is then kept.
        assertTrue(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        Answer answer = new Answer();
        LocationDetector detector = new LocationDetector(answer);
        detector.detectLocation(context);

        answer.await();
        assertEquals(RequestType.CURRENT_LOCATION_IP, answer.type);
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        assertTrue(answer.response.contains("country_code"));
        LocationNetwork place = new Gson().fromJson(answer.response, LocationNetwork.class);
        assertFalse(place.getCity().isEmpty());
        assertFalse(place.getCountry().isEmpty());
        // Once the answer is in, the detector no longer reports itself busy.
        assertFalse(detector.isRequesting());
    }

    @Test
    public void repliesTheCodeRejectsBecomeErrors() throws Exception {
        // Data younger than 30 minutes: no request, -101.
        Answer fresh = new Answer();
        // A last update 20 minutes ago is 1,200,000 ms, under 30 minutes, so onError(-101) arrives
        // at once with no request; done is therefore checked without await.
        new WeatherRequester(fresh).getWeatherIfOlderThan30Min(48.8566, 2.3522, System.currentTimeMillis() - 20 * 60000);
        assertTrue(fresh.done);
        assertEquals(-101, fresh.code);

        // A forecast reply without timezone and hourly (the service refuses the coordinates).
        Answer invalid = new Answer();
        // Latitude 91 lies outside the valid range of -90 to 90.
        new WeatherRequester(invalid).getWeatherIfOlderThan30Min(91, 0, 0);
        assertEquals(-101, invalid.await().code);
        assertEquals(RequestType.WEATHER_REQUEST, invalid.type);

        // An IP-lookup reply without country_code (a key the lookup refuses).
        PreferenceHelper.saveApiKeyFindLocation(context, "revoked-key");
        Answer refused = new Answer();
        LocationDetector detector = new LocationDetector(refused);
        detector.detectLocation(context);
        assertEquals(-101, refused.await().code);
        assertEquals("Detect current location failed.", refused.message);
        assertFalse(detector.isRequesting());
    }

    @Test
    public void noServerBecomesErrors() throws Exception {
        int port;
        // Binding to port 0 gets a free port from the system; the socket closes when the try block
        // ends, so nothing listens there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String server = System.getProperty("weather.server");
        // This only takes effect because the requests below read the property when they build
        // their URLs.
        System.setProperty("weather.server", "http://127.0.0.1:" + port);
        try {
            Answer forecast = new Answer();
            new WeatherRequester(forecast).getWeatherIfOlderThan30Min(48.8566, 2.3522, 0);
            assertEquals(-101, forecast.await().code);

            Answer geocode = new Answer();
            new NetworkRequester().requestWithType(WeatherApiUrls.getReverseGeocodeUrl(35.7, 139.7),
                    "GET_ADDRESS_FROM_LAT_LNG", true, geocode, RequestType.ADDRESS_DETAILS);
            // The geocoding path reports a failed connection with code 201, while the forecast and
            // key paths report -101.
            assertEquals(201, geocode.await().code);

            Answer key = new Answer();
            new LocationDetector(key).detectLocation(context);
            assertEquals(-101, key.await().code);
            // The key fetch failed, so nothing was stored.
            assertTrue(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        } finally {
            // The earlier value is restored, or cleared when there was none, so that later tests
            // reach the server again.
            if (server == null) System.clearProperty("weather.server");
            else System.setProperty("weather.server", server);
        }
    }
}
