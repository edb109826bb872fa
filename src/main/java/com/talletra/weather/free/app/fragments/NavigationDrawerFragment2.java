/*
 * Builds a navigation-drawer fragment that routes menu taps to a host-supplied listener and lets
 * the user change units, the lock screen and weather notifications. initViews reads the saved
 * values into the toggles and then attaches listeners that write preferences, restart the
 * ongoing-notification alarm, refresh the widgets or schedule the three daily alarms. The
 * lock-screen toggle shares a one-shot suppress flag with the unlock broadcast receiver, onResume,
 * the Keep dialog button and onActivityResult, so that setting it from code skips the user-action
 * logic. The receiver is registered when the view is created and unregistered in onDestroy.
 */
package com.talletra.weather.free.app.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.NotificationSetting;
import com.talletra.weather.free.app.activities.SettingActivity;
import com.talletra.weather.free.app.utils.NavigationMenu;
import com.talletra.weather.free.app.utils.NotificationChecker;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.Settings;
import com.talletra.weather.free.app.service.AlarmService;
import com.talletra.weather.free.app.service.NotificationService;
import com.talletra.weather.free.app.service.ServiceLockScreen;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.talletra.weather.free.app.widgets.KWidgetProvider;
import com.talletra.weather.free.app.widgets.NewWidgetProviderTrans;
import com.talletra.weather.free.app.widgets.WidgetProvider;
import com.talletra.weather.free.app.widgets.WidgetProviderTrans;
import com.chanel.lib.FeedbackMailer;
import com.talletra.weather.free.app.utils.AppLinks;
import com.talletra.weather.free.app.utils.LockScreenManager;
import com.google.gson.reflect.TypeToken;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.Calendar;

/**
 * Implements View.OnClickListener so one onClick switch serves every drawer row given "this" in
 * initViews; the notification and unit-settings rows use their own anonymous listeners instead.
 */
public class NavigationDrawerFragment2 extends BaseWeatherFragment implements View.OnClickListener {
    private LinearLayout notificationLayout;
    private LinearLayout unitSettingsLayout;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private View rootView;
    private NotificationChecker notificationChecker;
    /**
     * One-shot flag: when true, the next lock-screen change event only clears it and returns. It
     * must be set only right before a setChecked call that really changes the state, because
     * setChecked with an unchanged value fires no event and a stale true would swallow the user's
     * next tap.
     */
    private boolean suppressLockScreenChange = false;
    /**
     * Listens for the unlock broadcast registered in onCreateView and pulls the lock-screen and
     * daily-notification preferences back into the toggles, which may have been changed while the
     * drawer was not visible.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the toggles when the unlock broadcast arrives
            boolean lockScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            // Only suppress the listener when setChecked will actually fire it
            if (lockScreenToggle.isChecked() != lockScreen) {
                suppressLockScreenChange = true;
                lockScreenToggle.setChecked(lockScreen);
            }
            // The daily-notification value is stored as the string "true" or "false", so
            // parseBoolean yields false for a missing or any other value; setting it here also
            // runs that toggle's listener, which schedules or cancels the alarms again.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };
    /**
     * Set through navigateTo; while it is null, dispatchMenuAction drops every menu action.
     */
    private NavigationDrawerFragment2.OnNavigationItemListener listener;

