/*
 * Application subclass that owns the process-wide Volley RequestQueue and a static active flag.
 * onCreate stores the running application in a static field and installs MultiDex, and getInstance
 * returns that stored object. getRequestQueue builds the queue on first use from the application
 * context. Requests are added with a tag so that the network classes can later cancel them by that
 * tag through this same queue.
 */
package com.talletra.weather.free.app.network;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();
    private static BaseApplication instance;

    public static boolean isActive() {
        return active;
    }

    public static void setActive() {
        active = true;
    }

    public static void clearActive() {
        active = false;
    }

    /**
     * Static, so every caller of isActive, setActive and clearActive shares one value.
     */
    private static boolean active;

    private RequestQueue requestQueue;

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Built once and then reused, so a cancelAll by tag reaches every request that
     * addToRequestQueue added.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // TextUtils.isEmpty treats null as empty, so a missing tag falls back to TAG and every
        // request carries a tag that cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Storing this here lets getInstance return the running application instead of reaching
        // its null branch.
        instance = this;
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }
}
