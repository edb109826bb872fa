/*
 * Robolectric tests of SettingActivity, the unit settings screen, reached from the drawer and as
 * the first screen a widget tap opens. setUp saves Paris and turns current location off. The
 * drawer test changes each control, presses Done and reads back the preference keys and the saved
 * Settings object, then checks that MainActivity's open drawer toggles followed. The widget test
 * checks that the screen passes the place on to MainActivity, first after Done and then at once
 * once settings are remembered.
 */
package com.talletra.weather.free.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The unit settings screen, from the drawer and from a widget. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        Preference.addAddress(app, TestSupport.place("Paris, France", 48.8566, 2.3522));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
    }

    @Test
    public void unitSettingsFromTheDrawerAreStoredWhereTheDrawerReadsThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // the pages are built after 1 s
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.ll_unit_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The drawer's intent must carry key_resetting_unit true.
        assertTrue(intent.getBooleanExtra("key_resetting_unit", false));

        Activity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        ((ToggleButton) setting.findViewById(R.id.tg_temperature_setting)).setChecked(true);
        ((ToggleButton) setting.findViewById(R.id.tg_time_format_setting)).setChecked(true);
        ((Spinner) setting.findViewById(R.id.sp_wind_unit)).setSelection(2);
        ((Spinner) setting.findViewById(R.id.sp_pressure_unit)).setSelection(3);
        ((Spinner) setting.findViewById(R.id.sp_precipitation_unit)).setSelection(1);
        setting.findViewById(R.id.btn_done_setting).performClick();

        assertTrue(setting.isFinishing());
        // The expected values differ from the defaults passed to getIntSPR for wind and pressure
        // (2 against 0, 3 against 1), so a missing write there fails the test.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_KM_DISTANCE", app));
        assertEquals(2, PreferenceHelper.getIntSPR("key_wind_speed_unit", app, 0));
        assertEquals(3, PreferenceHelper.getIntSPR("key_pressure_unit", app, 1));
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", app, 0));
        // The same choices are also stored as one Settings object, read back through a Gson
        // TypeToken.
        Settings saved = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {}.getType(), app);
        assertTrue(saved.isTemperatureF && saved.isTimeFormat12 && saved.windSpeedUnit == 2 && saved.pressureUnit == 3);
        // the open drawer follows through the refreshers
        assertTrue(((ToggleButton) main.findViewById(R.id.tgTemperature)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.tg_time_format_menu)).isChecked());
    }

    @Test
    public void widgetTapGoesOnToMainActivityWithThePlace() {
        // The same intent serves both starts; the widget's place name travels in
        // KEY_LOCATION_WIDGET.
        Intent fromWidget = new Intent(app, SettingActivity.class).setAction("7").putExtra("KEY_LOCATION_WIDGET", "Paris, France");
        // not yet remembered: the screen shows first, Done goes on
        Activity first = Robolectric.buildActivity(SettingActivity.class, fromWidget).setup().get();
        first.findViewById(R.id.btn_done_setting).performClick();
        assertRelayed(shadowOf(first).getNextStartedActivity());
        // remembered: straight on
        Activity second = Robolectric.buildActivity(SettingActivity.class, fromWidget).setup().get();
        assertTrue(second.isFinishing());
        assertRelayed(shadowOf(second).getNextStartedActivity());
    }

    /**
     * The relayed intent must name MainActivity, keep the place name and add KEY_HAS_WIDGET true.
     */
    private static void assertRelayed(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Paris, France", intent.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(intent.getBooleanExtra("KEY_HAS_WIDGET", false));
    }
}
