/*
 * Shows two switches for the daily and ongoing notifications. Their starting states come from the
 * per-key preferences. Each later change is refused with a toast while
 * NotificationChecker.isEnabled is false. Otherwise the change is written into the stored
 * KEY_SETTINGS object and passed to NotificationChecker.
 */
package com.talletra.weather.free.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.Settings;
import com.talletra.weather.free.app.utils.NotificationChecker;

/**
 * The daily and ongoing notification switches, stored like the drawer's (per key and in
 * KEY_SETTINGS) and applied at once.
 */
public class NotificationSetting extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private NotificationChecker checker;
    private ToggleButton dailyToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        checker = new NotificationChecker(this);
        dailyToggle = (ToggleButton) findViewById(R.id.tg_daily_notification);
        ToggleButton ongoingToggle = (ToggleButton) findViewById(R.id.tg_ongoing_notification);
        // The daily flag is stored as the string "true" or "false"; a never-saved key reads null,
        // which Boolean.parseBoolean turns into false.
        dailyToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this)));
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this));
        // Listeners are attached only after the initial setChecked calls, so loading the saved
        // states doesn't run onCheckedChanged.
        dailyToggle.setOnCheckedChangeListener(this);
        ongoingToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While this is false, nothing is saved or applied for the change.
        if (!checker.isEnabled()) {
            Toast.makeText(this, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            return;
        }
        // Read-modify-write: the other fields of the stored Settings keep their values, and a
        // missing or unreadable object starts from a new Settings.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {}.getType(), this);
        if (settings == null) {
            settings = new Settings();
        }
        // Any button other than dailyToggle is taken as the ongoing switch, since only these two
        // have this listener.
        if (buttonView == dailyToggle) {
            settings.isDailyNotification = isChecked;
            checker.setDailyNotification(isChecked);
        } else {
            settings.isOngoingNotification = isChecked;
            checker.setOngoingNotification(isChecked);
        }
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", this);
    }
}
