/*
 * Robolectric checks of the unit conversions, icon and wind lookups and time formatting in
 * WeatherUtils and DateFormatUtils. Most date checks use one fixed instant, MS, with an offset in
 * milliseconds, while the daily block's helpers take seconds and a zone id; the context supplies
 * localized strings and the 12-hour preference.
 */
package com.talletra.weather.free.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talletra.weather.free.app.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UnitsAndDatesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // 2023-11-14 22:13:20 UTC, a Tuesday
    private static final long MS = 1700000000000L;
    /**
     * One hour in milliseconds, the unit of the offsets DateFormatUtils takes.
     */
    private static final int HOUR = 3600000;

    @Test
    public void unitConversionsFromTheServersUnits() {
        // Server temperatures are Fahrenheit: 212 °F is 100 °C, and -40 is the same in both
        // scales.
        assertEquals(100, WeatherUtils.toCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.toCelsius(-40), 1e-9);
        assertEquals(212, WeatherUtils.convertCelsiusToFahrenheit(100), 1e-9);
        // 10 mph times 1.609344 gives 16.09344 km/h, and times 0.44704 gives 4.4704 m/s.
        assertEquals(16.09344, WeatherUtils.mphToKmh(10), 1e-9);
        assertEquals(4.4704, WeatherUtils.mphToMps(10), 1e-9);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        // 1013.25 hPa is one standard atmosphere, 760 mmHg; 1000 hPa is 0.98692 atm, which shows
        // rounding to three decimals.
        assertEquals(760.0, WeatherUtils.hpaToMmHg(1013.25), 1e-9);
        assertEquals(1.0, WeatherUtils.hpaToAtm(1013.25), 1e-9);
        assertEquals(0.987, WeatherUtils.hpaToAtm(1000), 1e-9);
        // Millibars round to one decimal, and formatPressure rounds 1013.6 to a whole "1014".
        assertEquals(1013.3, WeatherUtils.hpaToMbar(1013.25), 1e-9);
        assertEquals("1014", WeatherUtils.formatPressure(1013.6));
    }

    @Test
    public void iconsBackgroundsAndWindDirections() {
        String[] names = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind", "fog", "cloudy",
                "partly-cloudy-day", "partly-cloudy-night", "tornado"};
        Set<Integer> icons = new HashSet<>();
        Set<Integer> backgrounds = new HashSet<>();
        for (String name : names) {
            icons.add(WeatherUtils.getIconResource(name));
            backgrounds.add(WeatherUtils.getBackgroundResource(name));
        }
        // Every condition name must map to its own icon and background; null falls back to
        // tornado's icon.
        assertEquals(names.length, icons.size());
        assertEquals(names.length, backgrounds.size());
        assertEquals(WeatherUtils.getIconResource("tornado"), WeatherUtils.getIconResource(null));

        assertEquals("N", WeatherUtils.getWindDirection(0, context));
        // Bearings round to the nearest of 16 points: 355 gives N, and -20 wraps to 340, nearest
        // to NNW.
        assertEquals("N", WeatherUtils.getWindDirection(355, context));
        assertEquals("E", WeatherUtils.getWindDirection(90, context));
        assertEquals("SW", WeatherUtils.getWindDirection(225, context));
        assertEquals("NNW", WeatherUtils.getWindDirection(-20, context));

        assertEquals("21.0285,105.8542", WeatherUtils.getLocationKey(21.0285, 105.8542));
        // A body that is not a forecast gives null instead of an exception.
        assertNull(WeatherUtils.parseWeatherEntity("<html>busy</html>"));
    }

    @Test
    public void timesAndDatesInThePlacesOffset() {
        assertEquals("22:13", DateFormatUtils.formatTime(MS, 0, "HH:mm"));
        // Adding seven hours crosses midnight, 22:13 becomes 05:13; a 5.5-hour offset gives 03:43;
        // minus five hours gives hour 17 of the same day.
        assertEquals("05:13", DateFormatUtils.formatTime(MS, 7 * HOUR, "HH:mm"));
        assertEquals("03:43", DateFormatUtils.formatTime(MS, (int) (5.5f * HOUR), "HH:mm"));
        assertEquals("23111417", DateFormatUtils.formatTime(MS, -5 * HOUR, "yyMMddHH"));
        // The seven-hour offset moves to the next day, so the weekday is Wed and the day of month
        // 15, while offset zero stays on 14.
        assertEquals("Wed", DateFormatUtils.formatLocalized(MS, 7 * HOUR, "EEE", context));
        assertTrue(DateFormatUtils.formatDate(MS, 7 * HOUR, context).contains("15"));
        assertTrue(DateFormatUtils.formatDate(MS, 0, context).contains("14"));
        assertTrue(DateFormatUtils.formatDateTime(MS, 7 * HOUR, context).contains("Wed"));

        // The clock can pass a minute boundary between the two reads, so the current or the next
        // minute is accepted.
        long now = System.currentTimeMillis();
        String shifted = DateFormatUtils.formatCurrentTime(9 * HOUR, "yyMMddHHmm");
        assertTrue(shifted.equals(DateFormatUtils.formatTime(now, 9 * HOUR, "yyMMddHHmm"))
                || shifted.equals(DateFormatUtils.formatTime(now + 60000, 9 * HOUR, "yyMMddHHmm")));

        assertEquals("05:13", DateFormatUtils.formatTimeOfDay(MS, 7 * HOUR, context));
        // The 12-hour preference is the string "true" and adds an AM/PM marker.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        assertEquals("05:13 AM", DateFormatUtils.formatTimeOfDay(MS, 7 * HOUR, context));

        // Days of the daily block come in seconds and a zone id.
        assertEquals("07:13", WeatherUtils.formatTime(MS, "Asia/Tokyo", "HH:mm"));
        // Daily helpers take seconds: the same instant is already Wednesday in Tokyo but still
        // Tuesday in New York.
        assertEquals("Wed", WeatherUtils.getDayLabel(MS / 1000, "Asia/Tokyo", context));
        assertEquals("Tue", WeatherUtils.getDayLabel(MS / 1000, "America/New_York", context));
        assertNotEquals(WeatherUtils.formatDate(MS / 1000, "Asia/Tokyo", context),
                WeatherUtils.formatDate(MS / 1000, "America/New_York", context));
    }
}
