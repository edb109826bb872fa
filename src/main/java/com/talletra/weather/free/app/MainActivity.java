/*
 * Runs the app's home screen: a swipeable pager of weather pages, one per saved address, with one
 * advertisement entry kept last, plus a toolbar, a navigation drawer and a lock-screen toggle. On
 * creation it registers five broadcast receivers and chooses a location path. That path is either
 * the location service, when permission and GPS allow, or an IP lookup whose answer arrives in
 * onRequestSuccess or onRequestError. After short delays it builds the pager and, if online, loads
 * the banner, gift, exit and interstitial ads. The shared addresses list feeds both the pager
 * adapter and the page listener, and every path that refills it runs ensureAdItem before notifying
 * or rebuilding the adapter. Results from the settings screens, the locations screen and the radar
 * screen all return through onActivityResult, keyed by request code.
 */
package com.talletra.weather.free.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.chanel.lib.ExitListManager;
import com.chanel.lib.LibraryInitializer;
import com.talletra.weather.free.app.activities.ActivityContextHolder;
import com.talletra.weather.free.app.activities.MyLocationActivity;
import com.talletra.weather.free.app.activities.radar.RadarActivity;
import com.talletra.weather.free.app.adapters.WeatherPagerAdapter;
import com.talletra.weather.free.app.custom.CustomViewPager;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.fragments.HourlyWeatherFragment;
import com.talletra.weather.free.app.fragments.NavigationDrawerFragment;
import com.talletra.weather.free.app.fragments.DailyListFragment;
import com.talletra.weather.free.app.fragments.HourlyListFragment;
import com.talletra.weather.free.app.fragments.WeatherHomeFragment;
import com.talletra.weather.free.app.models.FamousCity;
import com.talletra.weather.free.app.models.LocationNetwork;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.location.Geometry;
import com.talletra.weather.free.app.models.location.Location;
import com.talletra.weather.free.app.network.BaseApplication;
import com.talletra.weather.free.app.network.LocationDetector;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.service.LocationService;
import com.talletra.weather.free.app.service.NotificationService;
import com.talletra.weather.free.app.service.ServiceLockScreen;
import com.talletra.weather.free.app.utils.AdsHelper;
import com.talletra.weather.free.app.utils.AppLinks;
import com.talletra.weather.free.app.utils.GeoPlaceStore;
import com.talletra.weather.free.app.utils.LockScreenManager;
import com.talletra.weather.free.app.utils.ScreenUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.utils.radar.RadarDimensions;
import com.talletra.weather.free.app.weather.CirclePageIndicator;
import com.talletra.weather.free.app.weather.LockScreenListener;
import com.talletra.weather.free.app.weather.TitleClickListener;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.talletra.weather.free.app.weather.listeners.PageChangeListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends ActivityContextHolder implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LockScreenListener {
    /**
     * Assigned the running activity near the end of onCreate so other classes can reach it
     * statically. Nothing in this class clears it, so it keeps pointing at the most recently
     * created activity.
     */
    public static MainActivity instance;
    /**
     * Looked up from the layout in initViews and null until then; it is static so the lock
     * receiver and the background refresh can reach the drawer without a view lookup.
     */
    public static NavigationDrawerFragment drawerFragment;


    private WeatherPagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog, noNetworkDialog;
    private ImageView lockIcon;
    private RelativeLayout optionLayout;
    private ImageView giftIcon;
    private LinearLayout lockLayout, locationLayout;

    private TextView lockTextView;
    private ImageView locationIcon;
    private CustomViewPager viewPager;
    /**
     * Backing list for the pager: stored addresses in store order, with ensureAdItem keeping one
     * advertisement entry at the end. setupPagerAdapter hands this same reference to the adapter
     * and to PageChangeListener. In-place edits (clear then addAll) therefore only need
     * notifyDataSetChanged, while replacing the field, as reloadAddresses does, needs a new
     * adapter so both holders see the new list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * lastTitle is written back to the toolbar when the last stacked fragment is popped;
     * widgetLocation is the formatted address a widget asked to open, read from the launch intent
     * in initViews.
     */
    private String lastTitle, widgetLocation;
    private boolean lockScreenOn = false;
    /**
     * Loaded from KEY_FIRT_SETTINGS. While it is true, onCreate may show the GPS-settings prompt,
     * and it then clears both this field and the stored flag, so the prompt appears at startup at
     * most once.
     */
    private boolean firstSettings = false;
    /**
     * Set by a tap on the location icon. The next address update, from addressReceiver or from an
     * IP lookup, then jumps to page 1 and clears it. Cancelling the accuracy dialog or being
     * denied permission clears it too, and the cancel button of the GPS dialog uses it to choose
     * an IP lookup over starting the service.
     */
    private boolean gpsRequested = false;
    private ConnectivityManager connectivityManager;
    private LinearLayout titleLayout;
    private TextView titleView;
    private ImageView homeImage;
    private ImageView autoChangeBgView;
    /**
     * Last drawable passed to setHomeBackground or setBackgroundImage. It stays 0 until one
     * arrives, and in that case setSearchBackground falls back to bg1.
     */
    private int homeBackgroundRes;
    private Toolbar toolbar;
    private int pendingRequest = 0;
    /**
     * Raised by localeReceiver and consumed by onRestoreInstanceState, which then relaunches the
     * activity in a cleared task. It is static and volatile because it is set from a broadcast
     * callback and read in a later lifecycle call.
     */
    public static volatile boolean restartRequested = false;
    /**
     * Cleared first thing in onDestroy. The IP-lookup callbacks check it so that a response
     * arriving after destruction does not touch dialogs or views.
     */
    public volatile boolean running = true;
    private LocationDetector locationIpRequester;
    /**
     * True when the launch intent carries KEY_HAS_WIDGET. After each pager build the widget's
     * address page is selected again, until a location-icon tap clears the flag.
     */
    private boolean hasWidgetExtra;
    public DailyListFragment dailyListFragment;
    public HourlyListFragment hourlyListFragment;
    public HourlyWeatherFragment hourlyWeatherFragment;
    /**
     * Posts the exit-polling runnable. exitRunnable sets it to null once the exit list asks the
     * activity to finish.
     */
    private Handler uiHandler = new Handler();
    /**
     * Counts the retries made after the gift interstitial fails to load; loadGiftAd caps them at
     * three.
     */
    private int adFailCount = 0;
    private int interstitialFailCount = 0;
    /**
     * Counts back navigations that found a loaded full-screen interstitial; showInterstitial uses
     * its value modulo 3 to decide whether to show the ad.
     */
    private int interstitialShowCount = 0;
    private InterstitialAd interstitialAd;
    private boolean useCurrentLocation;
    private LockScreenListener lockListener;
    private CirclePageIndicator pageIndicator;
    private PageChangeListener pageChangeListener;

    public void setLockListener(LockScreenListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * Returns the activity stored by onCreate. Only while the field is still null does it fall
     * back to creating an object with new and storing it.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the support fragment manager restores
        // no fragment state from an earlier instance, so the pager pages start empty on every
        // creation.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        try {
            // transparent status bar on API 21+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                // With a translucent status bar the window content begins under the bar; padding
                // the root view by the status-bar height keeps the toolbar below it.
                LinearLayout root = (LinearLayout) findViewById(R.id.main_view);
                root.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        UtilsLib.preventCrashError(this);
        locationIpRequester = new LocationDetector(this);
        setupDimensions();
        // The same key spelling is read and written again in onCreate and
        // onRequestPermissionsResult, so all uses must keep it unchanged.
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        IntentFilter connFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each receiver registered here is unregistered in onDestroy. Keep the two lists in step:
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        // Because the connectivity broadcast is sticky, registering for it delivers the current
        // network state soon after this call.
        registerReceiver(connectivityReceiver, connFilter);

        IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, localeFilter);

        // addressReceiver rebuilds the pager whenever a broadcast with this action arrives.
        IntentFilter locationFilter = new IntentFilter("com.example.weather.location.service");
        registerReceiver(addressReceiver, locationFilter);

        IntentFilter lockFilter = new IntentFilter("com.talletra.weather.free.app.unlock");
        registerReceiver(lockReceiver, lockFilter);

        IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, timeTickFilter);

        loadFamousCities();

        // Runs only when online. With location permission, a disabled GPS on the first run shows
        // the settings prompt once and clears the first-run flag; any other case starts the
        // location service. Without permission a request is made instead, and the grant is handled
        // in onRequestPermissionsResult.
        if (WeatherUtils.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    ensureLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }

        // Starts or stops the lock-screen service to match the stored KEY_LOCK_SCREEN setting on
        // every creation.
        updateLockScreenService();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // initViews needs connectivityManager, through checkWifiConnection, which is why
        // connectivityManager is assigned first. initViews also finds giftIcon, which the delayed
        // loadGiftAd then hides and shows.
        initViews();

        // Library start-up and ads wait 1.5 s and run only if the device is still online at that
        // moment; the connectivity receiver calls loadAdsIfOnline again whenever the network comes
        // back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // check network connection
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    initChanelLib();
                    loadAdsIfOnline();
                }
            }
        }, 1500);

        // bg1 is the startup background until a weather page supplies its own through
        // setHomeBackground or setBackgroundImage.
        WeatherUtils.applyHomeBackground(this, R.drawable.bg1, homeImage);
        checkRatePrompt();
    }

    /**
     * Counts app starts in GET_PRO_APP_VERSION and offers the pro version at the third start and
     * then whenever the count is a multiple of 5. At the third start the count is bumped to 5, so
     * the next prompts fall at counts 10, 15 and so on. Trace: starts 1 to 3 give counts 1 to 3
     * (prompt), the fourth start gives 6, and the eighth start gives 10 (prompt).
     */
    private void checkRatePrompt() {
        // process get pro version
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    return;
                }
                int count = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
                count++;
                SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);

                // Example: count 3 matches the first test, the counter is rewritten to 5, and the
                // dialog shows. Count 7 matches neither test, so nothing happens.
                if (count > 0 && (count == 3 || count % 5 == 0)) {
                    if (count == 3)
                        SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                    showGetProDialog();
                }
            }
        }, 500);
    }

    /**
     * Ok and No thanks both set GET_PRO_APP_VERSION_DISABLE, which stops checkRatePrompt for good;
     * Later has no callback, so the counter keeps running.
     */
    public void showGetProDialog() {
        new MaterialDialog.Builder(this)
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


    // enable Location service
    public boolean ensureLocationService() {
        // The accuracy dialog appears only when the GPS provider is on but isLocationEnabled
        // reports that the mode is not high accuracy. The service is started either way, and the
        // method always returns true.
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLocationAccuracyDialog();
        }

        startService(new Intent(this, LocationService.class));
        return true;
    }

    public boolean isLocationEnabled() {
        boolean enable = true;
        // On KitKat and later the answer comes from the LOCATION_MODE setting; on older releases
        // it comes from the list of allowed providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // Only high-accuracy mode counts as enabled here: battery-saving and device-only modes
            // return false. If the setting is missing, mode stays at OFF and the result is also
            // false.
            return mode != Settings.Secure.LOCATION_MODE_OFF && mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProvider = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat any non-empty provider list counts as enabled, whatever the providers
            // are.
            enable = !TextUtils.isEmpty(locationProvider);
        }
        return enable;
    }

    /**
     * Shown when GPS is on but not in high-accuracy mode. It cannot be dismissed by touching
     * outside or pressing back, so the user must choose Cancel or Settings.
     */
    private void showLocationAccuracyDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancelling drops the pending jump to page 1 and closes any
                        // detecting-data progress dialog that the location-icon tap opened.
                        gpsRequested = false;
                        dismissProgressDialog();
                    }
                })
                .positiveText(R.string.settings)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request code 116 brings the return to onActivityResult, which starts the
                        // location service if GPS is now on or falls back to an IP lookup
                        // otherwise.
                        startActivityForResult(intent, 116);
                    }
                })
                .build()
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setActive here pairs with clearActive in onPause, so BaseApplication sees the activity
        // as active only while it is in the foreground.
        BaseApplication.setActive();
        // Re-reads the stored lock setting so the toolbar icon matches it after any change made
        // while the activity was paused.
        updateLockIcon();
        if (pagerAdapter != null) {
            pagerAdapter.checkFragment(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        BaseApplication.clearActive();
    }

    @Override
    protected void onStop() {
        WeatherUtils.setKeyboardVisible(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before the receivers are removed so that IP-lookup callbacks arriving during or
        // after teardown skip their UI work.
        running = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);

        super.onDestroy();
    }

    private void setupDimensions() {
        // The radar header height is the navigation-bar height converted to dp plus 35; for
        // example, a conversion yielding 48 gives 83. The ad height is fixed at 220.
        int navBarHeight = ScreenUtils.getNavigationBarHeight(getContext());
        int toolbarHeight = (int) UtilsLib.convertPixelsToDp(getContext(), navBarHeight) + 35;
        RadarDimensions.headerHeight = toolbarHeight;
        RadarDimensions.adHeight = 220;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the notification alarm is re-armed each time the activity
        // becomes visible.
        scheduleNotificationAlarm();
    }

    public void scheduleNotificationAlarm() {
        // Does nothing unless the ongoing-notification setting is on. The alarm fires first at the
        // current time and then every half hour with RTC_WAKEUP, and the service is also started
        // at once.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent and
            // request code 0, so repeated onStart calls re-arm a single alarm instead of adding
            // new ones.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar calendar = Calendar.getInstance();
            // every 30 minutes
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Acts only when a locale change was seen earlier. The flag is cleared first, then the
        // activity relaunches itself with NEW_TASK, CLEAR_TOP and CLEAR_TASK and finishes the
        // current copy.
        if (restartRequested) {
            restartRequested = false;
            // Build restart intent
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Called from the delayed start-up step and on every reconnect. Each call creates new banner,
     * gift, exit and full-screen ad objects in place of the previous ones.
     */
    private void loadAdsIfOnline() {
        if (UtilsLib.isNetworkConnect(getContext())) {
            loadBannerAd();
            loadGiftAd();
            loadExitAd();

            loadSecondBannerAd();
            loadFullScreenAd();
        }
    }

    private void loadBannerAd() {
        // The banner is hidden on failure and shown on load, so its view stays visible only while
        // it holds an ad.
        WeatherAds.topBannerAd = AdsHelper.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                WeatherAds.topBannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherAds.topBannerAd.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadSecondBannerAd() {
        WeatherAds.secondBannerAd = AdsHelper.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                WeatherAds.secondBannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherAds.secondBannerAd.setVisibility(View.VISIBLE);
                // Once the second banner has loaded, whichever list fragments already exist are
                // told to show it; fragments that are still null pick nothing up here.
                if (hourlyListFragment != null) {
                    hourlyListFragment.showBannerAd();
                }

                if (dailyListFragment != null) {
                    dailyListFragment.showBannerAd();
                }
            }
        });
    }

    private void loadGiftAd() {
        // The gift icon stays hidden until the new interstitial reports a load, so a tap can only
        // reach showGiftAd while an ad is ready or after the icon was shown for an earlier one.
        giftIcon.setVisibility(View.GONE);
        WeatherAds.giftInterstitialAd = AdsHelper.createInterstitial(getContext());
        WeatherAds.giftInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftIcon.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftIcon.setVisibility(View.GONE);
                adFailCount = 0;
                // After the gift ad closes, the failure count resets and the next ad is requested,
                // so the icon can reappear once it loads.
                WeatherAds.giftInterstitialAd.loadAd(AdsHelper.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                giftIcon.setVisibility(View.GONE);
                // Retries at most three times in a row. The first three failures each reload and
                // raise the count to 1, 2 and 3; the fourth failure resets the count to 0 without
                // reloading, so no further request is made until the next loadGiftAd or close.
                if (adFailCount < 3) {
                    WeatherAds.giftInterstitialAd.loadAd(AdsHelper.adRequest);
                    adFailCount++;
                } else {
                    adFailCount = 0;
                }
            }
        });
    }

    private void loadFullScreenAd() {
        // Each call replaces interstitialAd with a fresh instance and starts a load. A failed load
        // is not retried here, so the next attempt comes only from showInterstitial or a
        // reconnect.
        if (UtilsLib.isNetworkConnect(getContext())) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            interstitialAd.setAdListener(new AdListener() {
                                             @Override
                                             public void onAdLoaded() {
                                                 super.onAdLoaded();
                                                 interstitialFailCount = 0;
                                             }

                                             @Override
                                             public void onAdClosed() {
                                                 // Load the next interstitial.
                                                 try {
                                                     // After the full-screen ad is closed the same
                                                     // instance requests the next ad, so a later back
                                                     // navigation may find one ready.
                                                     interstitialAd.loadAd(AdsHelper.adRequest);
                                                 } catch (Exception e) {
                                                     e.printStackTrace();
                                                 }

                                             }

                                             @Override
                                             public void onAdFailedToLoad(int i) {
                                             }
                                         }
            );
            interstitialAd.loadAd(AdsHelper.adRequest);
        }
    }

    public boolean isGpsEnabled() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider, so network-based location being on does not count.
        boolean enable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + enable);
        return enable;
    }

    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel branch: if the user explicitly asked for their location, the IP
                        // lookup shows a progress dialog and finds it; otherwise the location
                        // service is started anyway without GPS.
                        if (gpsRequested) {
                            requestLocationByIp(true);
                        } else {
                            startService(new Intent(MainActivity.this, LocationService.class));
                        }
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                boolean granted = false;
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied for case 1004.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    // With access granted but GPS off, the settings prompt is shown and the
                    // first-run flag is stored as false, so onCreate will not prompt again on
                    // later starts.
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        ensureLocationService();
                    }

                } else {
                    // Without location permission the current-location page is filled by IP
                    // lookup, and the pending jump to page 1 is dropped.
                    gpsRequested = false;
                    requestLocationByIp(true);
                }
                break;
            case 1010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted

                } else {
                    // For case 1010 only a denial has an effect: a toast. A grant needs no further
                    // step here.
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }

                break;
        }
    }


    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connect = false;
            try {
                // Any exception while checking the network is treated as offline.
                connect = WeatherUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception ex) {
            }

            try {
                if (connect) {
                    if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
                        noNetworkDialog.dismiss();
                    }

                    // On every reconnect the no-network dialog is closed and all ads are reloaded
                    // before the address pages are handled.
                    loadAdsIfOnline();

                    boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address address = ApplicationModules.getCurrentAddress(getContext());
                    // If current location is enabled but no current address is stored, an IP
                    // lookup fills it in; in every other case the pager is rebuilt from the stored
                    // list.
                    if (address == null && currentLocation) {
                        requestLocationByIp(true);
                    } else {
                        reloadAddresses();
                    }
                } else {
                    // Going offline closes any progress dialog so it cannot stay open waiting for
                    // a response that will not come.
                    dismissProgressDialog();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();

                }
            } catch (Exception ex) {

            }

        }
    };


    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each address broadcast refills the shared list in place from the store and re-adds
            // the ad entry, so an existing adapter only needs notifyDataSetChanged.
            dismissProgressDialog();
            List<Address> list = ApplicationModules.getAddressList(context);
            addresses.clear();
            addresses.addAll(list);
            ensureAdItem(addresses);
            if (pagerAdapter == null) {
                setupPagerAdapter();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }

            if (viewPager != null) {
                // The jump to the current-location page happens only when the user asked for it
                // through the location icon, once.
                if (addresses.size() >= 2 && gpsRequested) {
                    gpsRequested = false;
                    // A size of 2 or more means at least one real address, because the ad entry is
                    // always present at the end of the list.
                    viewPager.setCurrentItem(1);
                }
            }

            // Page 1 is the page selectAddressPage maps to list index 0; it is refreshed after
            // every address broadcast whenever it is the visible page.
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.refreshFragment(1);//update current weather view
            }
        }
    };


    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records the change; nothing restarts until onRestoreInstanceState runs on a
            // later recreation.
            restartRequested = true;
        }
    };

    /**
     * Opens the Wi-Fi settings when there is no active connection.
     *
     * @return true if the settings screen was opened
     */
    public boolean checkWifiConnection() {
        boolean openedSettings = false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isNetworkAvailable = activeNetwork != null
                && activeNetwork.isConnected();
        if (!isNetworkAvailable) {
            Intent wifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Request code 115 brings the return to onActivityResult, which re-checks the network
            // and the location before refreshing pages.
            startActivityForResult(wifi, 115);
            openedSettings = true;
        }
        return openedSettings;
    }

    // start or stop the lock screen service
    private void updateLockScreenService() {

        // Called once from onCreate, so the service state follows the stored setting at each
        // activity creation; later toggles go through the lock layout and onActivityResult.
        boolean lockScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockScreen) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Syncs the lock icon with the stored setting and re-runs the drawer's onResume so its
            // own lock display is refreshed too.
            boolean lockScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (lockScreen) {
                lockIcon.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
            }

            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };

    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends ACTION_TIME_TICK once a minute, and only to dynamically registered
            // receivers; each tick advances the shared clock updater.
            WeatherAds.clockUpdater.onTimeTick();
        }
    };

    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
        // The service start is unconditional, but the lock-screen manager is enabled only when it
        // reports itself disabled, so repeated calls do not enable it twice.
        if (!LockScreenManager.getInstance().isEnabled(getContext())) {
            LockScreenManager.getInstance().enable(getContext());
        }
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    private void initChanelLib() {
        try {
            LibraryInitializer.init(this);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    public ViewPager getViewPager() {
        return viewPager;
    }

    private void showProgressDialog(String msg) {
        try {
            // Any earlier progress dialog is closed first, so at most one is tracked in
            // progressDialog. The dialog cannot be cancelled by the user; a later
            // dismissProgressDialog call must close it.
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadAddressesAndLocation() {
        // Refills the shared list in place, then returns early when offline (showing the
        // no-network dialog) or when current location is off.
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addresses);
        useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (!WeatherUtils.isNetworkConnected(MainActivity.this) || !useCurrentLocation) {
            if (!WeatherUtils.isNetworkConnected(MainActivity.this)) showNoNetworkDialog();
            return;
        }

        Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
        // An IP lookup is triggered only when current location is on and the stored current
        // address is missing or has no geometry.
        if (currentAddress == null || currentAddress.getGeometry() == null) {
            requestLocationByIp(true);
        }
    }

    private void requestLocationByIp(boolean showDialog) {
        // Returns early while a lookup is already running or when offline. This keeps a second
        // progress dialog and a duplicate request from starting.
        if (locationIpRequester.isRequesting() || !WeatherUtils.isNetworkConnected(MainActivity.this)) return;
        DebugLog.loge("requestLocationIP");
        if (showDialog) {
            showProgressDialog(getString(R.string.alert_detecting_data));
        }
        locationIpRequester.detectLocation(getContext());
    }


    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkWifiConnection();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        // The dialog is kept in a field so that the connectivity receiver and the 115 result can
        // close it once the network returns.
        noNetworkDialog = builder.create();
        noNetworkDialog.show();
    }

    private void setupPagerAdapter() {
        try {
            // A new adapter and page listener are created on every call, both holding the current
            // addresses reference. Any exception during setup is swallowed, which can leave the
            // pager without an adapter.
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            // Keeps up to five pages on each side of the visible one alive, so switching between
            // nearby addresses does not rebuild their fragments.
            viewPager.setOffscreenPageLimit(5);

            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            // The indicator radius is 5 dp expressed in pixels; at density 3.0 that is 15 px.
            pageIndicator.setRadius(5 * density);

            pageChangeListener = new PageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            // With at least one real address the pager opens on page 1 instead of page 0.
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Matches the formatted address case-insensitively and selects page index plus one. For
     * example, the entry at list index 2 opens page 3. If nothing matches, the current page is
     * left as it is.
     */
    private void selectAddressPage(String formatAddress) {
        if (viewPager != null) {
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.getFormatted_address().equalsIgnoreCase(formatAddress)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        }
    }

    public void reloadAddresses() {
        // Unlike the other refills, this replaces the addresses field with a new list, so
        // setupPagerAdapter must follow to give the adapter and listener the new reference.
        ArrayList<Address> addressesList = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addressesList);
        if (addressesList != null) {
            addresses = addressesList;
            setupPagerAdapter();

            if (hasWidgetExtra) {
                selectAddressPage(widgetLocation);
            }
        }
    }

    private void initViews() {

        // This local copy, not the field, decides below whether the location icon is shown.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        loadAddressesAndLocation();
        // opened from a widget
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        // The list is loaded before the pager is found, so it is already filled when the delayed
        // adapter setup runs.
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first adapter is built one second after the views are set up; a widget
                // launch then selects its requested address page.
                setupPagerAdapter();

                if (hasWidgetExtra) {
                    selectAddressPage(widgetLocation);
                }
            }
        }, 1000);

        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        giftIcon = (ImageView) findViewById(R.id.iv_gift_home);
        lockIcon = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockTextView = (TextView) findViewById(R.id.tv_lock_home);
        lockTextView.setSelected(true);
        lockTextView.setHorizontalFadingEdgeEnabled(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        autoChangeBgView = (ImageView) findViewById(R.id.auto_change_bg);
        refreshBackground();
        autoChangeBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-change setting defaults to true. A tap turns it off and shows the plain
                // blue background; a tap while it is off turns it back on and refreshes the
                // visible page's background.
                boolean autoChange = PreferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (autoChange) {
                    disableAutoChangeBg();
                } else {
                    PreferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    refreshBackground();
                }
            }
        });

        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);// Setting drawable for Navigation Icon
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftIcon.setVisibility(View.GONE);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // The wiring runs both ways: the drawer reports lock changes to this activity, and this
        // activity forwards its own lock changes to the drawer through lockListener.
        drawerFragment.setLockListener(this);
        setLockListener(drawerFragment);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        assert drawerView != null;
        // The drawer takes 80% of the screen width; on a 1080-pixel-wide display that is 864
        // pixels.
        drawerView.getLayoutParams().width = (width * 8) / 10;

        if (useCurrentLocation) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }

        // Set up the drawer
        drawerFragment
                .setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open the pager is made unclickable; closing the drawer makes
                // it clickable again.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUpNavigation();
            }
        });

        titleLayout.setOnClickListener(new TitleClickListener() {
            @Override
            public void onTitleClick(View view) {
                // A tap is ignored while the drawer is open. When online it opens the locations
                // screen with request code 110, whose result updates the list and selects the
                // chosen page.
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    if (WeatherUtils.isNetworkConnected(MainActivity.this)) {

                        final Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(intent, 110);
                        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                        // The drawer stays locked closed while MyLocationActivity is open.
                        // onActivityResult unlocks it on return.
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNoNetworkDialog();
                    }
                }
            }
        });


        assert locationLayout != null;
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap clears the widget selection so it no longer overrides the page choice,
                // and sets gpsRequested so the next address update jumps to page 1.
                hasWidgetExtra = false;
                gpsRequested = true;
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        // With permission and GPS on, a progress dialog stays up until
                        // addressReceiver or another path dismisses it. With GPS off, the settings
                        // prompt decides between location settings and an IP lookup.
                        if (isGpsEnabled()) {
                            showProgressDialog(getString(R.string.alert_detecting_data));
                            ensureLocationService();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }

                } else {
                    showNoNetworkDialog();
                }
            }
        });

        giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When online the gift ad is shown if it is loaded, and reloaded otherwise; when
                // offline the Wi-Fi settings open instead.
                if (WeatherUtils.isNetworkConnected(getContext())) {
                    showGiftAd();
                } else {
                    checkWifiConnection();
                }
            }
        });


        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The lock state is re-read from storage rather than taken from the icon. If lock
                // is off and overlay drawing is allowed, it is enabled at once; if overlay is not
                // allowed, the overlay settings screen opens; if lock is already on, a
                // confirmation dialog is shown first.
                lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                WeatherAds.lockClickEnabled = false;
                if (!lockScreenOn) {
                    boolean overlayAllowed = WeatherUtils.hasOverlayPermission(MainActivity.this);
                    if (overlayAllowed) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockIcon.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockScreenService();
                    } else {
                        WeatherUtils.openOverlaySettings(MainActivity.this);
                    }
                } else {
                    showTurnOffLockDialog();
                }

            }
        });
        updateLockIcon();
    }

    public TextView getLockTextView() {
        return lockTextView;

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Triggers back handling before returning the superclass result.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Only Turn off changes anything: it stores false, swaps the icon, notifies the drawer and
     * stops the service. Keep has an empty handler.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                        lockIcon.setImageResource(R.drawable.ic_unlock_home);
                        lockListener.onLockStateChanged(false, "LOCK_HOME");
                        stopLockScreenService();
                    }
                });
        builder.setNegativeButton(getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    private void updateLockIcon() {

        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenOn) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }


    public void setLocationClickable(boolean enable) {
        locationLayout.setClickable(enable);
        titleLayout.setClickable(enable);
    }

    public void setNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }


    /**
     * The title is shown truncated at first and becomes a marquee after three seconds. It is also
     * stored as lastTitle for back navigation to restore.
     */
    public void setTitleText(String title) {
        titleView.setText(title);
        marqueeTitle();
        lastTitle = title;
    }

    Handler marqueeHandler;

    public void marqueeTitle() {

        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (marqueeHandler == null)
            marqueeHandler = new Handler();
        // Removing the pending runnable first means rapid title changes restart the three-second
        // wait, so only the latest title switches to the marquee.
        marqueeHandler.removeCallbacks(marqueeRunnable);
        marqueeHandler.postDelayed(marqueeRunnable, 3000);
    }

    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll indefinitely.
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackground(int id) {

        // The id is always stored, but it is drawn only when auto-change is on. In that case the
        // location icon, pager and option bar are also hidden; when auto-change is off, the blue
        // colour background is applied instead.
        homeBackgroundRes = id;
        boolean autoChange = PreferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);
        if (autoChange) {
            homeImage.setBackgroundResource(id);
            locationIcon.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.applyHomeBackground(this, R.color.blue_background_2, homeImage);
        }

    }

    public void setSearchBackground(boolean search) {
        if (!search) {
            if (homeBackgroundRes != 0) {
                homeImage.setBackgroundResource(homeBackgroundRes);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }

        } else {
            // The search screen uses its own fixed background; leaving search restores the last
            // home background, or bg1 if none has been set.
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }


    public void setBackgroundImage(int id) {
        boolean autoChange = PreferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);
        if (autoChange) {
            // This path sets the image content of homeImage, while setHomeBackground sets its
            // background; the stored id is updated only when auto-change is on.
            homeBackgroundRes = id;
            homeImage.setImageResource(id);
        } else {
            WeatherUtils.applyHomeBackground(this, R.color.blue_background_2, homeImage);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatches by request code: 115 follows the Wi-Fi settings, 110 the locations screen,
        // 116 the location settings, and 888 the radar screen; 1102 re-checks the overlay
        // permission. Several blocks can run for one result because they are separate if
        // statements.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address address = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkConnected(this)) {
                if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
                    noNetworkDialog.dismiss();
                }

                if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    // After the network returns, the GPS prompt is offered only on the first run,
                    // with permission, with current location on and with GPS off.
                    if (useCurrentLocation && !isGpsEnabled() && firstSettings) {
                        showGpsSettingsDialog();
                    }
                }

                // Pages are only refreshed when the stored address already has coordinates or
                // current location is off. Otherwise the service is used if location mode and
                // permission allow it, and IP lookup is used as the last resort.
                if ((address != null && address.getGeometry() != null) || !useCurrentLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationModeOn(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    ensureLocationService();
                } else {
                    requestLocationByIp(true);
                }
            } else {
                showNoNetworkDialog();
            }
        }

        if (requestCode == 110) {
            // Undoes the drawer lock set when the locations screen was opened, whatever result it
            // returned.
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            // When the locations screen reports a changed list, it is re-read, the pager is
            // rebuilt and the widgets are refreshed before the selected address is brought into
            // view.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressList();
                setupPagerAdapter();
                WeatherUtils.refreshWidgets(this);
            }

            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressPage(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        if (requestCode == 116) {
            // On return from location settings, GPS now on leads to the location service with a
            // progress dialog; GPS still off leads to IP lookup.
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                ensureLocationService();
            } else {
                requestLocationByIp(true);
            }
        }

        if (requestCode == 1102) {
            boolean overlayAllowed = WeatherUtils.hasOverlayPermission(MainActivity.this);
            // Without overlay permission the drawer is told lock is off. With it, lock is turned
            // on exactly as on a direct tap. Both paths end by re-reading the stored state into
            // the icon.
            if (!overlayAllowed) {
                lockListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();

            }

            updateLockIcon();
        }

        // A radar result must be OK and carry ADDRESS_NAME. The list is reloaded only when it is
        // flagged as changed, and the named address page is then selected.
        if (resultCode == Activity.RESULT_OK && requestCode == 888 && data.getExtras() != null
                && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressList();
                setupPagerAdapter();
                WeatherUtils.refreshWidgets(this);
            }
            String addressName = data.getExtras().getString("ADDRESS_NAME");
            selectAddressPage(addressName);
        }


        // The superclass still receives every result after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshAddressList() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getContext()));
        // Refills the shared list in place. If the first entry is flagged as the current address
        // but has no coordinates, an IP lookup is started to supply them.
        ensureAdItem(addresses);

        if (addresses.size() >= 1 && addresses.get(0).isCurrentAddress) {
            if (addresses.get(0).getGeometry() == null) {
                requestLocationByIp(true);
            }
        }


        // The location icon visibility follows the current-location setting each time the list is
        // refreshed.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }


    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The field is nulled even when the dialog was already hidden, so a later
                // showProgressDialog starts from a clean state.
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreAddressList() {
        try {
            dismissProgressDialog();
            addresses.clear();
            // Falls back to the list kept by Preference rather than ApplicationModules. A null
            // list leaves only the ad entry, and any exception is swallowed.
            if (Preference.getAddressList(this) != null) {
                addresses.addAll(Preference.getAddressList(this));
            }
            ensureAdItem(addresses);
            setupPagerAdapter();
        } catch (Exception e) {

        }


    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Any Volley error closes the progress dialog, so a failed request cannot leave the
        // non-cancellable dialog on screen.
        dismissProgressDialog();
    }

    @Override
    public void onRequestError(RequestType type, int code, String msg) {
        super.onRequestError(type, code, msg);
        // Only failures of the current-location IP request are handled, and only while the
        // activity is alive. The list is restored and the message toasted only when no stored
        // address with coordinates exists.
        if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (running) {
                dismissProgressDialog();
                Type objectType = new TypeToken<Address>() {
                }.getType();
                Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", objectType, getContext());
                if (address == null || address.getGeometry() == null) {
                    restoreAddressList();
                    UtilsLib.showToast(this, msg);
                }
            }

        }

    }


    @Override
    public void onRequestSuccess(RequestType type, String response, String key) {
        super.onRequestSuccess(type, response, key);
        try {


            if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A response is accepted only if it is for the IP request, the activity is alive
                // and the body contains country_code; any exception in the whole block is
                // swallowed.
                if (running && response.contains("country_code")) {
                    locationIcon.setVisibility(View.VISIBLE);
                    LocationNetwork location = parseLocationResponse(response);
                    Address address = ApplicationModules.getCurrentAddress(getContext());
                    if (address == null) {
                        address = new Address();
                    }
                    try {
                        // The name is city and country joined by a comma, so Paris and France give
                        // Paris,France. The coordinates become the address geometry.
                        address.setFormatted_address(location.getCity() + "," + location.getCountry());
                        address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                    } catch (Exception ex) {
                        // If filling the address fails, for example when parsing returned null, an
                        // unnamed address gets the generic current-location label so the page
                        // still has a title.
                        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                            address.setFormatted_address(getString(R.string.txt_current_location));
                        }
                    }

                    // The address is saved again outside the inner try so that the fallback name
                    // from the catch is stored too.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());


                    addresses.clear();
                    addresses.addAll(ApplicationModules.getAddressList(getContext()));
                    ensureAdItem(addresses);
                    dismissProgressDialog();
                    if (pagerAdapter == null) {
                        setupPagerAdapter();
                    } else {
                        pagerAdapter.notifyDataSetChanged();
                    }

                    if (viewPager != null) {
                        // A size of at least 2 means a real address exists besides the ad entry;
                        // the jump to page 1 happens only when the user had asked for it.
                        if (addresses.size() >= 2 && gpsRequested) {
                            // gpsRequested is cleared here so later list updates don't keep
                            // jumping back to page 1.
                            gpsRequested = false;
                            viewPager.setCurrentItem(1);
                        }
                    }

                    if (viewPager.getCurrentItem() == 1) {
                        pagerAdapter.refreshFragment(1);//update current weather view
                    }
                    if (hasWidgetExtra) {
                        selectAddressPage(widgetLocation);
                    }

                    // The detected country is stored last, after the pages are updated.
                    GeoPlaceStore.saveCountry(this, location.getCountry());
                }
            }


        } catch (Exception ex) {

        }

    }

    /**
     * Parses the body in two steps, into a JsonObject and then into LocationNetwork; any parse
     * failure is printed and null is returned.
     */
    private LocationNetwork parseLocationResponse(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonResponse = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonResponse, type);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Replaces whatever is in fragment_container. Only when addToBackStack is set does back
     * navigation pop the fragment again, and any exception during the transaction is swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception ex) {

        }
    }


    private void showInterstitial() {
        // Show the loaded ad on the first and every third time, otherwise load a new one.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Trace: counts 0, 3 and 6 show the ad, while counts 1, 2, 4 and 5 create and load a
            // fresh one instead. The counter only advances while an ad is loaded.
            if (interstitialShowCount == 0 || (interstitialShowCount % 3 == 0)) {
                interstitialAd.show();
            } else {
                loadFullScreenAd();

            }
            interstitialShowCount++;
        }
    }


    @Override
    public synchronized void onBackRequested() {
        handleBackNavigation();

    }

    public void handleBackNavigation() {

        try {
            // popBackStack is asynchronous, so the count read just afterwards still includes the
            // entry being popped; a count of 1 means the stack is about to become empty, and the
            // home toolbar, title and drawer are restored.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitial();
                WeatherUtils.setKeyboardVisible(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setTitleText(lastTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateToolbarState();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationUnclickable(false);
                }

            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                // The library decides whether to show its own exit list. If it does, the activity
                // polls for its finish request; if not, the local exit dialog is shown unless the
                // user chose never to be asked.
                boolean isExitPrompting = ExitListManager.showExitList(this, 1, WeatherAds.exitPromptId,
                        getString(R.string.app_name) + " bggraph" + getString(R.string.version_code));
                if (isExitPrompting) {
                    postExitRunnable();
                } else {
                    boolean neverAskOnExit = getSharedPreferences("com.talletra.weather.free.app.EXIT_APP_PREF",
                            MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false);
                    if (!neverAskOnExit) {
                        showExitDialog();
                    } else {
                        finish();
                    }

                }


            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void postExitRunnable() {
        uiHandler.postDelayed(exitRunnable, 100);
    }

    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms until the exit list sets its finish flag. The flag is reset,
            // polling stops, both fields are dropped and the activity finishes.
            if (ExitListManager.isFinishRequested()) {
                ExitListManager.setFinishRequested(false);
                uiHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                uiHandler = null;
                finish();
            } else {
                uiHandler.postDelayed(this, 100);
            }
        }
    };

    private void updateToolbarState() {
        // The location icon is shown and enabled only when current location is on; the title bar
        // is always re-enabled.
        titleLayout.setEnabled(true);
        boolean useCurrent = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (useCurrent) {
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    private void loadExitAd() {
        if (UtilsLib.isNetworkConnect(getContext())) {
            WeatherAds.exitBannerAd = AdsHelper.createDialogBannerAd(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // The exit banner field is checked for null in both callbacks before its
                    // visibility is changed.
                    if (WeatherAds.exitBannerAd != null) {
                        WeatherAds.exitBannerAd.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherAds.exitBannerAd != null) {
                        WeatherAds.exitBannerAd.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        View body = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);

        LinearLayout adContainer = (LinearLayout) body.findViewById(R.id.ll_ads_container_exit);
        // Places the preloaded exit banner inside the dialog body, so an ad is shown only if
        // loadExitAd ran while online.
        AdsHelper.attachAdView(adContainer, WeatherAds.exitBannerAd);

        ((CheckBox) body.findViewById(R.id.cb_never_show_again))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        SharedPreferences preferences = getSharedPreferences(
                                "com.talletra.weather.free.app.EXIT_APP_PREF", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Each tick of the checkbox is saved immediately with apply, whether or
                        // not the user then exits.
                        editor.putBoolean("EXIT_APP_SEL", isChecked);
                        editor.apply();
                    }
                });

        builder.setView(body);

        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Yes closes the dialog and finishes after a short delay; No only cancels the
                // dialog.
                exitDialog.dismiss();
                finishDelayed();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    public void showGiftAd() {
        // Shows the gift ad only when it is loaded; otherwise a fresh load starts, which hides the
        // gift icon until it succeeds.
        if (WeatherAds.giftInterstitialAd != null && WeatherAds.giftInterstitialAd.isLoaded()) {
            WeatherAds.giftInterstitialAd.show();
        } else {
            loadGiftAd();
        }
    }

    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The activity finishes 150 ms after the Yes button is pressed.
                MainActivity.this.finish();
            }
        }, 150L);
    }

    /**
     * Toolbar navigation: with fragments stacked it pops one and restores the home background;
     * otherwise it toggles the drawer. Unlike back navigation it shows no interstitial and never
     * exits.
     */
    public void handleUpNavigation() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(homeBackgroundRes);
                WeatherUtils.setKeyboardVisible(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    // More than one entry left, counting the one still being popped, means a
                    // stacked fragment remains, so the back arrow stays; otherwise the menu icon
                    // and home toolbar return.
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateToolbarState();
                    setTitleText(lastTitle);
                    setLocationUnclickable(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onDrawerItemSelected(int position) {

        switch (position) {
            // Entry 0 opens the locations screen with request code 110 and locks the drawer when
            // online; offline it unlocks the drawer and shows the no-network dialog. Entry 1 jumps
            // to page 1. Other positions do nothing.
            case 0: // Location click
                if (WeatherUtils.isNetworkConnected(this)) {
                    final Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    showNoNetworkDialog();
                }
                break;
            case 1: // show current location
                viewPager.setCurrentItem(1);
                break;
        }


    }

    /**
     * Opens the locations screen without a network check. The drawer stays locked until the 110
     * result unlocks it.
     */
    public void openMyLocation() {
        final Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Inverse of setLocationClickable: true makes the title and location area unclickable, false
     * restores them.
     */
    public void setLocationUnclickable(boolean unclickable) {
        if (unclickable) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    // moves the advertisement item to the end of the list, adding one if missing
    private void ensureAdItem(ArrayList<Address> addresses) {
        // Moves the first ad entry found to the end, or appends a new one labelled as
        // advertisement. For example, [A, Ad, B] becomes [A, B, Ad] and [A, B] becomes [A, B, Ad].
        // Only the first ad entry is moved, so the list ends with exactly one ad entry only when
        // it held at most one to begin with.
        try {
            if (addresses == null) {
                addresses = new ArrayList<Address>();
            }

            Address adItem = null;
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    adItem = address;
                    addresses.remove(i);
                    break;
                }
            }

            if (adItem != null) {
                addresses.add(adItem);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
            return;
        }
        catch (Exception ex){
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onLockStateChanged(boolean on, String tag) {
        if (on) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    // load famous cities from assets when none are stored
    private void loadFamousCities() {
        // Seeds the famous-city store from the Famous_Cities asset only when the stored list is
        // null or empty, so later starts skip reading the asset.
        List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
        if (famousCities == null || famousCities.isEmpty()) {
            GeoPlaceStore.saveFamousCities(this, WeatherUtils.readAssetText(this, "Famous_Cities"));
        }
    }

    public void openRadar() {
        if (pagerAdapter != null) {
            try {

                // Maps the pager position to a list index through the adapter. If that index is
                // the ad entry and a real address exists, the entry just before it is used.
                int addressIndex = pagerAdapter.getRealPosition(viewPager.getCurrentItem());
                Address currentAddress = addresses.get(addressIndex);
                if (currentAddress.isAdView()) {
                    if (addresses.size() >= 2) {
                        currentAddress = addresses.get(addressIndex - 1);
                    }

                }

                // Without usable coordinates, a blank address at latitude 0.0 and longitude 0.0 is
                // used, so the radar still opens with a key.
                if (currentAddress == null || currentAddress.getGeometry() == null || currentAddress.getGeometry().getLocation()
                        == null) {
                    currentAddress = new Address();
                    Geometry geometry = new Geometry(new Location(0.0, 0.0));
                    currentAddress.setGeometry(geometry);
                }

                // The radar screen receives a key built from the latitude and longitude and
                // returns through request code 888. Any failure here is only logged.
                String addressId = WeatherUtils.getLocationKey(currentAddress
                        .getGeometry().getLocation().getLat(), currentAddress.getGeometry()
                        .getLocation().getLng());

                Intent i = new Intent(getContext(), RadarActivity.class);
                i.putExtra("ADDRESS_ID", addressId);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivityForResult(i, 888);

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }


    public void refreshBackground() {
        if (autoChangeBgView != null) {
            // The toggle icon reflects the stored setting. With auto-change on, the visible
            // weather page redraws its own background; with it off, the blue colour is applied.
            // The drawer's toggle is refreshed either way.
            boolean autoChange = PreferenceHelper.getBooleanSPR("key_auto_change_bg", this, true);
            if (autoChange) {
                autoChangeBgView.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof WeatherHomeFragment) {
                    try {
                        ((WeatherHomeFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).refreshBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                autoChangeBgView.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.applyHomeBackground(this, R.color.blue_background_2, homeImage);
            }
        }

        if (drawerFragment != null) {
            drawerFragment.refreshAutoBgToggle();
        }

    }

    private void disableAutoChangeBg() {
        // Stores false before refreshBackground, which then shows the off icon and applies the
        // blue background; the explicit apply afterwards repeats that last step.
        PreferenceHelper.saveBooleanSPR("key_auto_change_bg", false, this);
        refreshBackground();
        WeatherUtils.applyHomeBackground(this, R.color.blue_background_2, homeImage);
    }

    public int getHomeBackgroundRes() {
        return homeBackgroundRes;
    }

}
