/*
 * Checks how the app finds and names the current place. With permission, a device fix is named by
 * the Geocoder or else by the server's address lookup; without it, the IP lookup is used. The
 * permission request and the GPS settings dialog are checked too. Robolectric only records the
 * services the app starts, so runServicesUntil pulls each started intent and runs LocationService
 * (one instance per test) or FetchAddressIntentService, polling until a condition holds. device()
 * sets permission, provider state and a last known GPS fix before MainActivity is built, because
 * the activity chooses its path during setup.
 */
package com.talletra.weather.free.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.location.Geometry;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Current location by device (Geocoder, else the server) and by IP; permission and GPS dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * Both permissions, in the order the activity must request them, as compared in
     * withoutPermissionTheIpPlaceIsSaved.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;
    /**
     * Built on the first start and reused, so later starts reach the same service and its state.
     */
    private LocationService locationService;

    /** A Geocoder that knows one address. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address a = new android.location.Address(Locale.US);
            String[] lines = {"1-1 Chiyoda", "Chiyoda", "Tokyo Metropolis", "Japan"};
            for (int i = 0; i < lines.length; i++) {
                a.setAddressLine(i, lines[i]);
            }
            return Arrays.asList(a);
        }
    }

    /** The progress dialog is a static: a later test must not find this one. */
    @After
    public void tearDown() {
        WeatherUtils.hideProgressDialog();
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Current location is on, so the app looks for the current place when it starts.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
    }

    /** With permission, an earlier current place is stored, so the app asks the device, not the IP lookup. */
    private void device(boolean permission, boolean gps) {
        if (permission) {
            shadowOf(app).grantPermissions(PERMISSIONS);
            Address earlier = new Address("Earlier place", false);
            earlier.setGeometry(new Geometry(new com.talletra.weather.free.app.models.location.Location(1, 1)));
            PreferenceHelper.saveObjectSPR(earlier, "KEY_OBJECT_ADDRESS", app);
        }
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // With gps false the provider reports off, which gpsOffShowsTheSettingsDialog relies on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6762);
        fix.setLongitude(139.6503);
        // The fix's latitude is compared later with the place the app stores.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the location services the app has started, as Android would, until the current place is named. */
    private Address currentPlace(final String name) throws Exception {
        // The boolean result is ignored, so a miss shows up in the caller's assertions on the
        // returned address.
        runServicesUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Address place = ApplicationModules.getCurrentAddress(app);
                return place != null && place.getFormatted_address().contains(name);
            }
        });
        return ApplicationModules.getCurrentAddress(app);
    }

    private boolean runServicesUntil(final Callable<Boolean> done) throws Exception {
        return TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Intent started;
                // Drains every start queued since the last poll on each pass, since running one
                // service can queue another start.
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    String service = started.getComponent().getClassName();
                    if (service.equals(LocationService.class.getName())) {
                        if (locationService == null) {
                            // Created only once, so repeated onStartCommand calls reach the same
                            // instance.
                            locationService = Robolectric.buildService(LocationService.class, started).create().get();
                        }
                        locationService.onStartCommand(started, 0, 1);
                    } else if (service.equals(FetchAddressIntentService.class.getName())) {
                        // Each FetchAddressIntentService start gets a new service that handles its
                        // intent through startCommand.
                        Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().startCommand(0, 1);
                    }
                }
                // The condition is checked only after the queue of starts is drained.
                return done.call();
            }
        }, 10000);
    }

    private static boolean titleIs(final MainActivity main, final String name) throws Exception {
        return TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.equals(((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
            }
        }, 5000);
    }

    @Test
    public void deviceFixWithoutGeocoderAnswerIsNamedByTheServerAndShownFirst() throws Exception {
        device(true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Address place = currentPlace("Tokyo");
        // No Geocoder shadow is registered here, so the name comes from the server's address
        // answer, while the latitude stays that of the device fix.
        assertEquals("Tokyo, Japan", place.getFormatted_address());
        assertEquals(35.6762, place.getGeometry().getLocation().getLat(), 1e-9);
        assertTrue(titleIs(main, "Tokyo, Japan"));
    }

    @Test
    public void locationIconTurnsToTheDevicePlaceOnce() throws Exception {
        device(true, true);
        // A saved place gives the pager more than one page, so moving away from the current-place
        // page and back can be seen.
        Preference.addAddress(app, TestSupport.place("Paris, France", 48.8566, 2.3522));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        currentPlace("Tokyo");
        final ViewPager pager = main.getViewPager();
        // Leaves the current-place page before tapping the location icon, which must bring the
        // pager back to page 1.
        pager.setCurrentItem(2, false);
        main.findViewById(R.id.ivLocation).performClick();
        assertTrue(runServicesUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 1;
            }
        }));
        // the user pages on; later answers of the location service leave the page alone
        pager.setCurrentItem(2, false);
        // The broadcast is sent by hand, and after 500 ms the pager must still be on page 2.
        app.sendBroadcast(new Intent("com.example.weather.location.service"));
        TestSupport.idleFor(500);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void geocoderAnswerNamesThePlace() throws Exception {
        device(true, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // From the four geocoder lines, the short name joins the region and country lines.
        assertEquals("Tokyo Metropolis, Japan", currentPlace("Tokyo").getFormatted_address());
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void geocoderAnswerNamesThePlaceInFullFromItsFirstLine() throws Exception {
        // With KEY_FULL_ADDRESS on, all four lines are joined with ", " in order.
        PreferenceHelper.saveBooleanSPR("KEY_FULL_ADDRESS", true, app);
        device(true, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1-1 Chiyoda, Chiyoda, Tokyo Metropolis, Japan", currentPlace("Tokyo").getFormatted_address());
    }

    @Test
    public void serverAnswerWithoutRegionGivesTheCountryAlone() {
        // The service is built without a start intent, and onSuccess is then called directly with
        // a hand-made address answer.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // The service is given a fix first, as a device lookup would have, before the answer
        // arrives.
        service.location = new Location(LocationManager.GPS_PROVIDER);
        service.onSuccess(RequestType.ADDRESS_DETAILS, "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"X, Japan\","
                + "\"address_components\":[{\"long_name\":\"Japan\",\"short_name\":\"JP\",\"types\":[\"country\"]}]}]}", "");
        // The only address component is the country, so the stored name is "Japan" rather than the
        // formatted "X, Japan".
        assertEquals("Japan", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    @Test
    public void withoutPermissionTheIpPlaceIsSaved() throws Exception {
        device(false, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // During setup the activity has asked for both permissions.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Denies both under request code 1004; the app then takes the IP path, which stores the
        // Hanoi place.
        main.onRequestPermissionsResult(1004, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Address place = currentPlace("Hanoi");
        assertTrue(place.getFormatted_address(), place.getFormatted_address().contains("Hanoi"));
        // The latitude is the one the IP lookup returns, the same value LocationDetectorTest
        // parses.
        assertEquals(21.0285, place.getGeometry().getLocation().getLat(), 1e-9);
    }

    @Test
    public void gpsOffShowsTheSettingsDialog() {
        device(true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the GPS provider off, tapping the location icon must show a dialog whose message is
        // msg_gps_settings.
        main.findViewById(R.id.ivLocation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_gps_settings),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
