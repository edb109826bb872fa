/*
 * Drives LocationDetector against the test server and records each callback as a string in events,
 * so both the order and the content of callbacks are asserted as a list. A detection gets an API
 * key, which is stored in preferences, and then asks for the place of the IP; isRequesting stays
 * true until a callback arrives. The timeout tests stop the shared Volley queue so nothing is
 * sent, advance the main looper 11 seconds, and expect one error and a detector that accepts a new
 * detection.
 */
package com.talletra.weather.free.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.LocationNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationDetectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in arrival order; awaitEvents waits on the size of this list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * JSON of the last success, parsed by the first test.
     */
    private String json;

    private final WeatherListener listener = new WeatherListener() {
        @Override
        public void onSuccess(RequestType type, String result, String key) {
            events.add("ok " + type);
            json = result;
        }

        @Override
        public void onError(RequestType type, int code, String message) {
            events.add("error " + type + " " + code + " " + message);
        }
    };

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /**
     * Waits up to 20000 ms for the list to hold count entries.
     */
    private void awaitEvents(int count) throws Exception {
        TestSupport.awaitSize(events, count, 20000);
    }

    @Test
    public void fetchesTheKeyThenThePlaceOfTheIp() throws Exception {
        LocationDetector detector = new LocationDetector(listener);
        detector.detectLocation(context);
        // isRequesting is already true right after detectLocation returns, before any answer.
        assertTrue(detector.isRequesting());
        awaitEvents(1);
        assertEquals("ok CURRENT_LOCATION_IP", events.get(0));
        assertFalse(detector.isRequesting());
        // The key fetched along the way is kept in preferences.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        // The success payload parses into LocationNetwork; the values asserted are the ones the
        // test server returns for the IP lookup.
        LocationNetwork place = new Gson().fromJson(json, LocationNetwork.class);
        assertEquals("Hanoi", place.getCity());
        assertEquals("Vietnam", place.getCountry());
        assertEquals(21.0285, place.getLatitude(), 1e-6);
        assertEquals(105.8542, place.getLongitude(), 1e-6);
    }

    @Test
    public void aTimeoutEndsTheRequestSoDetectionRunsAgain() throws Exception {
        // A key is saved in advance, so this timeout falls on the IP request; the next test saves
        // none, so its timeout falls on the key request.
        PreferenceHelper.saveApiKeyFindLocation(context, "stale-key");
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        LocationDetector detector = new LocationDetector(listener);
        // With the queue stopped nothing is sent, so only the detector's own timeout can end the
        // request.
        queue.stop();
        detector.detectLocation(context);
        // 11 seconds of main-looper time passes the timeout; the single event in the list shows
        // that the error was reported once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(detector.isRequesting());
        assertEquals(Arrays.asList("error CURRENT_LOCATION_IP -101 Detect current location failed."), events);

        // Runs again; the server refuses the stale key.
        queue.start();
        // With the queue running, the second detection sends "stale-key" and gets the same error
        // code as its second event, and isRequesting clears again.
        detector.detectLocation(context);
        assertTrue(detector.isRequesting());
        awaitEvents(2);
        assertEquals("error CURRENT_LOCATION_IP -101 Detect current location failed.", events.get(1));
        assertFalse(detector.isRequesting());
    }

    @Test
    public void aKeyTimeoutEndsTheRequestToo() throws Exception {
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        LocationDetector detector = new LocationDetector(listener);
        queue.stop();
        detector.detectLocation(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The queue is restarted right after the timeout, before the assertions, so it is running
        // again however they turn out.
        queue.start();
        assertFalse(detector.isRequesting());
        assertEquals(Arrays.asList("error CURRENT_LOCATION_IP -101 Detect current location failed."), events);
    }
}
