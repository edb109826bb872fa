/*
 * Robolectric tests that follow the weather lock screen from the home screen's lock button,
 * through ServiceLockScreen reacting to screen-on, to the LockScreen windows, unlock, share and
 * menu. setUp turns the lock and overlay permission on, uses saved places instead of the device
 * position, starts the local forecast server, saves a place named "Fresh Paris" and stores a stale
 * cached forecast named "Cached Paris", so the address text shows whether weather came from the
 * cache or a fetch. Offline tests remove the network so only the cache is shown. startLockScreen
 * creates the service and returns its full-screen window, and windows() lists every view added to
 * the window manager.
 */
package com.talletra.weather.free.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daimajia.swipe.SwipeLayout;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.location.Geometry;
import com.talletra.weather.free.app.models.location.Location;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The weather lock screen from turning it on to unlock. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Coordinates of the saved place; they are also the path of the forecast served below and the
     * cache key checked after a fetch.
     */
    private static final double LAT = 48.8566, LNG = 2.3522;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LockScreen needs the overlay permission to add its windows; the first test withdraws it
        // to exercise the request.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // With current location off, the saved address added below is the place the lock screen
        // uses.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        TestSupport.startServer();
        Address place = new Address();
        place.setFormatted_address("Fresh Paris");
        place.setGeometry(new Geometry(new Location(LAT, LNG)));
        Preference.addAddress(app, place);
        // The lock screen's cached weather: stale and named differently from the saved place.
        try (InputStream in = new URL("http://127.0.0.1:8765/forecast/" + LAT + "," + LNG).openStream()) {
            // The "\\A" delimiter makes next() return the whole response body as one token.
            WeatherEntity cached = WeatherUtils.parseWeatherEntity(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            cached.setAddressFormatted("Cached Paris");
            // An update time only one second after the epoch makes the cache stale, so an online
            // lock screen is expected to fetch again and replace it.
            cached.setUpdatedTime(1000L);
            PreferenceHelper.saveObjectSPR(cached, "KEY_ADD_DATABASE_WEATHER", app);
        }
    }

    @Test
    public void homeLockButtonAsksForOverlayThenTurnsOnAndOff() {
        // Starts with the lock off and no overlay permission, so the first click must ask for the
        // permission instead of turning the lock on.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper tasks due within 1.6 seconds so the home screen is fully set up before
        // the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        home.findViewById(R.id.ll_lock_home).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Drops earlier service starts so the check below sees only the one caused by the
        // permission result.
        shadowOf(app).clearStartedServices();
        // With the permission now granted, RESULT_OK must turn the lock on, show the lock icon and
        // start ServiceLockScreen.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home, shadowOf(((ImageView) home.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // While the lock is on, a click asks for confirmation; the positive button turns it off
        // and stops the service.
        home.findViewById(R.id.ll_lock_home).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenOnStartsLockScreenWhileServiceRuns() {
        // Only create() runs, so the screen-on receiver has to be registered when the service is
        // created.
        ServiceController<ServiceLockScreen> service = Robolectric.buildService(ServiceLockScreen.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Destroying the service must unregister the receiver; otherwise later screen-on
        // broadcasts would still start LockScreen.
        service.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
    }

    @Test
    public void lockScreenWindowShowsCachedWeatherPages() {
        // With no network the window can only show the cache, so the address is "Cached Paris" and
        // the refresher must not keep spinning.
        offline();
        View root = startLockScreen();

        assertEquals("Cached Paris", text(root, R.id.tv_address_lock));
        assertFalse(text(root, R.id.tv_time_hour_lock).isEmpty());
        assertTrue(((RecyclerView) root.findViewById(R.id.rv_hour_weather)).getAdapter().getItemCount() > 0);
        assertFalse(text(root, R.id.tvDewPointLock).isEmpty());
        // The daily list is expected to hold eight rows from the cached forecast.
        assertEquals(8, ((RecyclerView) root.findViewById(R.id.rv_day_lock_details)).getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
    }

    @Test
    public void fresherWeatherReachesThePages() throws Exception {
        // Online, LockScreen fetches from the local server; the poll allows up to 10 seconds for
        // the saved name to replace the cached one.
        final View root = startLockScreen();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Fresh Paris".equals(text(root, R.id.tv_address_lock));
            }
        }, 10000));
        assertEquals("Fresh Paris", text(root, R.id.tv_name_lock));
        // The fetch must also store the weather under the place's coordinates.
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, LAT, LNG));
    }

    @Test
    public void swipeUnlockRemovesBothWindows() {
        offline();
        View root = startLockScreen();
        // LockScreen adds two windows, the one holding the view pager and another; unlocking must
        // remove both.
        assertEquals(2, windows().size());

        ((SwipeLayout) root.findViewById(R.id.view_main_lock_screen)).open(false, true);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void shareButtonClosesLockScreenThenShares() {
        offline();
        // Sharing has to close both lock screen windows before the chooser starts.
        startLockScreen().findViewById(R.id.iv_share_details_lock).performClick();
        assertTrue(windows().isEmpty());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void lockMenuTogglesServiceAndDailyAlarms() {
        offline();
        startLockScreen().findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();

        ((ToggleButton) menu.findViewById(R.id.tg_lock_screen_menu)).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ((ToggleButton) menu.findViewById(R.id.tg_notifi_screen_menu)).performClick();
        // The daily toggle stores its state as the string "true" and schedules three alarms, each
        // carrying an HOUR_OF_DAY extra.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(3, alarms.size());
        assertTrue(shadowOf(alarms.get(0).operation).getSavedIntent().hasExtra("HOUR_OF_DAY"));
    }

    private void offline() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Creates LockScreen as Android would; returns its full-screen window, laid out. */
    private View startLockScreen() {
        // Creating the service is enough to add its windows; idling runs the work it posted.
        Robolectric.buildService(LockScreen.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : windows()) {
            // The full-screen window is told apart from the other one by containing the view
            // pager.
            if (view.findViewById(R.id.viewpager_lock_screen) != null) {
                return view;
            }
        }
        throw new AssertionError("no lock screen window");
    }

    private List<View> windows() {
        // The shadow window manager keeps every view added through WindowManager, in order.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
