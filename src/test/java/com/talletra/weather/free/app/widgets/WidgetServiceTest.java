/*
 * Robolectric tests of the widget refresh services. Each test prepares places, cached weather or a
 * test server through WidgetHost and TestSupport, then creates widgets. It passes the refresh
 * intent that was started to runService, together with a Callable that marks when the work is
 * done. Afterwards it checks the spinner, the widget texts and WidgetStateStore. The failure case
 * runs the same steps for both WidgetService and WidgetTransService, and the unreadable-IP case
 * feeds both services the same answer.
 */
package com.talletra.weather.free.app.widgets;

import static com.talletra.weather.free.app.widgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherListener;
import com.talletra.weather.free.app.service.WidgetService;
import com.talletra.weather.free.app.service.WidgetTransService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The refresh service behind WidgetProvider, NewWidgetProviderTrans and KWidgetProvider. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    @Before
    public void setUp() {
        WidgetHost.reset();
    }

    @Test
    public void refreshTapFetchesAgainWithTheSpinnerShowingUntilDone() throws Exception {
        place("Paris, France", LAT, LNG);
        // 40 * 60 * 1000 is 2,400,000 ms, forty minutes; the update time read next is the baseline
        // the refresh must pass.
        cache(LAT, LNG, 40 * 60 * 1000L);
        final long old = cached(LAT, LNG).getUpdatedTime();
        int[] ids = host().createWidgets(WidgetProvider.class, R.layout.view_widget, 2);
        assertFalse(spinning(ids[0]));
        click(ids[0], R.id.iv_refresh_widget);
        click(ids[1], R.id.iv_refresh_widget);
        assertTrue(spinning(ids[0]) && spinning(ids[1]));
        // The Callable is the finish condition: the cached weather must carry a later update time
        // than it had before the taps.
        runService(WidgetService.class, startedRefresh(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cached(LAT, LNG).getUpdatedTime() > old;
            }
        });
        // both widgets of the place stop
        assertFalse(spinning(ids[0]) || spinning(ids[1]));
    }

    @Test
    public void failedFetchStopsTheSpinnerAndWaitsForATap() throws Exception {
        TestSupport.startServer();
        place("Nowhere", 95.0, 10.0); // the server refuses latitudes beyond 90
        for (Class<? extends Service> type : Arrays.asList(WidgetService.class, WidgetTransService.class)) {
            // pendingAddressIds is static, so it is cleared each round; otherwise the second
            // service's condition would already hold from the first round's entry.
            WidgetStateStore.pendingAddressIds.clear();
            int id = host().createWidget(WidgetProvider.class, R.layout.view_widget);
            assertTrue(spinning(id));
            runService(type, startedRefresh(), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The address id is the coordinates as Java prints the doubles 95.0 and 10.0,
                    // joined by a comma.
                    return WidgetStateStore.pendingAddressIds.contains("95.0,10.0");
                }
            });
            assertFalse(spinning(id));
            // No new refresh was started, so the failed place stays as it is until the user taps
            // refresh.
            assertNull(startedRefresh());
        }
    }

    @Test
    public void refreshOfflineStopsTheSpinner() throws Exception {
        place("Paris, France", LAT, LNG);
        cache(LAT, LNG, 0);
        final int id = host().createWidget(WidgetProvider.class, R.layout.view_widget);
        click(id, R.id.iv_refresh_widget);
        assertTrue(spinning(id));
        // The network is removed only after the tap, so the spinner is shown first and the service
        // then runs offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runService(WidgetService.class, startedRefresh(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !WidgetStateStore.isWidgetRefreshing(id);
            }
        });
        assertFalse(spinning(id));
    }

    @Test
    public void currentPlaceIsFoundByIpBeforeItsWeather() throws Exception {
        TestSupport.startServer();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app());
        int id = host().createWidget(WidgetProvider.class, R.layout.view_widget);
        assertTrue(spinning(id));
        runService(WidgetService.class, startedRefresh(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Address current = ApplicationModules.getCurrentAddress(app());
                // Both the current address and its cached weather must exist, so the view checks
                // below run only after the weather for that place has arrived.
                return current != null && cached(current.getGeometry().getLocation().getLat(),
                        current.getGeometry().getLocation().getLng()) != null;
            }
        });
        assertEquals(ApplicationModules.getCurrentAddress(app()).getFormatted_address(), text(id, R.id.tv_address_widget));
        assertFalse(text(id, R.id.tv_temperature_widget).isEmpty());
        assertFalse(spinning(id));
    }

    @Test
    public void unreadableIpAnswerIsNotAskedAgain() throws Exception {
        TestSupport.startServer();
        for (Class<? extends Service> type : Arrays.asList(WidgetService.class, WidgetTransService.class)) {
            // The service is created directly and given an answer through its WeatherListener
            // side, without the server supplying it.
            WeatherListener service = (WeatherListener) Robolectric.buildService(type).create().get();
            // The latitude in this answer is not a number, so it cannot give a place.
            service.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"FR\",\"latitude\":\"unknown\"}", "");
        }
        // Gives any retry the answer might trigger time to run before checking that no current
        // address was saved.
        TestSupport.idleFor(3000);
        assertNull(ApplicationModules.getCurrentAddress(app()));
    }
}
