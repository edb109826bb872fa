/*
 * Shows weather radar for one of the saved addresses in a WebView and hands the user's choice back
 * to the screen that started it. onCreate reads an optional address id, builds a RadarPresenter
 * with it, binds views, requests a banner ad and then asks the presenter to select an address. The
 * presenter answers through the RadarView callbacks, which set the address text, the arrow
 * visibility, the temperature legend and the WebView content. Each page load shows a progress
 * layout guarded by a 90 second timeout. Back, the forecast buttons and some drawer items finish
 * with a result carrying the shown address name.
 */
package com.talletra.weather.free.app.activities.radar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.MyLocationActivity;
import com.talletra.weather.free.app.activities.radar.view.RadarMenuView;
import com.talletra.weather.free.app.activities.radar.view.TemperatureView;
import com.talletra.weather.free.app.base.BaseActivity;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.fragments.NavigationDrawerFragment2;
import com.talletra.weather.free.app.models.AppSettings;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.radar.RadarType;
import com.talletra.weather.free.app.utils.AdsHelper;
import com.talletra.weather.free.app.utils.NavigationMenu;
import com.talletra.weather.free.app.utils.ScreenUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.utils.radar.RadarConfig;
import com.talletra.weather.free.app.utils.radar.RadarDimensions;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements View.OnClickListener, RadarView {

    //------------------- radar ----------------//
    private FrameLayout dropMenuFrame;
    private FrameLayout temperatureFrame;
    private RelativeLayout changePageLayout;

    private RelativeLayout progressLayout;
    private LinearLayout adsContainer;
    private ImageView switchWeatherButton, forecastFab;
    private TextView radarTypeText;

    private ViewGroup menuButton, dropMenuContainer;

    private ImageView nextRadarButton, previousRadarButton, reloadButton;
    private ImageView dropMenuButton, closeRadarButton;
    private TextView addressText;

    /**
     * True while the radar type menu is open. toggleDropMenu flips it, and a type change or a
     * reload resets it to false before hiding the menu.
     */
    private boolean dropMenuOpen = false;

    private WebView webView;
    /**
     * Name of the address on screen, set by onAddressChanged. It is returned as ADDRESS_NAME and
     * used to reselect the same address after the location list changes.
     */
    private String formattedAddress = "";
    private String addressId = "";

    private Context context;
    private RadarPresenter presenter;

    private TemperatureView temperatureView;
    private RadarMenuView radarMenuView;

    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment2 navigationMenuFragment;
    private FrameLayout navigationMenuContainer;

    private TextView progressText;
    private boolean adsShown = false;
    /**
     * Set once the location screen reports an edited address list, so the result tells the caller
     * that the list changed.
     */
    private boolean addressListChanged = false;
    /**
     * Ad height in dp that the map size currently leaves room for, either 0 or 50. updateMapSize
     * compares against it to decide whether to reload.
     */
    private int shownAdHeight = 0;

    /**
     * Created lazily by whichever of startPageTimeout or onPageFinished runs first.
     */
    private Handler loadTimeoutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_map);
        context = this;

        // This must run before the presenter is built, because the presenter takes addressId. When
        // the extra is absent, addressId stays "" and selectAddressByLocation selects the first
        // address.
        readIntentExtras();

        // The presenter is attached before the views are bound, because bindViews can reach
        // presenter.reloadRadarImage through updateMapSize.
        presenter = new RadarPresenter(context, addressId);
        presenter.attachView(this);

        // Views are bound before selectAddressByLocation, since its callbacks write to the address
        // text, the arrows and the WebView.
        bindViews();

        initBannerAd();

        presenter.selectAddressByLocation();
    }

    /**
     * ADDRESS_ID is read only when the extras exist and contain that key; otherwise addressId
     * keeps its initial value.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ADDRESS_ID")) {
                addressId = getIntent().getStringExtra("ADDRESS_ID");
            }
        }
    }

    private void bindViews() {
        navigationMenuContainer = (FrameLayout) findViewById(R.id.fr_navigation_menu_radar);
        adsContainer = (LinearLayout) findViewById(R.id.ll_ads_radar);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        progressText = (TextView) findViewById(R.id.tv_progress);
        switchWeatherButton = (ImageView) findViewById(R.id.iv_switch_weather);
        forecastFab = (ImageView) findViewById(R.id.fab_weather_forecast);
        reloadButton = (ImageView) findViewById(R.id.btn_radar_reload);
        closeRadarButton = (ImageView) findViewById(R.id.iv_close_radar);
        dropMenuButton = (ImageView) findViewById(R.id.iv_drop_menu);
        nextRadarButton = (ImageView) findViewById(R.id.iv_next_radar);
        previousRadarButton = (ImageView) findViewById(R.id.iv_previous_radar);
        webView = (WebView) findViewById(R.id.web_view_radar);
        addressText = (TextView) findViewById(R.id.tv_address_radar);
        radarTypeText = (TextView) findViewById(R.id.tv_type_radar);
        dropMenuContainer = (ViewGroup) findViewById(R.id.btn_drop_menu_radar);
        menuButton = (ViewGroup) findViewById(R.id.btn_menu_radar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_radar);
        changePageLayout = (RelativeLayout) findViewById(R.id.fr_change_page);


        // The forecast button starts hidden. showForecastLayout makes it visible in HTML mode and
        // hides the temperature frame and the switch button instead.
        forecastFab.setVisibility(View.GONE);
        menuButton.setOnClickListener(this);
        dropMenuContainer.setOnClickListener(this);
        nextRadarButton.setOnClickListener(this);
        previousRadarButton.setOnClickListener(this);
        switchWeatherButton.setOnClickListener(this);
        forecastFab.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        addressText.setOnClickListener(this);
        dropMenuFrame = (FrameLayout) findViewById(R.id.fr_drop_menu_radar);
        temperatureFrame = (FrameLayout) findViewById(R.id.fr_temperature_radar);
        // In HTML mode the map is sized for no ad up front. Because shownAdHeight is still 0 here,
        // this updateMapSize call does not reload.
        if (RadarConfig.isHtmlMode) {
            updateMapSize(0);
            showForecastLayout();
        } else {
            temperatureFrame.setVisibility(View.VISIBLE);
        }
        // The title comes from the radar type saved in preferences, which is the same type the
        // presenter loads.
        radarTypeText.setText(RadarDimensions.getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));

        //init navigation menu fragment
        navigationMenuFragment = NavigationDrawerFragment2.newInstance();
        // The drawer fragment is added into the drawer container and told to report selections to
        // this activity, which receives them in onNavigationItemSelected.
        WeatherUtils.addFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", navigationMenuFragment, R.id.fr_navigation_menu_radar);
        navigationMenuFragment.navigateTo(this);
    }

    //************************************************************************************************//
    //                                          ADS                                                   //
    //************************************************************************************************//

    public void initBannerAd() {
        // Without a network no banner is created, so the map keeps whatever size it already has.
        if (UtilsLib.isNetworkConnect(context)) {
            WeatherAds.bannerAdView = AdsHelper.createBannerAd(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    // A failed ad gives its space back. If a 50 dp ad was shown before,
                    // updateMapSize(0) sees the change and reloads the radar before shownAdHeight
                    // drops to 0.
                    super.onAdFailedToLoad(error);
                    updateMapSize(0);
                    shownAdHeight = 0;
                    if (WeatherAds.bannerAdView != null) {
                        WeatherAds.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // updateMapSize runs before shownAdHeight is updated, so it can compare against
                    // the previous ad height.
                    updateMapSize(50);
                    shownAdHeight = 50;
                    if (WeatherAds.bannerAdView != null) {
                        WeatherAds.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdsHelper.attachAdView(adsContainer, WeatherAds.bannerAdView);
        }
    }

    /**
     * Computes the map area in dp from the screen size, subtracting a fixed 56 dp plus the ad
     * height and the status bar. It stores the result in RadarDimensions before any reload is
     * requested. For example, with a 50 dp ad the height loses the pixel value of 106 dp plus the
     * status bar height.
     */
    private void updateMapSize(int adHeight) {
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context) - (UtilsLib.convertDPtoPixel(context, 56 + adHeight) + ScreenUtils.getStatusBarHeight(context));

        RadarDimensions.mapWidthDp = (int) UtilsLib.convertPixelsToDp(context, screenWidth);
        RadarDimensions.mapHeightDp = (int) UtilsLib.convertPixelsToDp(context, screenHeight);

        // The radar reloads only when the ad height actually changes. For example, shownAdHeight 0
        // and adHeight 50 triggers a reload, while 0 and 0 does not.
        if (shownAdHeight != adHeight) {
            //reload radar
            presenter.reloadRadarImage();
        }
    }

    //************************************************************************************************//

    private void showForecastLayout() {
        //change layout params here
        //remove temperature layout
        temperatureFrame.setVisibility(View.GONE);

        //remove switch weather button
        switchWeatherButton.setVisibility(View.GONE);

        //open forecast fab button
        forecastFab.setVisibility(View.VISIBLE);

        // Adds a vertical centring rule to the change page layout's existing params. The params
        // are set back on the view so the new rule is applied.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) changePageLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        changePageLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Only the temperature layer depends on the temperature unit, so other layers are not
        // reloaded here.
        if (PreferenceHelper.getRadarType(context).equals(RadarDimensions.RadarLayerType.TEMPERATURE.toString())) {
            //reload radar for temperature layer
            presenter.reloadRadarImage();
        }
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // These four layers are the ones reloaded on a distance unit change; any other saved type
        // keeps its current image.
        if (PreferenceHelper.getRadarType(context).equals(RadarDimensions.RadarLayerType.WIND.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarDimensions.RadarLayerType.PRESSURE.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarDimensions.RadarLayerType.CLOUDS.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarDimensions.RadarLayerType.WAVES.toString())) {
            //reload radar for wind, pressure, cloud and wave layer
            presenter.reloadRadarImage();
        }
    }

    @Override
    public void onAddressChanged(Address address) {
        // The radar type title is refreshed as well, reading the type from preferences.
        formattedAddress = address.getFormatted_address();
        addressText.setText(formattedAddress);
        radarTypeText.setText(RadarDimensions.getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onRadarUrlLoaded(String url) {
        // Settings are applied on every call, since each reload from the presenter passes through
        // here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // In HTML mode the presenter's string is page markup rather than an address, so it is
        // loaded as data. Otherwise it is loaded as a URL with zoom controls enabled.
        if (RadarConfig.isHtmlMode) {
            //cache layer content
            webView.loadDataWithBaseURL("", url, "text/html", "UTF-8", null);
            webView.getSettings().setAppCacheEnabled(true);
        } else {
            webView.loadUrl(url);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setAllowContentAccess(true);
        }

        // The percentage shown comes from WebView progress callbacks, which run from 0 to 100; any
        // exception while writing it is ignored.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    progressText.setText(progress + "%");
                } catch (Exception e) {
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Each page start hides the WebView behind the progress layout and restarts the
            // timeout.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                webView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                startPageTimeout();
            }

            // A finished page reverses what onPageStarted did and cancels the pending timeout.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    progressLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    if (loadTimeoutHandler == null) {
                        loadTimeoutHandler = new Handler();
                    }
                    loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    /**
     * Runs 90 seconds after the last page start if no finish came first. It stops the load and
     * hides the progress layout.
     */
    Runnable loadTimeoutRunnable = new Runnable() {
        public void run() {
            if (webView != null) {
                webView.stopLoading();
                progressLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Removing the pending callback first leaves at most one timeout queued, so each page start
     * restarts the full 90000 ms window instead of adding a second one.
     */
    private void startPageTimeout() {
        if (loadTimeoutHandler == null) {
            loadTimeoutHandler = new Handler();
        }
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        loadTimeoutHandler.postDelayed(loadTimeoutRunnable, 90000L);
    }

    /**
     * The argument only supplies the title, because the presenter reads the layer type from
     * preferences when it reloads. Resetting the flag makes the next menu button press open the
     * menu again.
     */
    @Override
    public void onRadarTypeChanged(RadarType radarType) {
        dropMenuOpen = false;
        radarTypeText.setText(radarType.title);
        presenter.reloadRadarImage();
        hideDropMenu();
    }

    /**
     * Called on every reload through the presenter's unit loading, so the legend is rebuilt with
     * the current units and replaces the previous view.
     */
    @Override
    public void onSettingsLoaded(AppSettings settings) {
        if (temperatureFrame != null) {
            temperatureFrame.removeAllViews();
            temperatureView = new TemperatureView(getActivityContext(), this, settings);
            temperatureFrame.addView(temperatureView);
        }
    }

    /**
     * The presenter asks for the arrows only when more than one address is saved.
     */
    @Override
    public void setNavigationArrowsVisible(boolean visible) {
        if (visible) {
            nextRadarButton.setVisibility(View.VISIBLE);
            previousRadarButton.setVisibility(View.VISIBLE);
        } else {
            nextRadarButton.setVisibility(View.GONE);
            previousRadarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The address arrows and both forecast buttons need a network and show a toast without
        // one; the reload button does no such check.
        switch (v.getId()) {
            case R.id.btn_menu_radar:
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.tv_address_radar:
                // Request code 110 is the only one that onActivityResult handles.
                startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                break;
            case R.id.btn_drop_menu_radar:
                toggleDropMenu();
                break;
            case R.id.iv_previous_radar:
                if (UtilsLib.isNetworkConnect(context)) {
                    presenter.previousAddress();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.iv_next_radar:
                if (UtilsLib.isNetworkConnect(context)) {
                    presenter.nextAddress();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.iv_switch_weather:
                if (UtilsLib.isNetworkConnect(context)) {
                    returnResult();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.fab_weather_forecast:
                if (UtilsLib.isNetworkConnect(context)) {
                    returnResult();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.btn_radar_reload:
                dropMenuOpen = false;
                presenter.reloadRadarImage();
                hideDropMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Finishes with RESULT_OK. The list flag is added only when the address list was edited during
     * this visit.
     */
    public void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", formattedAddress);
        if (addressListChanged) {
            intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onNavigationItemSelected(NavigationMenu.MenuAction menuAction) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        if (menuAction != null) {
            // HOME returns the first saved address name instead of the one on screen.
            if (menuAction == NavigationMenu.MenuAction.HOME) {
                formattedAddress = presenter.getFirstAddressName();
                returnResult();
            } else if (menuAction == NavigationMenu.MenuAction.MANAGER_LOCATION) {
                startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            } else if (menuAction == NavigationMenu.MenuAction.WEATHER_FORECAST) {
                returnResult();
            }
        }
    }

    private void toggleDropMenu() {
        // Closing is always allowed, but opening needs a network. For example, an open menu while
        // offline closes, while a closed menu while offline shows a toast and stays closed.
        if (dropMenuOpen || UtilsLib.isNetworkConnect(context)) {
            dropMenuOpen = !dropMenuOpen;
            if (dropMenuOpen) {
                showDropMenu();
            } else {
                hideDropMenu();
            }
        } else {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        }
    }

    /**
     * A new RadarMenuView is created and added on each open, and hideDropMenu removes all views
     * from the frame.
     */
    private void showDropMenu() {
        dropMenuFrame.setVisibility(View.VISIBLE);
        closeRadarButton.setVisibility(View.VISIBLE);
        dropMenuButton.setVisibility(View.GONE);
        temperatureFrame.setVisibility(View.GONE);
        if (dropMenuFrame != null) {
            radarMenuView = new RadarMenuView(getActivityContext(), this);
            dropMenuFrame.addView(radarMenuView);
        }
    }

    private void hideDropMenu() {
        dropMenuFrame.removeAllViews();
        dropMenuFrame.setVisibility(View.GONE);
        closeRadarButton.setVisibility(View.GONE);
        // The temperature legend comes back only outside HTML mode, which is the only mode that
        // shows it.
        if (!RadarConfig.isHtmlMode) {
            temperatureFrame.setVisibility(View.VISIBLE);
        }
        dropMenuButton.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for request 110 are handled here; every result is still passed to the
        // superclass afterwards.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 110:
                    // The current name is selected again against the updated list. If that name is
                    // gone, the presenter keeps its index, clamped to the new list size.
                    if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        addressListChanged = true;
                        // reload the current address from the updated list
                        presenter.selectAddressByName(formattedAddress);
                        WeatherUtils.refreshWidgets(this);
                    }
                    // When both extras are present, this selection runs second and decides which
                    // address is shown.
                    if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                        //reload radar by new address
                        String newLocationName = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                        presenter.selectAddressByName(newLocationName);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, so leaving with a result takes a second press.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            returnResult();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is released, so the static field does not keep this screen. Exceptions are
        // swallowed, so super.onDestroy always runs.
        WeatherAds.bannerAdView = null;
        try {
            webView.stopLoading();
            presenter.detachView();
            loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
