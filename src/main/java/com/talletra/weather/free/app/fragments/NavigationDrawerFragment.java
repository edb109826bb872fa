/*
 * Runs the app's navigation drawer: its rows open screens, dialogs, links and feedback mail, and
 * its toggles save unit, time-format, lock-screen, notification and background choices through
 * PreferenceHelper and start or cancel AlarmManager work to match. Toggles are set up and their
 * listeners attached in setupViews; onResume, the unlock broadcast receiver and the listener
 * callbacks later re-sync them from the stored preferences. The ignoreToggleEvents flag is read
 * only by the lock-screen toggle's listener, so only that listener skips changes made from code.
 * The static drawerLayout and drawerView are filled in by setUp, which must run before the
 * location row is tapped or the options menu is used, because those paths use them without a null
 * check. The host activity must be a MainActivity that implements NavigationDrawerCallbacks, and
 * setLockListener must be called before the lock-screen toggle is flipped.
 */
package com.talletra.weather.free.app.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chanel.lib.FeedbackMailer;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.NotificationSetting;
import com.talletra.weather.free.app.activities.SettingActivity;
import com.talletra.weather.free.app.utils.AppLinks;
import com.talletra.weather.free.app.utils.LockScreenManager;
import com.talletra.weather.free.app.utils.NotificationChecker;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.Settings;
import com.talletra.weather.free.app.service.AlarmService;
import com.talletra.weather.free.app.service.NotificationService;
import com.talletra.weather.free.app.service.ServiceLockScreen;
import com.talletra.weather.free.app.weather.LockScreenListener;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.talletra.weather.free.app.widgets.KWidgetProvider;
import com.talletra.weather.free.app.widgets.NewWidgetProviderTrans;
import com.talletra.weather.free.app.widgets.WidgetProvider;
import com.talletra.weather.free.app.widgets.WidgetProviderTrans;
import com.google.gson.reflect.TypeToken;
import com.utility.SharedPreference;

import java.util.Calendar;

