/*
 * Drives the radar screen the way a user reaches it from the home page, then checks what the
 * screen shows and returns. It checks the place and layer it shows, the page URL its WebView
 * loads, how the arrows cycle through the stored places, and what it hands back when it finishes.
 * openFromHome seeds two places, builds MainActivity, clicks its radar button and builds
 * RadarActivity from the captured intent. setUp keeps both activities so a test can feed the
 * radar's result back into home. RadarLayersTest reuses openFromHome, text and url, so changes to
 * them affect both classes.
 */
package com.talletra.weather.free.app.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.activities.MyLocationActivity;
import com.talletra.weather.free.app.activities.MyLocationActivityTest;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.time.Duration;

/** Radar, from the home page's radar button: place, content, arrows, drawer, result. */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * Prefix every radar URL must start with; showsThePlaceAndLoadsItsRadarPage also opens the
     * built URL, so the server started in openFromHome must answer at this address.
     */
    static final String BASE = "http://127.0.0.1:8765/";
    private MainActivity main;
    private RadarActivity radar;

    /** Two places; the home page's radar button starts the radar for the shown (first) place. */
    static RadarActivity openFromHome(MainActivity[] home) throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // With the current-location entry off, the list holds only the two stored places, so Hanoi
        // is the first and shown one; with it on, an extra entry would come first.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Preference.addAddress(app, TestSupport.place("Hanoi, Vietnam", 21.0285, 105.8542));
        Preference.addAddress(app, TestSupport.place("Paris, France", 48.8566, 2.3522));
        home[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the pages are built after 1 s
        home[0].findViewById(R.id.btn_radar_address).performClick();
        // Robolectric does not launch the clicked activity; it only records the intent, so the
        // test builds the radar itself from that intent below.
        ShadowActivity.IntentForResult started = shadowOf(home[0]).getNextStartedActivityForResult();
        // backReturnsTheShownPlaceAndHomeSelectsIt replays the result with radar.getIntent(),
        // which is this same intent, so Robolectric can match it to this request code.
        assertEquals(888, started.requestCode);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, started.intent).setup().get();
        TestSupport.idleFor(100);
        return radar;
    }

    /**
     * Throws ClassCastException if the id is not a TextView; it returns the label as currently
     * set, with no layout needed.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the URL recorded by the WebView's last load call rather than fetching anything, so it
     * reflects the latest reload immediately.
     */
    static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    /** The progress dialog is a static: a later test must not find this one. */
    @After
    public void tearDown() {
        WeatherUtils.hideProgressDialog();
    }

    @Before
    public void setUp() throws Exception {
        // One-element holder that openFromHome fills with the home activity, kept in main for the
        // result-replay test.
        MainActivity[] home = new MainActivity[1];
        radar = openFromHome(home);
        main = home[0];
    }

    @Test
    public void showsThePlaceAndLoadsItsRadarPage() throws Exception {
        assertEquals("Hanoi, Vietnam", text(radar, R.id.tv_address_radar));
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));
        String url = url(radar);
        // Coordinates must appear exactly as stored, and the temperature unit must be C by
        // default; the wind value is left open because the prefix stops at wind=.
        assertTrue(url, url.startsWith(BASE + "radar?layer=TEMPERATURE&lat=21.0285&lon=105.8542&temp=C&wind="));
        // Fetches the URL over the network for real; the \A delimiter makes Scanner return the
        // whole stream as one token.
        InputStream in = new URL(url).openStream();
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(page, page.contains("Temperature") && page.contains("Hanoi, Vietnam"));
    }

    @Test
    public void withoutAPlaceKeyTheFirstPlaceIsShown() {
        // Built with no intent extras at all, so there is no place key and the screen falls back
        // to the first stored place.
        RadarActivity plain = Robolectric.buildActivity(RadarActivity.class).setup().get();
        assertEquals("Hanoi, Vietnam", text(plain, R.id.tv_address_radar));
    }

    @Test
    public void arrowsStepThroughThePlacesAndWrap() {
        // With two places, next goes from index 0 to 1 (Paris), next again wraps to 0 (Hanoi), and
        // previous from 0 wraps back to 1 (Paris).
        radar.findViewById(R.id.iv_next_radar).performClick();
        assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
        assertTrue(url(radar).contains("&lat=48.8566&lon=2.3522&"));
        radar.findViewById(R.id.iv_next_radar).performClick();
        assertEquals("Hanoi, Vietnam", text(radar, R.id.tv_address_radar));
        radar.findViewById(R.id.iv_previous_radar).performClick();
        assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
    }

    @Test
    public void backReturnsTheShownPlaceAndHomeSelectsIt() throws Exception {
        radar.findViewById(R.id.iv_next_radar).performClick();
        // Back finishes the radar with a result intent whose ADDRESS_NAME is the place on screen,
        // here Paris after one step.
        radar.onBackPressed();
        assertTrue(radar.isFinishing());
        assertEquals("Paris, France", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
        // Results are not delivered automatically here, so the radar's result is handed to home by
        // hand, matched by the radar's starting intent.
        shadowOf(main).receiveResult(radar.getIntent(), Activity.RESULT_OK, shadowOf(radar).getResultIntent());
        assertTrue(MyLocationActivityTest.titleIs(main, "Paris, France"));
    }

    @Test
    public void drawerMyLocationsOpensTheListAndHomeReturnsTheFirstPlace() {
        // Lookups are scoped to the drawer fragment's view, so ids that also exist elsewhere on
        // the screen are not matched by mistake.
        View drawer = radar.findViewById(R.id.fr_navigation_menu_radar);
        drawer.findViewById(R.id.llLocation).performClick();
        ShadowActivity.IntentForResult started = shadowOf(radar).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        // My Locations is started for a result with request code 110, unlike home's radar request
        // code 888.
        assertEquals(110, started.requestCode);

        // Steps to Paris first, to show that Home ignores the shown place and still returns the
        // first place, Hanoi.
        radar.findViewById(R.id.iv_next_radar).performClick();
        drawer.findViewById(R.id.llHome).performClick();
        assertTrue(radar.isFinishing());
        assertEquals("Hanoi, Vietnam", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void drawerForecastReturnsTheShownPlace() {
        // Unlike Home, the forecast item returns the place currently shown, here Paris after one
        // step.
        radar.findViewById(R.id.iv_next_radar).performClick();
        radar.findViewById(R.id.fr_navigation_menu_radar).findViewById(R.id.llWeatherRadar).performClick();
        assertTrue(radar.isFinishing());
        assertEquals("Paris, France", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void placeNameOpensMyLocationsAndItsPickIsShown() {
        radar.findViewById(R.id.tv_address_radar).performClick();
        ShadowActivity.IntentForResult started = shadowOf(radar).getNextStartedActivityForResult();
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_my_location);
        // A RecyclerView binds no rows until it is measured and laid out, so it gets a 480 by 800
        // area; position 1 is Paris, the second stored place.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The list's result is passed to the radar by hand, using the intent the radar started it
        // with.
        shadowOf(radar).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
        assertTrue(url(radar).contains("&lat=48.8566&lon=2.3522&"));
    }
}
