/*
 * Checks WeatherRequester against the test server: the full forecast, one day of hours, the
 * freshness rules that skip a request, and timeouts. Callbacks are recorded as strings in events,
 * and the last JSON and key are kept for parsing; waits poll the size of the list. The timeout
 * test stops the shared queue, advances the main looper past each timeout, and then restarts the
 * queue to show that the timed-out requests never answer later.
 */
package com.talletra.weather.free.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherRequesterTest {

    /**
     * The server answers these coordinates in the Asia/Ho_Chi_Minh zone with offset 7, as the
     * first test asserts.
     */
    private static final double LAT = 21.0285, LNG = 105.8542;
    private final List<String> events = new ArrayList<>();
    private String json, key;

    private final WeatherListener listener = new WeatherListener() {
        @Override
        public void onSuccess(RequestType type, String result, String k) {
            events.add("ok " + type);
            json = result;
            key = k;
        }

        @Override
        public void onError(RequestType type, int code, String message) {
            events.add("error " + type + " " + code);
        }
    };

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    private void awaitEvents(int count) throws Exception {
        TestSupport.awaitSize(events, count, 15000);
    }

    @Test
    public void forecastReachesOnSuccessAndParsesIntoWeatherEntity() throws Exception {
        // A last-update time of 0 lies far outside the freshness window, so the request is sent.
        new WeatherRequester(listener).getWeatherData(LAT, LNG, 0);
        awaitEvents(1);
        assertEquals("ok WEATHER_REQUEST", events.get(0));
        // The full forecast comes back with an empty key.
        assertEquals("", key);
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(json);
        assertNotNull(weather.getCurrently());
        // The server's forecast holds 49 hours and 8 days.
        assertEquals(49, weather.getHourly().getData().size());
        assertEquals(8, weather.getDaily().getData().size());
        assertEquals("Asia/Ho_Chi_Minh", weather.getTimezone());
        assertEquals(7f, Float.parseFloat(weather.getOffset()), 0f);
    }

    @Test
    public void oneDayOfHoursComesBackUnderItsTime() throws Exception {
        // Current time in seconds, the unit of the hourly request and of the DataHour times.
        long time = System.currentTimeMillis() / 1000;
        new WeatherRequester(listener).getWeatherDataHourly(LAT, LNG, time);
        awaitEvents(1);
        assertEquals("ok WEATHER_REQUEST_HOURLY", events.get(0));
        // The hourly answer carries the requested time, as text, as its key.
        assertEquals(String.valueOf(time), key);
        WeatherEntity day = WeatherUtils.parseWeatherEntity(json);
        List<DataHour> hours = day.getHourly().getData();
        assertEquals(24, hours.size());
        // Adding the 7-hour offset to the first hour's UTC seconds must give a multiple of 86400,
        // so the list starts at local midnight; for example, 17:00 UTC becomes 00:00 local.
        long localMidnight = hours.get(0).getTime() + 7 * 3600;
        assertEquals(0, localMidnight % 86400);
        // The requested time lies within the 24 hours, from the start of the first hour to one
        // hour after the start of the last.
        assertTrue(time >= hours.get(0).getTime() && time < hours.get(23).getTime() + 3600);
    }

    @Test
    public void dataInsideTheFreshnessWindowIsNotFetched() throws Exception {
        long now = System.currentTimeMillis();
        WeatherRequester requester = new WeatherRequester(listener);
        // 14 minutes is inside getWeatherData's 15-minute window, and 29 minutes is inside the
        // half-hour variant's window; both report -101 synchronously without a request, so nothing
        // is awaited, and both use the WEATHER_REQUEST type.
        requester.getWeatherData(LAT, LNG, now - 14 * 60 * 1000);
        requester.getWeatherDataHalfHourCache(LAT, LNG, now - 29 * 60 * 1000);
        assertEquals(Arrays.asList("error WEATHER_REQUEST -101", "error WEATHER_REQUEST -101"), events);
        // 31 minutes is past the half-hour window, so this call goes to the server and answers ok.
        requester.getWeatherDataHalfHourCache(LAT, LNG, now - 31 * 60 * 1000);
        awaitEvents(3);
        assertEquals("ok WEATHER_REQUEST", events.get(2));
    }

    @Test
    public void timeoutsCancelTheirRequestAndFreeTheRequester() throws Exception {
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        WeatherRequester requester = new WeatherRequester(listener);
        // With the queue stopped, both requests can only end through their own timeouts.
        queue.stop();
        requester.getWeatherData(LAT, LNG, 0);
        // Each 11-second advance passes one request's timeout before the next request starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        requester.getWeatherDataHourly(LAT, LNG, System.currentTimeMillis() / 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Each timeout reports -101 under its own request type.
        assertEquals(Arrays.asList("error WEATHER_REQUEST -101", "error WEATHER_REQUEST_HOURLY -101"), events);

        queue.start();
        requester.getWeatherData(LAT, LNG, 0);
        awaitEvents(3);
        // A further 1500 ms after the third event gives any late answer from the earlier requests
        // time to show up as a fourth event.
        TestSupport.idleFor(1500);
        // The timed-out requests were cancelled: only the new forecast answers.
        assertEquals(Arrays.asList("error WEATHER_REQUEST -101", "error WEATHER_REQUEST_HOURLY -101",
                "ok WEATHER_REQUEST"), events);
    }
}
