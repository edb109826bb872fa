package com.talletra.weather.free.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daimajia.swipe.SwipeLayout;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** J21: the weather lock screen from screen-on to unlock. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private static final double LAT = 48.8566, LNG = 2.3522;
    private Application app;
    private WindowManager windowManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        TestSupport.startServer();
        Address place = new Address();
        place.setFormatted_address("Fresh Paris");
        place.setGeometry(new Geometry(new Location(LAT, LNG)));
        Preference.addAddress(app, place);
        // The lock screen's cached weather: stale and named differently from the saved place.
        try (InputStream in = new URL("http://127.0.0.1:8765/forecast/" + LAT + "," + LNG).openStream()) {
            WeatherEntity cached = WeatherUtils.parseWeatherEntity(new String(in.readAllBytes(), "UTF-8"));
            cached.setAddressFormatted("Cached Paris");
            cached.setUpdatedTime(1000L);
            PreferenceHelper.saveObjectSPR(cached, "KEY_ADD_DATABASE_WEATHER", app);
        }
    }

    @Test
    public void screenOnStartsLockScreenWhileServiceRuns() {
        ServiceController<ServiceLockScreen> service = Robolectric.buildService(ServiceLockScreen.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        service.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
    }

    @Test
    public void lockScreenWindowShowsCachedWeatherPages() {
        offline();
        Robolectric.buildService(LockScreen.class).create();
        View root = lockWindow();

        assertEquals("Cached Paris", text(root, R.id.tv_address_lock));
        assertFalse(text(root, R.id.tv_time_hour_lock).isEmpty());
        assertFalse(text(root, R.id.tv_temperature_lock).isEmpty());
        assertTrue(((RecyclerView) root.findViewById(R.id.rv_hour_weather)).getAdapter().getItemCount() > 0);
        assertFalse(text(root, R.id.tvDewPointLock).isEmpty());
        assertEquals(8, ((RecyclerView) root.findViewById(R.id.rv_day_lock_details)).getAdapter().getItemCount());
        assertEquals(2, ((ViewPager) root.findViewById(R.id.viewpager_lock_screen)).getAdapter().getCount());
    }

    @Test
    public void fresherWeatherReachesThePages() throws Exception {
        Robolectric.buildService(LockScreen.class).create();
        final View root = lockWindow();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Fresh Paris".equals(text(root, R.id.tv_address_lock));
            }
        }, 10000));
        assertEquals("Fresh Paris", text(root, R.id.tv_name_lock));
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, LAT, LNG));
    }

    @Test
    public void swipeUnlockRemovesBothWindows() {
        offline();
        Robolectric.buildService(LockScreen.class).create();
        View root = lockWindow();
        assertEquals(2, shadowOf(windowManager).getViews().size());

        ((SwipeLayout) root.findViewById(R.id.view_main_lock_screen)).open(false, true);
        assertTrue(shadowOf(windowManager).getViews().isEmpty());
    }

    @Test
    public void lockMenuTogglesServiceAndDailyAlarms() {
        offline();
        Robolectric.buildService(LockScreen.class).create();
        lockWindow().findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();

        ((ToggleButton) menu.findViewById(R.id.tg_lock_screen_menu)).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ((ToggleButton) menu.findViewById(R.id.tg_notifi_screen_menu)).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(3, alarms.size());
        assertTrue(shadowOf(alarms.get(0).operation).getSavedIntent().hasExtra("HOUR_OF_DAY"));
    }

    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The lock screen's full-screen window, laid out. */
    private View lockWindow() {
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : shadowOf(windowManager).getViews()) {
            if (view.findViewById(R.id.viewpager_lock_screen) != null) {
                return view;
            }
        }
        throw new AssertionError("no lock screen window");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
