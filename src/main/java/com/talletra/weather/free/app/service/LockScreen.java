/*
 * Shows a weather screen above other apps as two WindowManager windows, a zero-size touch view and
 * the full-screen inflated lock layout. onCreate gets the window manager and layout ready, then
 * adds the windows only when overlay drawing is allowed. It then binds the views, shows the
 * weather cached in preferences and calls loadWeather, which reuses the database entry for the
 * first saved address while it is under 15 minutes old and otherwise asks the network. Network
 * results go through onSuccess into showWeather, which creates or updates the pager adapter and
 * hooks up listeners. The pager's page picks the swipe direction, and a fully opened swipe or the
 * button handler ends the service, whose onDestroy removes both windows.
 */
package com.talletra.weather.free.app.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.adapters.LockScreenAdapter;
import com.talletra.weather.free.app.utils.AppLinks;
import com.talletra.weather.free.app.utils.NotificationChecker;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.network.BaseApplication;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherListener;
import com.talletra.weather.free.app.network.WeatherRequester;
import com.talletra.weather.free.app.weather.CirclePageIndicatorLockScreen;
import com.talletra.weather.free.app.weather.DayClickListener;
import com.talletra.weather.free.app.weather.WeatherEventListener;
import com.talletra.weather.free.app.weather.kenburnsview.KenBurnsView;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Service that draws a weather lock screen over other apps through WindowManager windows. Without
 * overlay permission it stops itself right after creation. It is closed by swipe or by the buttons
 * handled in onViewClick.
 */
public class LockScreen extends Service implements Response.ErrorListener, LockScreenAdapter.LockScreenListener, WeatherListener, DayClickListener, WeatherEventListener {

    /**
     * Inflated in onCreate whether or not permission is granted, but added as a window only by
     * showOverlayViews.
     */
    private View lockScreenView;

    private WindowManager windowManager;