    /**
     * The fragment gets an empty argument Bundle; nothing here reads it back.
     */
    public static NavigationDrawerFragment2 newInstance() {
        Bundle args = new Bundle();
        NavigationDrawerFragment2 fragment = new NavigationDrawerFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Despite its name this only stores the listener; navigation happens later when onClick passes
     * a MenuAction through dispatchMenuAction.
     */
    public void navigateTo(NavigationDrawerFragment2.OnNavigationItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checker is created here, before onCreateView, because initViews and the notification
        // listeners ask it whether notifications are enabled.
        notificationChecker = new NotificationChecker(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // initViews needs rootView to be inflated first, since every lookup goes through it.
        initViews();
        try {
            // A failure to register is ignored, so the drawer still opens but the toggles then
            // refresh only in onResume.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.talletra.weather.free.app.unlock"));
        } catch (Exception e) {
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading the preferences on every resume picks up changes made in NotificationSetting,
        // SettingActivity or the overlay settings screen.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        // Suppressed only when setChecked will fire the listener, as in the unlock receiver.
        suppressLockScreenChange = lockScreenToggle.isChecked() != PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity());
        // Only this one setChecked follows the flag computation, so a raised flag is consumed by
        // exactly the change it was meant for. Example: toggle off, preference true, so the flag
        // is true, setChecked(true) fires the listener, which clears the flag and returns.
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    }

    /**
     * Wires every drawer row and toggle; it must run before onResume and the receiver touch the
     * toggle fields, which it assigns.
     */
    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // A failing package lookup leaves the version label with its layout text.
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pinfo.versionName);
        } catch (Exception e) {
        }


        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);


        ToggleButton tgTemperature = (ToggleButton)rootView.findViewById(R.id.tgTemperature);
        ToggleButton tgDistance = (ToggleButton)rootView.findViewById(R.id.tgDistance);
        ToggleButton tgFormatTime = (ToggleButton)rootView.findViewById(R.id.tg_time_format_menu);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);

        notificationLayout = (LinearLayout) rootView.findViewById(R.id.ll_notifi);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        unitSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                intent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);

        llShare.setOnClickListener(this);

        LinearLayout llfeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.llReportProblem);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);

        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);

        // The radar row gets a click listener but is hidden, so its WEATHER_FORECAST case in
        // onClick cannot be reached from the screen.
        llWeatherRadar.setVisibility(View.GONE);


        // The Settings object is read through Gson type information; a missing entry gives null,
        // and the fallback new Settings() provides its field defaults.
        Settings s = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",new TypeToken<Settings>(){}.getType(),getActivity());
        if (s == null) s = new Settings();

        // The "remember" choice is read once and captured by the unit listeners below, so changing
        // it later has no effect until initViews runs again.
        final boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // The ongoing toggle is first set from whether notifications are enabled; the
        // remember/settings branch below then overwrites that check state, while the clickable
        // state chosen for the daily toggle stays.
        if (notificationChecker.isEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // With remember on, the toggles come from separate string or boolean preferences;
        // otherwise they come from the stored Settings object, and the unit listeners below then
        // save nothing.
        if (remember) {
            tgFormatTime.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            tgTemperature.setChecked((Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity()))));
            tgDistance.setChecked((Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity()))));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            tgFormatTime.setChecked(s.isTimeFormat12);
            tgTemperature.setChecked(s.isTemperatureF);
            tgDistance.setChecked(s.isDistanceKm);
            dailyNotificationToggle.setChecked(s.isDailyNotification);
            ongoingNotificationToggle.setChecked(s.isOngoingNotification);
            lockScreenToggle.setChecked(s.isLockScreen);
        }
        // The listeners are attached after the initial setChecked calls, so loading the saved
        // values fires none of them.
        tgTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each unit change is stored as the string "true" or "false", matching how
                // initViews and the receiver read it with parseBoolean.
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    // Stopping and then starting rebuilds the half-hourly alarm and restarts the
                    // notification service so the shown temperature uses the new unit.
                    if (ongoingNotificationToggle.isChecked()) {
                        stopOngoingNotification();
                        startOngoingNotification();
                    }
                    WeatherAds.TemperatureRefresher.refresh();
                }
            }
        });
        tgDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    WeatherAds.DistanceRefresher.refresh();
                }
            }
        });

        tgFormatTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    // After the time format changes, the widgets are told to reload and the
                    // ongoing notification is restarted; starting again is enough because the new
                    // PendingIntent, built with FLAG_CANCEL_CURRENT, replaces the old one and
                    // AlarmManager replaces an alarm for an equal PendingIntent.
                    WeatherAds.TimeFormat.refresh();
                    updateWidgets();
                    if (ongoingNotificationToggle.isChecked()) {
                        startOngoingNotification();
                    }

                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change made from code raised the flag; clearing it here keeps it from
                // swallowing the user's next tap.
                if (suppressLockScreenChange) {
                    suppressLockScreenChange = false;
                    return;
                }
                // Turning the toggle off only asks for confirmation; the service is stopped and
                // the preference saved only if the user confirms.
                if (!isChecked) {
                    showDisableLockScreenDialog();
                } else {
                    // Turning it on needs the overlay permission. Without it the overlay settings
                    // screen opens and the preference is not saved; the outcome is handled in
                    // onActivityResult when it arrives with request code 1102.
                    if (WeatherUtils.hasOverlayPermission(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        enableLockScreen();
                    } else {
                        WeatherUtils.openOverlaySettings(getActivity());
                    }
                }
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When notifications are disabled the toggle still flips on screen, but no alarm
                // is scheduled or cancelled and nothing is saved; a toast is shown instead.
                if (notificationChecker.isEnabled()) {
                    if (isChecked) {
                        // Alarms are scheduled before the preference is written;
                        // scheduleDailyAlarms cancels any existing ones first, so repeated checks
                        // leave one set of three alarms.
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same gate as the daily toggle: with notifications disabled, only a toast appears
                // and the stored value stays as it was.
                if (notificationChecker.isEnabled()) {
                    if (isChecked) {
                        startOngoingNotification();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        stopOngoingNotification();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    /**
     * All four widget providers are notified so their flipper adapters reload with the new time
     * format, then every widget is redrawn.
     */
    private void updateWidgets() {
        // Each provider class is queried on its own, so widgets of all four types reload the views
        // in their flipper before WeatherUtils.refreshWidgets redraws them.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
        // Refresh the flipper views of every widget type
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getActivity(), WidgetProvider.class));
        widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
        widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getActivity(), NewWidgetProviderTrans.class));

        widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
        widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getActivity(), KWidgetProvider.class));

        widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
        widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getActivity(), WidgetProviderTrans.class));

        widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
        WeatherUtils.refreshWidgets(getActivity());
    }

    /**
     * Shows a confirmation, starts the lock-screen service, and enables the lock screen through
     * LockScreenManager only when it reports disabled, so calling this twice enables it once.
     */
    private void enableLockScreen() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent i = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(i);
        if (!LockScreenManager.getInstance().isEnabled(getActivity())) {
            LockScreenManager.getInstance().enable(getActivity());
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose Turn off or Keep and the toggle
     * never stays unchecked with the lock screen still running.
     */
    private void showDisableLockScreenDialog() {
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .title(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Turn off stops the service and saves false; the toggle is already
                        // unchecked from the tap that opened the dialog.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Keep puts the toggle back to checked; the flag stops that change from
                        // running the enable path and showing the lock-screen-on toast again.
                        suppressLockScreenChange = true;
                        lockScreenToggle.setChecked(true);
                    }
                })
                .build().show();
    }

    /**
     * Sets a repeating alarm that starts NotificationService every half hour from now, and also
     * starts the service right away so the notification appears without waiting.
     */
    private void startOngoingNotification() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with this intent is the same key stopOngoingNotification builds, so the
        // stop call reaches the alarm set here.
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar time = Calendar.getInstance();
        am.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    /**
     * Cancels the half-hourly alarm through an equal PendingIntent and removes the notification
     * with id 1122 from the notification shade.
     */
    private void stopOngoingNotification() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
        // The alarm is cancelled before the notification is removed, so the next tick cannot
        // repost it.
        NotificationManagerCompat.from(getActivity()).cancel(1122);
    }

    /**
     * Clears any earlier daily alarms, then sets three that repeat each day at 06:00, 12:00 and
     * 18:00, each with its own request code so all three stay registered side by side.
     */
    private void scheduleDailyAlarms() {
        cancelDailyAlarms();
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    /**
     * The hour travels in the HOUR_OF_DAY extra so AlarmService can tell which of the daily alarms
     * fired.
     */
    private void scheduleAlarm(int requestId, int hour, int minute, int second) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), requestId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The trigger is today at the given hour with the current milliseconds kept. Example:
        // called at 14:30, hours 6 and 12 give times already past today, while hour 18 gives 18:00
        // later today; AlarmManager delivers a past trigger promptly and then repeats it daily.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, second);

        am.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Builds one PendingIntent for each request code 111, 112 and 113 and cancels it; extras are
     * not part of PendingIntent matching, so the intent without HOUR_OF_DAY still matches the
     * alarms set by scheduleAlarm.
     */
    private void cancelDailyAlarms() {
        Intent startIntent = new Intent(getActivity(), AlarmService.class);

        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = PendingIntent.getService(getActivity(), 111, startIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
        pi = PendingIntent.getService(getActivity(), 112, startIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
        pi = PendingIntent.getService(getActivity(), 113, startIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }

    /**
     * Implemented by the host to react to drawer selections; a null MenuAction means the tapped
     * row does its own work rather than navigate.
     */
    public interface OnNavigationItemListener {
        public void onNavigationItemSelected(NavigationMenu.MenuAction customMenu);
    }

    private void dispatchMenuAction(NavigationMenu.MenuAction menuAction) {
        if (listener != null) {
            listener.onNavigationItemSelected(menuAction);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the overlay permission request
        if (requestCode == 1102) {
            // Without the permission a toast explains the denial and the toggle is forced back off
            // under the suppress flag, so the listener does not open the disable dialog.
            if (!WeatherUtils.hasOverlayPermission(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                suppressLockScreenChange = true;
                lockScreenToggle.setChecked(false);
            } else {
                // With the permission granted the preference is saved and the lock screen started,
                // the same steps the toggle listener takes when the permission already exists.
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                enableLockScreen();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreateView; an exception, such as when registration never
        // happened, is ignored so teardown continues.
        try {
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception exception) {

        }
        super.onDestroy();
    }

    /**
     * Each navigation row sends its MenuAction to the listener; the other rows first send null to
     * the listener and then run their own action.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.llLocation:
                dispatchMenuAction(NavigationMenu.MenuAction.MANAGER_LOCATION);
                break;
            case R.id.llHome:
                dispatchMenuAction(NavigationMenu.MenuAction.HOME);
                break;
            case R.id.llWeatherRadar:
                dispatchMenuAction(NavigationMenu.MenuAction.WEATHER_FORECAST);
                break;
            case R.id.llRemoveAds:
                dispatchMenuAction(null);
                showGetProDialog();
                break;
            case R.id.llRate:
                dispatchMenuAction(null);
                AppLinks.rateApp(getActivity());
                break;
            case R.id.llMoreApp:
                dispatchMenuAction(null);
                AppLinks.openMoreApps(getActivity());
                break;
            case R.id.llfeedback:
                dispatchMenuAction(null);
                // The feedback subject is the localized subject text, then " bggraph", then the
                // version code string; the body is the localized hint text.
                String subjectFB = getString(R.string.feedback_mail_sub_str)
                        + " bggraph" + getString(R.string.version_code);
                String contentFB = getString(R.string.feedback_hint_str);
                FeedbackMailer.sendFeedback(getContext(), WeatherAds.FEEDBACK_EMAIL, subjectFB, contentFB);
                break;
            case R.id.llReportProblem:
                dispatchMenuAction(null);
                // The problem report reuses the feedback mail path and differs only in its subject
                // and body strings.
                String subjectRP = getString(R.string.report_incorrect_st)
                        + " bggraph" + getString(R.string.version_code);
                String contentRP = getString(R.string.report_hint_str);
                FeedbackMailer.sendFeedback(getContext(), WeatherAds.FEEDBACK_EMAIL, subjectRP, contentRP);
                break;
            case R.id.llShare:
                dispatchMenuAction(null);
                AppLinks.shareApp(getActivity());
                break;
        }
    }

    /**
     * Both OK and No thanks store GET_PRO_APP_VERSION_DISABLE as true; only OK also opens the pro
     * version, and Later closes the dialog without storing anything.
     */
    public void showGetProDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        AppLinks.openProVersion(getContext());
                    }
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build()
                .show();
    }

}
