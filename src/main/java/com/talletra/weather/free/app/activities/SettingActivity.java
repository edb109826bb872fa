/*
 * Edits the unit and notification choices, both on first run and when reopened from the drawer. On
 * a normal start it goes straight on to MainActivity once KEY_REMEMBER is "true". Otherwise it
 * loads the current choices into the controls. On Done it writes them as one KEY_SETTINGS object
 * and again as separate per-key values, then applies the lock screen and notifications, refreshes
 * widgets and leaves.
 */
package com.talletra.weather.free.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.Settings;
import com.talletra.weather.free.app.service.ServiceLockScreen;
import com.talletra.weather.free.app.utils.LockScreenManager;
import com.talletra.weather.free.app.utils.NotificationChecker;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.WeatherAds;

/**
 * Unit and notification settings (models.Settings), saved to KEY_SETTINGS, KEY_REMEMBER and the
 * per-key values. Opened from the drawer with key_resetting_unit it returns there; opened from a
 * widget it goes on to MainActivity with the widget's place, at once when the settings are
 * already remembered.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * True when started with key_resetting_unit. It turns off the remembered-settings shortcut,
     * and Done then just finishes instead of opening MainActivity.
     */
    private boolean resetting;
    private ToggleButton timeFormatToggle, temperatureToggle, distanceToggle, lockScreenToggle, dailyToggle, ongoingToggle;
    private Spinner windSpinner, pressureSpinner, precipitationSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetting = getIntent().getBooleanExtra("key_resetting_unit", false);
        // KEY_REMEMBER is stored as a string; a never-saved key reads null, which parses to false,
        // so the first run always shows this screen.
        boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (!resetting && remember) {
            openMain();
            // Returning right after openMain means no layout is set and the view fields stay null
            // for this finishing instance.
            return;
        }
        setContentView(R.layout.activity_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_time_format_setting);
        temperatureToggle = (ToggleButton) findViewById(R.id.tg_temperature_setting);
        distanceToggle = (ToggleButton) findViewById(R.id.tg_distance_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tg_lock_screen_setting);
        dailyToggle = (ToggleButton) findViewById(R.id.tg_daily_setting);
        ongoingToggle = (ToggleButton) findViewById(R.id.tg_ongoing_setting);
        windSpinner = (Spinner) findViewById(R.id.sp_wind_unit);
        pressureSpinner = (Spinner) findViewById(R.id.sp_pressure_unit);
        precipitationSpinner = (Spinner) findViewById(R.id.sp_precipitation_unit);

        // Read the way the drawer reads: the per-key values once remembered, else KEY_SETTINGS.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {}.getType(), this);
        if (settings == null) {
            settings = new Settings();
        }
        if (remember) {
            settings.isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
            settings.isTemperatureF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            settings.isDistanceKm = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", this));
            settings.isLockScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
            settings.isDailyNotification = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
            settings.isOngoingNotification = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
            // Unit choices are spinner positions; unset keys fall back to 0 for wind, 1 for
            // pressure and 0 for precipitation.
            settings.windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
            settings.pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
            settings.precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        }
        timeFormatToggle.setChecked(settings.isTimeFormat12);
        temperatureToggle.setChecked(settings.isTemperatureF);
        distanceToggle.setChecked(settings.isDistanceKm);
        lockScreenToggle.setChecked(settings.isLockScreen);
        dailyToggle.setChecked(settings.isDailyNotification);
        ongoingToggle.setChecked(settings.isOngoingNotification);
        // These positions are read back with getSelectedItemPosition on Done, so spinner order and
        // stored value must match.
        windSpinner.setSelection(settings.windSpeedUnit);
        pressureSpinner.setSelection(settings.pressureUnit);
        precipitationSpinner.setSelection(settings.precipitationUnit);

        // Attached after setChecked, so restoring a saved "on" doesn't open the overlay settings.
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The lock screen needs the overlay permission; it is saved on Done only if granted.
                if (isChecked && !WeatherUtils.hasOverlayPermission(SettingActivity.this)) {
                    WeatherUtils.openOverlaySettings(SettingActivity.this);
                }
            }
        });
        findViewById(R.id.btn_done_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Built fresh from the controls rather than loaded, so every field of the stored object is
        // overwritten.
        Settings settings = new Settings();
        settings.isTimeFormat12 = timeFormatToggle.isChecked();
        settings.isTemperatureF = temperatureToggle.isChecked();
        settings.isDistanceKm = distanceToggle.isChecked();
        // Checked again here because the user may return from the overlay settings without
        // granting; a switch left on without the permission is saved as off.
        settings.isLockScreen = lockScreenToggle.isChecked() && WeatherUtils.hasOverlayPermission(this);
        settings.isDailyNotification = dailyToggle.isChecked();
        settings.isOngoingNotification = ongoingToggle.isChecked();
        settings.windSpeedUnit = windSpinner.getSelectedItemPosition();
        settings.pressureUnit = pressureSpinner.getSelectedItemPosition();
        settings.precipitationUnit = precipitationSpinner.getSelectedItemPosition();

        // The same choices go out twice: as one KEY_SETTINGS object, and as separate keys in the
        // formats their readers use (strings for time, temperature and distance, ints for units, a
        // boolean for the lock screen).
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", this);
        // Marks setup as done, so later normal starts skip this screen through the check in
        // onCreate.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", this);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(settings.isTimeFormat12), this);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(settings.isTemperatureF), this);
        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", String.valueOf(settings.isDistanceKm), this);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, this);
        PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, this);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, this);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, this);
        // Turning the lock screen on goes through LockScreenManager; turning it off stops
        // ServiceLockScreen directly.
        if (settings.isLockScreen) {
            LockScreenManager.getInstance().enable(this);
        } else {
            stopService(new Intent(this, ServiceLockScreen.class));
        }
        NotificationChecker checker = new NotificationChecker(this);
        checker.setDailyNotification(settings.isDailyNotification);
        checker.setOngoingNotification(settings.isOngoingNotification);

        // Calls refresh on the WeatherAds holders for temperature, distance and time format, the
        // three display choices just saved, then refreshes the home-screen widgets.
        WeatherAds.TemperatureRefresher.refresh();
        WeatherAds.DistanceRefresher.refresh();
        WeatherAds.TimeFormat.refresh();
        WeatherUtils.refreshWidgets(this);
        // From the drawer, finishing returns to the screen underneath; on other starts
        // MainActivity is opened instead.
        if (resetting) {
            finish();
        } else {
            openMain();
        }
    }

    private void openMain() {
        Intent main = new Intent(this, MainActivity.class);
        // A widget start passes its place on together with the KEY_HAS_WIDGET flag; a normal start
        // sends neither extra.
        String widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        if (widgetLocation != null) {
            main.putExtra("KEY_LOCATION_WIDGET", widgetLocation);
            main.putExtra("KEY_HAS_WIDGET", true);
        }
        startActivity(main);
        // Finishing removes this screen, so pressing back from MainActivity doesn't return to the
        // settings.
        finish();
    }
}