    private CirclePageIndicatorLockScreen pageIndicator;
    /**
     * Zero-size overlay window added before the lock layout and removed with it in onDestroy.
     */
    private View overlayTouchView;
    private SwipeRefreshLayout refreshLayout;
    private LockScreenAdapter pagerAdapter;
    private SwipeLayout swipeLayout;
    private ViewPager viewPager;
    private WeatherEntity weather;
    private Context context;
    private KenBurnsView backgroundView;
    /**
     * Starts as an empty Address, so with no saved addresses the geometry checks in loadWeather
     * skip the request.
     */
    private Address address = new Address();
    private NotificationChecker checker;

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * On Android M and later without overlay permission it opens the system screen for granting
     * it, adds no windows and returns false, so onCreate stops the service; the windows appear
     * only when the service is created again. Below M, or with permission, the windows are added
     * at once and it returns true.
     */
    public boolean checkOverlayPermission() {
        boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(LockScreen.this)) {
                granted = false;
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // FLAG_ACTIVITY_NEW_TASK is needed because an activity is started from a service
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LockScreen.this.startActivity(intent);
            } else {
                showOverlayViews();
            }
        } else {
            showOverlayViews();
        }
        return granted;
    }

    public void showOverlayViews() {
        // A 0x0 system overlay that is neither focusable nor touch-modal, so it takes no input
        // from the app underneath.
        final WindowManager.LayoutParams btnParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(overlayTouchView, btnParams);

        // Full-screen alert window; with NOT_TOUCH_MODAL and WATCH_OUTSIDE_TOUCH, touches outside
        // it go to windows behind and are reported as outside events.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Uses the windowManager field, so onCreate must set it before calling
        // checkOverlayPermission.
        windowManager.addView(lockScreenView, params);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        checker = new NotificationChecker(context);

        overlayTouchView = new View(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated with a null parent because it becomes the root of its own window.
        lockScreenView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_lock_screen, null);
        boolean granted = checkOverlayPermission();

        if (granted) {
            bindViews();
            //Then, put weather data to View of it.
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            showWeather(weather);
            loadWeather();
            // hide the system bars
            int sdkVersion = Build.VERSION.SDK_INT;
            // Honeycomb up to Ice Cream Sandwich only hides the status bar; later versions use
            // full-screen immersive-sticky flags that also hide navigation.
            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB && sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockScreenView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockScreenView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            stopSelf();
        }
    }

    private void bindViews() {
        swipeLayout = (SwipeLayout) lockScreenView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) lockScreenView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) lockScreenView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = (KenBurnsView) lockScreenView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) lockScreenView.findViewById(R.id.indicator_lock);
        // Converts 5 dp to pixels for the indicator dots, for example 10 px at density 2.0.
        float radius = 5 * getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(radius);
        // Pull-to-refresh is turned off, so the spinner is driven only by loadWeather and the
        // result callbacks.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                loadWeather();
            }
        });

        // Returning true consumes every touch on the indicator, so the dots cannot change pages
        // and the touches do not reach the views beneath.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });
        // The pager starts on page 0, which uses the left swipe.
        enableLeftSwipe();
    }

    /**
     * Only a left-edge pull-out drag of img_background is allowed; every other direction is
     * disabled.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of enableLeftSwipe for the right edge.
     */
    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    private void updateSwipeForPage() {
        // Page 0 swipes left and page 1 right; any other page keeps the current setting.
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    private void loadWeather() {
        // The first saved address is used; with none, address keeps its previous value.
        List<Address> addList = ApplicationModules.getAddressList(context);
        if (addList != null && !addList.isEmpty()) {
            address = addList.get(0);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            if (WeatherUtils.isNetworkConnected(this)) {
                weather = ApplicationModules.getInstants().getWeatherData(this, lat, lng);
                // 900000 ms is 15 minutes: an entry saved 10 minutes ago is shown as-is, while one
                // saved 20 minutes ago triggers a LOCK_WEATHER request whose result arrives in
                // onSuccess.
                if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    refreshLayout.setRefreshing(false);
                    showWeather(weather);
                } else {
                    refreshLayout.setRefreshing(true);
                    new WeatherRequester(RequestType.LOCK_WEATHER, this).getWeatherDataHalfHourCache(lat, lng, 0L);
                }
            } else {
                // Offline, only a toast is shown and the weather already on screen stays.
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onViewClick(View v, boolean longPress) {
        switch (v.getId()) {
            case R.id.tvDoneLock:
                // Done closes only while the "KEY_LOCK_SCREEN" preference is false, then sends the
                // "com.talletra.weather.free.app.unlock" broadcast.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    LockScreen.this.sendBroadcast(new Intent("com.talletra.weather.free.app.unlock"));
                }

                break;
            case R.id.iv_camera_lock:
                // Open the app
                if (!WeatherUtils.isAppRunning(context, "com.talletra.weather.free.app")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.talletra.weather.free.app");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        LockScreen.this.startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isActive()) {
                    MainActivity.getInstance().finish();
                    Intent launchIntent = new Intent(this, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(launchIntent);
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_share_details_lock:
                // The lock screen is removed before the share or rate screen opens.
                stopSelf();
                onDestroy();
                AppLinks.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.rateApp(this.context);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Remove view and receiver
        try {
            // Both removals share one try block, so an exception on the first skips the second;
            // either way it is only logged.
            if (lockScreenView != null && windowManager != null)
                windowManager.removeView(lockScreenView);
            windowManager.removeView(overlayTouchView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // pagerAdapter is null when the service stopped for lack of permission; the resulting
            // exception is logged.
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Failures only stop the spinner; the weather already shown stays.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onSuccess(RequestType rType, String result, String key) {
        if (rType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            this.weather = WeatherUtils.parseWeatherEntity(result);
            if (weather != null) {
                // Stamped with the current time so that loadWeather reuses this entry for the next
                // 15 minutes.
                weather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    // Saved under the same coordinates loadWeather passes to getWeatherData, so
                    // the next call finds this entry.
                    ApplicationModules.getInstants().saveWeatherData(this, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), weather);
                }
                showWeather(weather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is created on the first call, and later calls hand it the new weather.
     * Each call also registers another page-change listener and another swipe listener.
     */
    private void showWeather(final WeatherEntity weather) {
        if (weather != null) {
            // The background image follows the current conditions icon.
            backgroundView.setImageResource(WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()));
            String addressFormatted = weather.getAddressFormatted();

            // The first call creates the adapter and attaches the indicator; later calls only pass
            // in the new weather and address.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, weather, addressFormatted, this, this, this, checker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            } else {
                pagerAdapter.setWeather(weather, addressFormatted);
            }
        } else {
            // Null weather with no adapter yet still builds an empty one so the pager and
            // indicator exist; with an adapter, the old data stays.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, null, null, this, this, this, checker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        pagerAdapter.notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                updateSwipeForPage();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Any full open of the swipe layout closes the lock screen.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {

                closeLockScreen();

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pager as it is dragged: an offset of 0 gives alpha 1, 150 gives 0.5,
                // and 300 gives 0.
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / (float) 300);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity when the swipe springs back.
                viewPager.setAlpha(1);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }
        });
    }

    @Override
    public void onError(RequestType rType, int error, String msg) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void disallowPagerIntercept() {
        // Called from the adapter; it stops the pager and its parent layouts, including the swipe
        // layout, from taking over the current gesture.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void closeLockScreen() {
        // Same closing sequence as the buttons in onViewClick, used by a fully opened swipe.
        stopSelf();
        onDestroy();
    }
}
