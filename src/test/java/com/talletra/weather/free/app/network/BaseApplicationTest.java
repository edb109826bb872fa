/*
 * Checks that the application Robolectric runs is BaseApplication and that its request queue
 * carries a Volley GET to the test server's API-key URL. Both listeners write into a one-slot
 * array, because the anonymous classes can only capture final locals. The test polls that slot
 * until either listener fills it.
 */
package com.talletra.weather.free.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talletra.weather.free.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void manifestApplicationCarriesGetThroughItsQueue() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        TestSupport.startServer();
        // Null means no answer yet; the error listener writes "error", so a failure ends the wait
        // at once instead of running to the timeout.
        final String[] body = new String[1];
        StringRequest request = new StringRequest(Request.Method.GET, UrlBuilder.apiKeyUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        body[0] = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        body[0] = "error";
                    }
                });
        // Passing null as the tag leaves the queue to assign BaseApplication.TAG, which the next
        // assertion requires.
        BaseApplication.getInstance().addToRequestQueue(request, null);
        assertEquals(BaseApplication.TAG, request.getTag());
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return body[0] != null;
            }
        }, 10000));
        // The body is the failure message, so a failed run shows what came back.
        assertTrue(body[0], body[0].length() > 0 && !body[0].equals("error"));
    }
}
