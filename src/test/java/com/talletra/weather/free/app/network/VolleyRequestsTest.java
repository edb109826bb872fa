/*
 * Sends Volley GETs through VolleyRequests to five targets and checks how each outcome is
 * reported. HTTP and connection failures reach WeatherListener.onError with a code and "Network
 * Error", a success reaches onSuccess with the body, and the callback form reports false together
 * with the Volley error. Each result is stored in a map under its tag, and the test waits until
 * all five are there, so the requests run concurrently and their order does not matter.
 */
package com.talletra.weather.free.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VolleyRequestsTest {

    /**
     * Outcome per tag; a second answer for the same tag would overwrite the first.
     */
    private final Map<String, String> results = new HashMap<>();

    /**
     * Every request here is typed ADDRESS_DETAILS, so the type is the same in every result and
     * only the code tells the failures apart.
     */
    private void get(String url, final String tag) {
        new VolleyRequests().requestGetWithListener(url, tag, true, new WeatherListener() {
            @Override
            public void onSuccess(RequestType type, String json, String key) {
                results.put(tag, "ok " + type + " " + json);
            }

            @Override
            public void onError(RequestType type, int code, String message) {
                results.put(tag, type + " " + code + " " + message);
            }
        }, RequestType.ADDRESS_DETAILS);
    }

    @Test
    public void errorsAreMappedToTheirCodes() throws Exception {
        TestSupport.startServer();
        // Port 0 makes the OS pick a free port; closing the socket leaves that port with nothing
        // listening, so requests to it cannot connect.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();

        get(UrlBuilder.locationUrl("wrong-key"), "auth");
        get(RuntimeEnvironment.getApplication().getString(R.string.server_base_url) + "no-such-page", "server");
        get("http://127.0.0.1:" + closedPort + "/forecast/1,2", "closed");
        get(UrlBuilder.getAddressUrl(21.0285, 105.8542), "geocode");
        new VolleyRequests().requestGetWithCallback("http://127.0.0.1:" + closedPort + "/apikey", "callback", true,
                new ResultCallback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        results.put("callback", success + " " + result);
                    }
                });
        // The map's text is the failure message, so a timeout shows which tags arrived.
        assertTrue(results.toString(), TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 5;
            }
        }, 20000));
        // The expected codes are 401 for the wrong key, 100 for an unknown page and 201 for the
        // closed port.
        assertEquals("ADDRESS_DETAILS 401 Network Error", results.get("auth"));
        assertEquals("ADDRESS_DETAILS 100 Network Error", results.get("server"));
        assertEquals("ADDRESS_DETAILS 201 Network Error", results.get("closed"));
        assertTrue(results.get("geocode"), results.get("geocode").startsWith("ok ADDRESS_DETAILS {"));
        assertTrue(results.get("geocode").contains("\"formatted_address\""));
        // The callback's result is the Volley error object itself, whose text starts with its
        // class name.
        assertTrue(results.get("callback"), results.get("callback").startsWith("false com.android.volley.NoConnectionError"));
    }
}
