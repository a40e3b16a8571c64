/*
 * Calls the storage and formatting helpers directly against Robolectric's application context,
 * with no screen involved. The tests cover the weather and hourly caches and their update marks,
 * the saved address list with the current location, unit conversions and time texts. Each test
 * states a rule as an input and its expected output, so a changed key format, order or rounding
 * fails an assertion. The device's default zone and locale are saved before each test and restored
 * after it, because one test replaces them.
 */
package com.caltavo.weather.forecast.radar.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules of the settings store, the weather cache, the unit conversions and the time texts.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

    private Context context;
    private TimeZone deviceZone;
    private Locale deviceLocale;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // These are read before any test changes them. Both are JVM-wide, so without tearDown they
        // would carry into later tests.
        deviceZone = TimeZone.getDefault();
        deviceLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
        Locale.setDefault(deviceLocale);
    }

    /**
     * Builds a place with only a name and a geometry. The cache key and the id lookups are built
     * from that geometry.
     */
    private static Address address(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * Besides the zone, the updated time is the only value the assertions read, so a reset mark
     * shows up as 0.
     */
    private static WeatherEntity weather(long updatedTime) {
        WeatherEntity entity = new WeatherEntity();
        entity.setTimezone("Europe/London");
        entity.setUpdatedTime(updatedTime);
        return entity;
    }

    @Test
    public void weatherCacheIsKeyedByLatLngAndHonoursNeedUpdateMarks() throws Exception {
        Address london = address("London", 51.5, -0.12);
        // Every writer builds the key as lat + "," + lng; the readers must find it under the same text.
        assertEquals("51.5,-0.12", WeatherUtils.buildLocationKey(51.5, -0.12));
        assertEquals("51.5,-0.12", ApplicationModules.getAddressId(london));

        ApplicationModules cache = ApplicationModules.getInstants();
        long saved = System.currentTimeMillis();
        cache.saveWeatherData(context, "51.5,-0.12", weather(saved));
        cache.saveWeatherData(context, "48.85,2.35", weather(saved));
        // The key is rebuilt here by concatenation. Java prints 51.5 and -0.12 as written, so the
        // text matches the saved key.
        assertEquals("Europe/London", cache.getWeatherData(context, 51.5 + "," + -0.12).getTimezone());
        assertEquals(saved, cache.getWeatherData(context, "51.5,-0.12").getUpdatedTime());
        assertNull(cache.getWeatherData(context, "1.0,2.0"));

        // A new current location marks only the current place's entry as needing an update.
        PreferenceHelper.saveObjectSPR(london, "KEY_OBJECT_ADDRESS", context);
        // The pause puts the mark's clock reading strictly after the save's, so the two cannot be
        // equal in milliseconds.
        Thread.sleep(5);
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
        // Only London's entry reads 0, because London was just saved as the current address. Paris
        // keeps its saved time.
        assertEquals(0, cache.getWeatherData(context, "51.5,-0.12").getUpdatedTime());
        assertEquals(saved, cache.getWeatherData(context, "48.85,2.35").getUpdatedTime());

        // 3 marks every place; an entry saved after the mark is fresh again.
        Thread.sleep(5);
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);
        assertEquals(0, cache.getWeatherData(context, "48.85,2.35").getUpdatedTime());
        // This time is one millisecond ahead of the clock, so it cannot equal the mark's. The read
        // gives it back unchanged.
        long later = System.currentTimeMillis() + 1;
        cache.saveWeatherData(context, "48.85,2.35", weather(later));
        assertEquals(later, cache.getWeatherData(context, "48.85,2.35").getUpdatedTime());
    }

    @Test
    public void hourlyCacheIsKeyedByTheDayAndDropsEndedDays() {
        ApplicationModules cache = ApplicationModules.getInstants();
        // The value is in seconds, not milliseconds, and its text form is the hourly cache's key.
        long today = System.currentTimeMillis() / 1000L;
        // 7 × 24 × 3600 = 604800 seconds, a full week earlier, so this day has surely ended.
        long lastWeek = today - 7 * 24 * 3600;
        // WeatherRequester hands the day's time back as text; the page reads it back as a long.
        cache.saveHourlyWeatherData(context, String.valueOf(today), weather(1));
        cache.saveHourlyWeatherData(context, String.valueOf(lastWeek), weather(2));
        assertNotNull(cache.getHourlyWeatherData(context, today));
        assertNotNull(cache.getHourlyWeatherData(context, lastWeek));

        // Clearing keeps today's entry and drops only the entry from a week ago.
        cache.clearOldDataOfHourlyWeather(context);
        assertNotNull(cache.getHourlyWeatherData(context, today));
        assertNull(cache.getHourlyWeatherData(context, lastWeek));
    }

    @Test
    public void addressListPutsTheCurrentLocationFirstOnlyWhileItIsOn() {
        // Robolectric gives each test a fresh application, so no list is saved yet.
        assertNull(Preference.getAddressList(context));
        // On from the first run: before it is found, an entry without name or geometry stands for it.
        List<Address> list = ApplicationModules.getAddressList(context);
        assertEquals(1, list.size());
        assertTrue(list.get(0).isCurrentAddress);
        assertNull(list.get(0).getFormatted_address());
        assertNull(list.get(0).getGeometry());

        Preference.saveAddressList(context, new ArrayList<>(Arrays.asList(
                address("Paris", 48.85, 2.35), address("Rome", 41.9, 12.5), address("Oslo", 59.9, 10.7))));
        // The detected place is saved, but while detection is off it must not appear. The list is
        // the three saved places in their saved order.
        PreferenceHelper.saveObjectSPR(address("Here", 40.0, -3.7), "KEY_OBJECT_ADDRESS", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);

        list = ApplicationModules.getAddressList(context);
        assertEquals(3, list.size());
        assertEquals("Paris", list.get(0).getFormatted_address());

        // Turning detection back on puts the detected place ahead of the saved ones, making four
        // entries.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        list = ApplicationModules.getAddressList(context);
        assertEquals(4, list.size());
        assertEquals("Here", list.get(0).getFormatted_address());
        assertTrue(list.get(0).isCurrentAddress);
        // 40.0 prints with its ".0", so the current place's id is "40.0,-3.7" and the lookup by id
        // finds it.
        assertEquals("Here", WeatherUtils.getAddressById(context, "40.0,-3.7").getFormatted_address());

        // Deleting works on the saved list only, by its index or by the name.
        Preference.removeDataBase(context, 1);
        // Index 1 of the saved list is Rome. Once Oslo is also removed by name, only Paris stays
        // saved, and it comes second after the current place.
        Preference.removeAddressInDB(context, "Oslo");
        list = ApplicationModules.getAddressList(context);
        assertEquals(2, list.size());
        assertEquals("Paris", list.get(1).getFormatted_address());
    }

    @Test
    public void unitConversionsFromTheForecastUnits() {
        // (212 − 32) × 5 / 9 = 100. −40 is where both scales meet, and 77 °F gives exactly 25.
        assertEquals(100.0, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40.0, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(25, Math.round(WeatherUtils.fahrenheitToCelsius(77)));
        // 10 mph is about 16.09 km/h and 4.47 m/s. One inch is 25.4 mm.
        assertEquals(16.09, WeatherUtils.mphToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.mphToMps(10), 0.01);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        // 1013.25 hPa is one standard atmosphere, or 760 mmHg. Millibars equal hectopascals and
        // are shown as the whole number 1013.
        assertEquals("760", WeatherUtils.hpaToMmHg(1013.25));
        assertEquals("1013", WeatherUtils.hpaToMbar(1013.25));
        // 1000 / 1013.25 ≈ 0.987. The text may use a comma as its decimal mark, so the comma is
        // turned into a point before parsing.
        assertEquals(0.987, Double.parseDouble(WeatherUtils.hpaToAtm(1000).replace(',', '.')), 1e-9);
        // 355° rounds to north and 90° is east. 202.5° is the centre of south-south-west among the
        // sixteen points.
        assertEquals("N", WeatherUtils.getWindDirection(355, context));
        assertEquals("E", WeatherUtils.getWindDirection(90, context));
        assertEquals("SSW", WeatherUtils.getWindDirection(202.5, context));

        // With unit 1 the mph value is shown as it comes, 10. With unit 2, 10 mph becomes 4.47
        // m/s, shown as the whole number 4.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        assertEquals("10 mph", WeatherUtils.formatWindSpeed(context, 10));
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
        assertEquals("4 m/s", WeatherUtils.formatWindSpeed(context, 10));
    }

    @Test
    public void timesShowInThePlacesZoneWhateverTheDevicesZone() {
        // The device's zone and locale are far from Tokyo, so the expected texts can only come
        // from the offset or zone passed in.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        long noonUtc = 1781611200000L; // 2026-06-16 12:00 UTC
        int tokyoOffset = 9 * 3600 * 1000;
        // Noon UTC plus the 9-hour offset is 21:00. The 12-hour pattern writes the same instant as
        // 09:00 PM.
        assertEquals("21:00", TimeFormatter.formatTime(noonUtc, tokyoOffset, "HH:mm"));
        assertEquals("09:00 PM", TimeFormatter.format(noonUtc, tokyoOffset, "hh:mm a"));
        assertEquals("Jun 16", TimeFormatter.formatDate(noonUtc, tokyoOffset, context));
        assertEquals("Tue", WeatherUtils.formatDate(noonUtc, "Asia/Tokyo", "EEE"));
        // Six hours past noon UTC is 18:00 UTC, which is 03:00 of the next day in Tokyo, so the
        // label names the next day.
        assertEquals("Wed, Jun 17", WeatherUtils.formatDayLabel(noonUtc / 1000 + 6 * 3600, "Asia/Tokyo", context));

        // The 12-hour flag is stored as the text "true". With it set, formatHour gives the 12-hour
        // form instead of 21:00.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        assertEquals("09:00 PM", TimeFormatter.formatHour(noonUtc, tokyoOffset, context));
    }
}
