/*
 * Starts RadarActivity directly for a single stored place and checks the drawer fragment as it
 * appears on that screen. On the radar screen the forecast item is hidden, My Locations opens the
 * list, and Home finishes with the place name. The daily switch schedules alarms for three hours.
 * A mismatch between the lock-screen settings and the stored switch raises neither a dialog nor a
 * service. Remembered switches come back as stored. Each test seeds Paris with the
 * current-location entry off, so Paris is the only place.
 */
package com.talletra.weather.free.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.activities.MyLocationActivity;
import com.talletra.weather.free.app.activities.radar.RadarActivity;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.Settings;
import com.talletra.weather.free.app.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The drawer of the radar screen: its menu actions, notification switches and lock-screen switch. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragment2Test {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        Preference.addAddress(app, TestSupport.place("Paris, France", 48.8566, 2.3522));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
    }

    private Activity startRadar() {
        // The place key is the "lat,lng" text, the same form the home drawer passes, as
        // NavigationDrawerFragmentTest checks.
        Intent intent = new Intent(app, RadarActivity.class).putExtra("ADDRESS_ID", "48.8566,2.3522");
        Activity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        // Lets work posted while the screen is built run before the test looks at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return radar;
    }

    @Test
    public void menuActionsReachTheRadarScreen() {
        Activity radar = startRadar();
        // The forecast item is hidden on this screen.
        assertEquals(View.GONE, radar.findViewById(R.id.llWeatherRadar).getVisibility());
        radar.findViewById(R.id.llLocation).performClick();
        assertEquals(MyLocationActivity.class.getName(), shadowOf(radar).getNextStartedActivity().getComponent().getClassName());
        radar.findViewById(R.id.llHome).performClick();
        assertTrue(radar.isFinishing());
        // Home finishes with RESULT_OK and the only stored place's name.
        assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
        assertEquals("Paris, France", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void dailyAlarmsCarryTheHour() {
        Activity radar = startRadar();
        radar.findViewById(R.id.tg_alarm).performClick();
        // The daily switch is stored as the string "true", not as a boolean.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        List<Integer> hours = new ArrayList<>();
        // Only alarms aimed at AlarmService count; a missing hour extra would show up as -1.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmService.class.getName().equals(intent.getComponent().getClassName())) {
                hours.add(intent.getIntExtra("HOUR_OF_DAY", -1));
            }
        }
        // Sorted because the order in which the alarms are scheduled is not under test; exactly
        // three hours with no duplicates are expected.
        Collections.sort(hours);
        assertEquals("[6, 12, 18]", hours.toString());
    }

    @Test
    public void openingTheRadarDoesNotTouchTheLockScreen() {
        // Settings say lock on, the stored switch says off: resuming must not ask anything.
        Settings settings = new Settings();
        settings.isLockScreen = true;
        // Settings ask for the lock screen while no KEY_LOCK_SCREEN value is stored, which is the
        // mismatch under test.
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", app);
        Activity radar = startRadar();
        // Fails if any shown MaterialDialog carries the turn-off-lock-screen title.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getTitleView().getText().toString()
                    .equals(app.getString(R.string.txt_off_lock_screen)));
        }
        assertFalse(((ToggleButton) radar.findViewById(R.id.tg_lock_screen)).isChecked());
        // No service may have been started either.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rememberedNotificationSwitchesShowAsStored() {
        // The remember flag is set here alongside the two switches being checked; the daily switch
        // is a string preference and the ongoing one a boolean.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        Activity radar = startRadar();
        assertTrue(((ToggleButton) radar.findViewById(R.id.tg_alarm)).isChecked());
        assertTrue(((ToggleButton) radar.findViewById(R.id.tg_notifi_ongoing)).isChecked());
    }
}