public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LockScreenListener {
    private NavigationDrawerCallbacks callbacks;
    private static ActionBarDrawerToggle drawerToggle;
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    private View rootView;
    /**
     * Drawer position 1 is the home row (see onClick); it survives recreation through
     * onSaveInstanceState and is restored in onCreate.
     */
    private int selectedPosition = 1;
    // Set while toggles are changed from code, so the lock screen listener skips that change
    private boolean drawerLearned,ignoreToggleEvents = false;

    private MainActivity hostActivity;
    private NotificationChecker notificationHelper;
    /**
     * Told about lock-screen changes made from this drawer; it is called without a null check, so
     * setLockListener must run before the lock toggle or its off dialog is used.
     */
    private LockScreenListener lockListener;

    private ToggleButton distanceToggle, temperatureToggle, timeFormatToggle, lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle;
    private LinearLayout notificationLayout, unitSettingsLayout;
    private TextView changeBgText;
    private ToggleButton autoBgToggle;
    /**
     * Set in onLockStateChanged from whoever changed the lock state.
     */
    private String source;

    public void setLockListener(LockScreenListener l) {
        lockListener = l;
    }

    @Override
    public void onResume() {
        super.onResume();
        ignoreToggleEvents = true;
        // The daily flag is stored as the string "true" or "false"; Boolean.parseBoolean gives
        // false for null or any other text, so a missing key reads as off.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        refreshAutoBgToggle();
        ignoreToggleEvents = false;
    }
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        notificationHelper = new NotificationChecker(getContext());
        // Kept in the default SharedPreferences, apart from PreferenceHelper, and set to true the
        // first time the drawer opens (see setUp).
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (saveInstanceState != null) {
            selectedPosition = saveInstanceState.getInt("selected_navigation_drawer_position");
        }
        hostActivity = (MainActivity) getActivity();
        // Registered on the host activity here and unregistered in onDestroy, so the receiver
        // lives as long as the fragment instance, not its view.
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.talletra.weather.free.app.unlock"));
        setHasOptionsMenu(true);
    }
    @Override
    public void onDestroy() {
        hostActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        setupViews();
        // Republished on every view creation so MainActivity reaches the instance that owns the
        // current views.
        MainActivity.drawerFragment = this;
        return rootView;
    }

    public void setupViews() {
        TextView version = (TextView) rootView.findViewById(R.id.tv_version);
        // If the package lookup fails the error is swallowed and the label keeps its layout text.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception ex) {
        }
        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llfeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);

        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        distanceToggle = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);

        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        changeBgText = (TextView) rootView.findViewById(R.id.tv_change_bg);
        changeBgText.setSelected(true);
        autoBgToggle = (ToggleButton) rootView.findViewById(R.id.tg_backround_by_weather);
        // Turning this toggle on saves the flag and asks MainActivity to redraw its background;
        // turning it off goes through disableAutoChangeBg. onResume swaps this listener for the
        // one built in refreshAutoBgToggle.
        autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            PreferenceHelper.saveBooleanSPR("key_auto_change_bg", true, activity);
                            activity.refreshBackground();
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    disableAutoChangeBg();
                }
            }
        });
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

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);

        // Settings is read back through Gson with a TypeToken; when nothing is stored the default
        // Settings object is used, so the toggles below always get a value.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {}.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }
        // Captured as final by the unit and time-format listeners: when false, those toggles still
        // move but nothing is saved or refreshed.
        final boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // Without notification permission the daily toggle can't be clicked. The ongoing toggle's
        // checked state set here is set again in both branches below, so only the clickable state
        // survives from this block.
        if (notificationHelper.isEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        if (remember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // The three-argument read defaults to true, so automatic background change counts as
            // on until it is turned off.
            autoBgToggle.setChecked(PreferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            // In this branch the values come from the stored Settings object and autoBgToggle
            // keeps its layout state.
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            distanceToggle.setChecked(settings.isDistanceKm);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    // The ongoing notification is cancelled and rescheduled so it is shown again
                    // in the new unit; scheduleNotification also starts the service at once.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotification();
                        scheduleNotification();
                    }

                    WeatherAds.TemperatureRefresher.refresh();
                }
            }
        });

        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    // Unlike the temperature toggle, a distance change leaves the ongoing
                    // notification as it is.
                    WeatherAds.DistanceRefresher.refresh();
                }
            }
        });

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    WeatherAds.TimeFormat.refresh();
                    // The time format also shows in home-screen widgets, so they are refreshed
                    // here.
                    updateWidgets();
                    // No cancel is needed first: scheduleNotification builds the same
                    // PendingIntent, and setRepeating with a matching intent replaces the existing
                    // alarm.
                    if (ongoingNotificationToggle.isChecked()) {
                        scheduleNotification();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change made from code is dropped and the flag is reset, so the next real tap
                // is handled.
                if (ignoreToggleEvents) {
                    ignoreToggleEvents = false;
                } else {
                    // Turning off asks first; the dialog stops the service or flips the toggle
                    // back, so the saved value changes only on confirmation.
                    if (!isChecked) {
                        showLockScreenOffDialog();
                    } else {
                        // The lock screen needs permission to draw over other apps. Without it the
                        // user is sent to the system settings; the toggle stays checked while
                        // KEY_LOCK_SCREEN is not saved, and onResume resets the toggle from the
                        // preference on return.
                        if (WeatherUtils.hasOverlayPermission(getActivity())) {
                            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                            lockListener.onLockStateChanged(true, "LOCK_SETTINGS");
                            startLockScreen();
                        } else {
                            WeatherUtils.openOverlaySettings(getActivity());
                        }
                    }
                }
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When notifications are blocked only a toast is shown: the toggle keeps its new
                // position but the preference and the alarms are left unchanged.
                if (notificationHelper.isEnabled()) {
                    if (isChecked) {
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

        // Ongoing state is stored as a real boolean, while the daily flag above is stored as a
        // string; readers must use the matching getter.
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationHelper.isEnabled()) {
                    if (isChecked) {
                        scheduleNotification();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotification();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Starts ServiceLockScreen each time, but enables LockScreenManager only if it is not already
     * enabled.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent unlock = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(unlock);
        if (!LockScreenManager.getInstance().isEnabled(getContext())) {
            LockScreenManager.getInstance().enable(getContext());
        }
    }

    /**
     * Not cancelable, so the user must choose: "turn off" stops the service, saves false and
     * notifies lockListener, and "keep" puts the toggle back on.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockListener.onLockStateChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Raised so the lock listener skips the change made on the next line instead of
                // treating it as a user tap and turning the lock back on.
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The toggle is already unchecked when this runs, so the read-back sets it to the saved false
     * and does not fire the listener again. The cast needs a MainActivity host.
     */
    private void disableAutoChangeBg() {
        PreferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        autoBgToggle.setChecked(PreferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        ((MainActivity) getActivity()).refreshBackground();
    }

    /**
     * Does nothing until setUp has stored the drawer layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Each provider's collection views under adapter_view_flipper are told their data changed,
     * then every widget is redrawn with the new time format.
     */
    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());

        ComponentName componentName2 = new ComponentName(getContext(), WidgetProvider.class);
        int[] mAppWidgetIds2 = appWidgetManager.getAppWidgetIds(componentName2);
        // All four provider classes get the same notify for R.id.adapter_view_flipper, each
        // queried for its own widget ids.
        appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetIds2, R.id.adapter_view_flipper);

        ComponentName componentName11 = new ComponentName(getContext(), NewWidgetProviderTrans.class);
        int[] mAppWidgetIds11 = appWidgetManager.getAppWidgetIds(componentName11);
        appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetIds11, R.id.adapter_view_flipper);

        ComponentName componentName3 = new ComponentName(getContext(), KWidgetProvider.class);
        int[] mAppWidgetIds3 = appWidgetManager.getAppWidgetIds(componentName3);
        appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetIds3, R.id.adapter_view_flipper);

        ComponentName componentName4 = new ComponentName(getContext(), WidgetProviderTrans.class);
        int[] mAppWidgetIds4 = appWidgetManager.getAppWidgetIds(componentName4);
        appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetIds4, R.id.adapter_view_flipper);
        WeatherUtils.refreshWidgets(getContext());
    }

    /**
     * Re-syncs the toggles when the unlock broadcast arrives. The lock toggle is set under the
     * flag so its listener does nothing; the daily toggle is not guarded, so its listener
     * schedules or cancels alarms if its state changes.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            ignoreToggleEvents = false;
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    @Override
    public void onClick(View v) {
        // Each row closes the drawer, then navigates, opens a link or dialog, or writes feedback
        // mail. The home row selects position 1 and the location row position 0 through
        // selectItem.
        switch (v.getId()) {
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer shut before selecting the location item; selectItem's own
                // closeDrawer call then repeats the close.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // getContext() is checked against MainActivity before the radar is opened through
                // its cast.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showGetProDialog();
                break;
            case R.id.llRate:
                closeDrawer();
                AppLinks.rateApp(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppLinks.openMoreApps(getContext());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // Subject is the subject string resource, the literal " bggraph", then the
                // version_code string resource.
                String feedbackSubject = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String message = getString(R.string.feedback_hint_str);
                FeedbackMailer.sendFeedback(getContext(), WeatherAds.FEEDBACK_EMAIL, feedbackSubject, message);
                break;
            case R.id.llReportProblem:
                closeDrawer();
                String reportIssueSubject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String messageIssue = getString(R.string.report_hint_str);
                FeedbackMailer.sendFeedback(getContext(), WeatherAds.FEEDBACK_EMAIL, reportIssueSubject, messageIssue);
                break;
            case R.id.llShare:
                closeDrawer();
                AppLinks.shareApp(getActivity());
                break;
        }
    }

    /**
     * Both "OK" and "No thanks" store GET_PRO_APP_VERSION_DISABLE as true, OK also opening the pro
     * app link; "Later" has no callback and leaves the flag untouched.
     */
    public void showGetProDialog(){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        AppLinks.openProVersion(getContext());
                    }
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build()
                .show();
    }
    /**
     * Stores the drawer in the static fields used by closeDrawer, selectItem and onClick, and
     * builds the static toggle that onOptionsItemSelected relies on.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity()
                // would be null; the isAdded check stops that.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The learned flag is written only once, on the first open, using apply() so the
                // disk write does not block the UI thread.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Posted so it runs on the layout's message queue after the current work; the hamburger
        // indicator is hidden and the toggle synced with the drawer's open or closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem sends no callbacks to a detached activity.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first; if setUp has not run, drawerToggle is
        // null here.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position for saved state, closes the drawer only when asked and a layout exists,
     * then tells the host if attached.
     */
    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }
    }

    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }

    @Override
    public void onLockStateChanged(boolean isEnable, String source) {
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isEnable);
        ignoreToggleEvents = false;
        this.source = source;
    }

    /**
     * Fired when units change elsewhere; if the toggle's state differs, its listener runs and,
     * when remember is true, writes the same value back and refreshes.
     */
    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }

    /**
     * With remember true and the ongoing notification on, the listener this triggers also cancels
     * and reschedules the notification.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }


    /**
     * Repeats every half hour, first firing now, under request code 0; the service is also started
     * directly so a notification shows right away.
     */
    private void scheduleNotification() {
        Intent i = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The same target and request code as in cancelNotification, so both calls resolve to the
        // same PendingIntent and cancel can remove this alarm.
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        am.setRepeating(AlarmManager.RTC_WAKEUP, currentTime, AlarmManager.INTERVAL_HALF_HOUR, pi);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotification() {
        Intent i = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        // Besides stopping the alarm, cancels the posted notification with id 1122.
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Cancels first so re-enabling never leaves stale alarms, then sets three daily alarms at
     * 06:00, 12:00 and 18:00 under request codes 111, 112 and 113, the codes cancelDailyAlarms
     * uses.
     */
    private void scheduleDailyAlarms() {
        cancelDailyAlarms();
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    /**
     * The time is set on today's date and not moved to tomorrow; AlarmManager fires past trigger
     * times at once. Example: enabled at 14:30, the 06:00 and 12:00 alarms fire immediately, then
     * daily, and the 18:00 alarm first fires at 18:00. Milliseconds are left at the current value.
     */
    private void scheduleAlarm(int id, int hourOfDay, int minute, int second) {
        Intent i = new Intent(getActivity(), AlarmService.class);
        // Tells AlarmService which slot fired; extras are ignored when PendingIntents are matched,
        // so cancelDailyAlarms finds this alarm without it.
        i.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        long triggerTime = cal.getTimeInMillis();
        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, pi);
    }
    /**
     * Each PendingIntent is rebuilt with the same service class and request code as in
     * scheduleAlarm so AlarmManager.cancel finds the matching alarm.
     */
    private void cancelDailyAlarms() {
        Intent i = new Intent(getActivity(), AlarmService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi10 = PendingIntent.getService(getActivity(), 111, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi10);

        PendingIntent pi20 = PendingIntent.getService(getActivity(), 112, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi20);

        PendingIntent pi30 = PendingIntent.getService(getActivity(), 113, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi30);
    }


    /**
     * Skipped when the fragment has no context. The listener is removed while the toggle is
     * synced, so loading the stored value neither saves it nor redraws the background, and is
     * attached again afterwards.
     */
    public void refreshAutoBgToggle() {
        Context context = getContext();
        if (context != null) {
            autoBgToggle.setOnCheckedChangeListener(null);
            autoBgToggle.setChecked(PreferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
            autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        PreferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                        ((MainActivity) getActivity()).refreshBackground();
                    } else {
                        disableAutoChangeBg();
                    }
                }
            });
        }
    }

}
