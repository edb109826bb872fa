/*
 * Test helpers that host widgets through Robolectric's AppWidgetManager shadow, seed saved places
 * and the weather cache from the local forecast server, read text and images from the rendered
 * widget views and run the refresh service a widget starts. reset has to run before each test
 * because WidgetStateStore keeps its state in static fields. fillFromServer is the shared flow:
 * check manifest and info XML, create two widgets with no weather, take the refresh they started,
 * run the service until the cache fills, check both widgets, then switch to Fahrenheit and redraw.
 */
package com.talletra.weather.free.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.Currently;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Hosts widgets as a launcher would (Robolectric's AppWidgetManager) and runs the services they start. */
final class WidgetHost {
    /**
     * The Paris coordinates fillFromServer saves and looks up in the cache.
     */
    static final double LAT = 48.8566, LNG = 2.3522;

    private WidgetHost() {
    }

    /** Widget state lives in static fields, which outlast a test. Saved places only, unless a test turns the current place on. */
    static void reset() {
        WidgetStateStore.pendingAddressIds.clear();
        WidgetStateStore.clearWidgetState(app());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    static Address place(String name, double lat, double lng) {
        Address address = TestSupport.place(name, lat, lng);
        Preference.addAddress(app(), address);
        return address;
    }

    static WeatherEntity cached(double lat, double lng) {
        return ApplicationModules.getInstants().getWeatherData(app(), lat, lng);
    }

    static void cache(double lat, double lng, long ageMs) throws Exception {
        // An empty suffix asks the server for the current forecast.
        cache(lat, lng, ageMs, "");
    }

    /** Caches the server's forecast for a place (at = "" or ",seconds"), stamped ageMs ago, as a fetch would. */
    static void cache(double lat, double lng, long ageMs, String at) throws Exception {
        TestSupport.startServer();
        // The at suffix is appended after the coordinates, so ",<seconds>" asks for the forecast
        // at that time.
        Scanner in = new Scanner(new URL("http://127.0.0.1:" + TestSupport.PORT + "/forecast/" + lat + "," + lng + at).openStream(), "UTF-8");
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(in.useDelimiter("\\A").next());
        in.close();
        // Stamped as fetched ageMs ago and saved under getLocationKey, the key cached() reads
        // back.
        weather.setUpdatedTime(System.currentTimeMillis() - ageMs);
        ApplicationModules.getInstants().saveWeatherData(app(), WeatherUtils.getLocationKey(lat, lng), weather);
    }

    static String now(String pattern) {
        // Formatted in the default locale, for comparison with the day and time the widgets show.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    static View view(int widgetId, int viewId) {
        return host().getViewFor(widgetId).findViewById(viewId);
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    static int image(int widgetId, int viewId) {
        // Gives the resource id the widget's drawable was created from, for comparison with an
        // icon id.
        return shadowOf(((ImageView) view(widgetId, viewId)).getDrawable()).getCreatedFromResId();
    }

    static boolean spinning(int widgetId) {
        // The refresh animation stays visible while a widget waits for weather.
        return view(widgetId, R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE;
    }

    static void click(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // Idling runs the work the click posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last refresh the widgets asked for (a started service with an address), or null. */
    static Intent startedRefresh() {
        Intent refresh = null;
        // Drains the queue of started services, so later calls see only new starts; the last start
        // carrying ADDRESS_ENTITY wins.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (next.hasExtra("ADDRESS_ENTITY")) {
                refresh = next;
            }
        }
        return refresh;
    }

    /** Runs the service as Android would for that start and waits until wanted, then for the delayed redraw. */
    /**
     * A widget of the provider over weather cached three days ago, which has no entry for this hour;
     * gives the refresh it starts.
     */
    static Intent refreshOfStaleWeather(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        place("Oslo, Norway", 59.91, 10.75);
        // The first three factors are int, 259200, before the long factor widens the product to
        // 259,200,000 ms.
        long threeDays = 3 * 24 * 3600 * 1000L;
        // The forecast is asked for the time three days back, in seconds, and stamped that old, so
        // it has no entry for the current hour.
        cache(59.91, 10.75, threeDays, "," + (System.currentTimeMillis() - threeDays) / 1000);
        host().createWidget(provider, layout);
        return startedRefresh();
    }

    static void runService(Class<? extends Service> service, Intent start, Callable<Boolean> wanted) throws Exception {
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(service, start).create().startCommand(0, 1);
        // Polls up to 10 seconds for the wanted state, then idles 1.1 seconds for the redraw that
        // follows it.
        assertTrue(TestSupport.idleUntil(wanted, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * For one provider, declared in the manifest: two widgets of a place with no weather show
     * "--" and the spinner; the refresh they start fills both and stops it; °F on a unit change.
     */
    static int[] fillFromServer(Class<? extends AppWidgetProvider> provider, int layout, int info,
                                Class<? extends Service> service) throws Exception {
        PackageManager pm = app().getPackageManager();
        // The manifest receiver's meta-data must point at the given widget info XML.
        assertEquals(info, pm.getReceiverInfo(new ComponentName(app(), provider), PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        XmlResourceParser xml = app().getResources().getXml(info);
        while (xml.getName() == null || !xml.getName().equals("appwidget-provider")) xml.next();
        assertEquals(layout, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        // getServiceInfo throws NameNotFoundException when the service is not declared, failing
        // the test.
        pm.getServiceInfo(new ComponentName(app(), service), 0);

        TestSupport.startServer();
        place("Paris, France", LAT, LNG);
        int[] ids = host().createWidgets(provider, layout, 2);
        // Before any weather is cached, a widget shows "--" and the spinner.
        assertEquals("--", text(ids[1], R.id.tv_address_widget));
        assertTrue(spinning(ids[1]));
        // Taken before the refresh, so a minute rollover during the run still matches.
        String before = now("HH:mm");
        runService(service, startedRefresh(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cached(LAT, LNG) != null;
            }
        });
        Currently current = cached(LAT, LNG).getCurrently();
        String day = now("EEE"), time = now("HH:mm");
        for (int id : ids) {
            assertEquals("Paris, France", text(id, R.id.tv_address_widget));
            assertTrue(text(id, R.id.tv_day_widget).startsWith(day + " "));
            assertTrue(text(id, R.id.tv_date_time).equals(time) || text(id, R.id.tv_date_time).equals(before));
            assertEquals(current.getSummary(), text(id, R.id.tv_summary_widget));
            // The cache holds Fahrenheit; the widget rounds first, then converts: 50.4 gives 50,
            // then (50-32)*5/9 = 10, shown "10".
            assertEquals("" + Math.round((Math.round(current.getTemperature()) - 32) * 5 / 9.0), text(id, R.id.tv_temperature_widget));
            assertEquals("O C", text(id, R.id.tv_temperature_type));
            assertEquals(WeatherUtils.getIconResource(current.getIcon()), image(id, R.id.iv_weather_status_widget));
            assertFalse(spinning(id));
        }
        // The Fahrenheit preference is the string "true"; refreshWidgets redraws from the cache,
        // so 50.4 now shows "50" with "O F".
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app());
        WeatherUtils.refreshWidgets(app());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("" + Math.round(current.getTemperature()), text(ids[0], R.id.tv_temperature_widget));
        assertEquals("O F", text(ids[0], R.id.tv_temperature_type));
        return ids;
    }
}
