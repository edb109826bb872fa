/*
 * Shows one address's weather on the home page: current conditions, sun times, a 25-hour list and
 * line chart, a daily list and bar chart, and a radar map in a WebView. Alternatively, for an
 * address flagged as an ad slot, it shows an ad page instead. refreshAddress starts the flow by
 * drawing cached data from the local store or calling requestWeather. A network answer comes back
 * through onSuccess, which saves it and calls updateUI; updateUI fills every view and then builds
 * the lists, charts and radar. The views must be bound in onCreateView before any of these run.
 * The unit and time-format callbacks redraw from the fields that the last updateUI stored.
 */
package com.talletra.weather.free.app.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.adapters.DailyAdapter;
import com.talletra.weather.free.app.adapters.DailyChartAdapter;
import com.talletra.weather.free.app.adapters.HourlyChanceAdapter;
import com.talletra.weather.free.app.custom.ChartValueFormatter;
import com.talletra.weather.free.app.custom.view.CircularSeekBar;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.AppSettings;
import com.talletra.weather.free.app.models.BarChartItem;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.Currently;
import com.talletra.weather.free.app.models.weather.DataDay;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherRequester;
import com.talletra.weather.free.app.utils.AdLoader;
import com.talletra.weather.free.app.utils.AppLinks;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.utils.radar.RadarConfig;
import com.talletra.weather.free.app.utils.radar.RadarDimensions;
import com.talletra.weather.free.app.weather.AppConfig;
import com.talletra.weather.free.app.weather.DayClickListener;
import com.talletra.weather.free.app.weather.ItemClickListener;
import com.talletra.weather.free.app.weather.ItemTouchListener;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.k;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Fragment for one address. It is its own swipe-refresh, click, day-click, item-click and
 * item-touch listener, so the adapters and views report back to the methods below.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ItemClickListener, DayClickListener, ItemTouchListener {

    /**
     * Starts empty. onCreateView replaces it with the "Address" argument, and refreshAddress
     * replaces it again.
     */
    private Address address = new Address();
    private TextView timeTypeText, dateText, hourText, temperatureText, temperatureTypeText, maxTempText, minTempText,
            windSpeedText, windText, speedText, humidityText, precipitationText, uvIndexText, humidityBottomText,
            dewPointText, sunriseText, sunsetText, pressureText, cloudCoverText, feelsLikeText,
            sunriseTopText, sunsetTopText, maxTempTopText, minTempTopText, currentTempUnitText, currentTimeTopText, windSpeedTopText;
    private TextView precipProbabilityText;
    private TextView summaryText;
    private ImageView homeWeatherIcon, precipTypeIcon, shareButton, rateButton, radarAddressButton;
    private RecyclerView hourRecycler, dayRecycler, dailyChartRecycler;
    private HourlyChanceAdapter hourlyAdapter;
    private DailyAdapter dailyAdapter;
    /**
     * Time zone id from the last drawn entity. It stays null until updateUI runs, and
     * onTimeFormatChanged uses that null to skip redrawing.
     */
    private String timeZoneId;
    /**
     * Holds the current conditions and day 0 of the last drawn entity. The empty defaults let the
     * unit callbacks run before any data arrives.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    /**
     * Whole hourly and daily lists of the last drawn entity. These full lists, not the 25-hour
     * slice, are passed to the list fragments.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();

    private WebView radarWebView;
    private LinearLayout radarMapLayout;
    private LinearLayout radarAddressLayout;
    private ImageView fakeRadarImage;
    private ProgressBar progressBar;
    private TextView radarOverlayText;
    private LineChart hourlyChart;
    private ImageView mapTypeSwitch;

    private CircularSeekBar sunProgress;

    /**
     * Entity last passed to updateUI. requestWeather checks it for null, so fresh cached data is
     * drawn only on the first load.
     */
    private WeatherEntity weatherEntity;
    /**
     * Radar state: loading is set when a load starts and cleared on finish, timeout or release;
     * loaded is set only by onPageFinished. updateUI and setUserVisibleHint start a new load only
     * while loaded is false.
     */
    private boolean radarLoaded;
    private boolean radarLoading;
    /**
     * Created lazily on the first radar scheduling so the timeout runs on the thread that
     * scheduled it.
     */
    private Handler handler;

    private LinearLayout adViewBottom, nativeAdBottomLayout, clickLocationLayout;
    private RelativeLayout adsView;
    private LinearLayout nativeAdView, nativeHomeAdLayout, adsTwoLayout;
    private ScrollView weatherScroll, adsScroll;

    private LinearLayout weatherLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Offset in milliseconds added to UTC timestamps when formatting times for this place.
     */
    private int timeOffset = 0;
    private boolean destroyed = false;

    private WeatherRequester weatherRequester;
    /**
     * Set only by refreshAddress. When true, updateUI saves the entity to preferences, the device
     * zone decides the offset for the current address, and the radar is kept while hidden.
     */
    private boolean loadFromStorage;
    private View rootView;
    TextView precipProbabilityLabel;
    /**
     * Static and shared by every instance; onCreateView overwrites both with the localized strings
     * with the placeholder stripped, and updateUI picks one for the precipitation label.
     */
    public static String chanceRainLabel = "Chance of Rain";
    public static String chanceSnowLabel = "Chance of Snow";
    /**
     * Set in bindViews on API 19 (KitKat); when true the radar block is hidden and no radar load
     * is ever started.
     */
    boolean radarDisabled = false;

    /**
     * Stop loading radar if it takes too long
     */
    private Runnable radarTimeoutTask = new Runnable() {
        // Runs 10 seconds after scheduleRadarTimeout. It acts only if the page has not finished
        // and is still marked loading, so a page that finished in time leaves this a no-op. It
        // then tears the WebView down and shows the static image. radarLoaded stays false, so the
        // next updateUI or visibility change can try again.
        @Override
        public void run() {
            if (!radarLoaded && radarLoading) {
                if (radarWebView != null) {
                    radarLoading = false;
                    radarLoaded = false;
                    radarWebView.stopLoading();
                    radarWebView.clearCache(true);
                    radarWebView.destroy();
                    fakeRadarImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Packs the address (which must be Serializable) under "Address" and the flag under "Load".
     * The shown code reads back only "Address", in onCreateView.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean loadFromStorage) {
        WeatherHomeFragment weatherHomeFragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", loadFromStorage);
        args.putSerializable("Address", address);
        weatherHomeFragment.setArguments(args);
        return weatherHomeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; bindViews depends on rootView being set here first.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();
        // The "choose a location" row shows only while there are three or fewer saved addresses,
        // or none at all; with four or more it is hidden.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            clickLocationLayout.setVisibility(View.GONE);
        } else {
            clickLocationLayout.setVisibility(View.VISIBLE);
        }

        this.address = (Address) getArguments().getSerializable("Address");
        weatherRequester = new WeatherRequester(this);
        TextView lbPreciProbabilityHome = (TextView) rootView.findViewById(R.id.tvRainChanceExplain);
        TextView lbSnowProbabilityHome = (TextView) rootView.findViewById(R.id.tvSnowChanceExplain);
        // The localized strings contain a {rain} or {snow} placeholder that is removed, so "{rain}
        // Chance of Rain" style text becomes a plain label. The static fields keep the stripped
        // text for updateUI.
        chanceRainLabel = getString(R.string.ChanceRain);
        chanceSnowLabel = getString(R.string.ChanceSnow);
        if (chanceRainLabel != null && lbPreciProbabilityHome != null) {
            chanceRainLabel = chanceRainLabel.replace("{rain}", "");
            lbPreciProbabilityHome.setText(chanceRainLabel);
        }
        if (chanceSnowLabel != null & lbSnowProbabilityHome != null) {
            chanceSnowLabel = chanceSnowLabel.replace("{snow}", "");
            lbSnowProbabilityHome.setText(chanceSnowLabel);
        }
        return this.rootView;
    }

    /**
     * Called when this page is assigned an address. It refreshes the title and then shows either
     * the ad page or the weather, drawing cached data first when there is any.
     */
    public void refreshAddress(Address address, boolean loadFromStorage) {
        this.address = address;
        this.loadFromStorage = loadFromStorage;
        boolean isAdView = this.address.isAdView();
        assert mainActivity != null;
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            clickLocationLayout.setVisibility(View.GONE);
        } else {
            clickLocationLayout.setVisibility(View.VISIBLE);
        }
        // An address with no formatted text gets the localized "current location" title, but only
        // when it is the current address; otherwise the title is set from the null or empty text
        // as is.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty())) {
            if (this.address.isCurrentAddress)
                this.address.setFormatted_address(getString(R.string.txt_current_location));
        }

        mainActivity.setTitleText(this.address.getFormatted_address());
        // Ad-slot addresses hide the weather block and show only the ad scroll. The two ad layouts
        // follow the AppConfig switches, and no weather is requested.
        if (isAdView) {
            this.weatherLayout.setVisibility(View.GONE);
            this.adsView.setVisibility(View.VISIBLE);
            setLayoutVisible(adsTwoLayout, AppConfig.showAdsTwo);
            setLayoutVisible(nativeHomeAdLayout, AppConfig.showNativeHome);
            // View.FOCUS_UP scrolls the page to its top.
            this.adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsView.setVisibility(View.GONE);
            this.weatherScroll.fullScroll(View.FOCUS_UP);
            if (this.address != null && this.address.getGeometry() != null) {
                // Coordinates are turned into strings here to look up the cached entity stored
                // under them.
                String lat = String.valueOf(this.address.getGeometry().getLocation().getLat());
                String lon = String.valueOf(this.address.getGeometry().getLocation().getLng());
                WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(getContext(), lat, lon);
                if (weatherEntity != null) {
                    mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
                    // Cache older than 30 minutes (1,800,000 ms) triggers requestWeather. The
                    // cached data is still drawn straight away, so the screen is never blank while
                    // the fetch runs. Between 15 and 30 minutes old, nothing is fetched here.
                    long cacheAge = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                    if (cacheAge > 30 * 60 * 1000) {
                        requestWeather();
                    }
                    updateUI(weatherEntity);
                } else {
                    requestWeather();
                }
            }
        }
    }

    /**
     * Loads ads into the visible layout: the native and second banner slots for an ad-slot
     * address, otherwise the bottom banner under the weather.
     */
    public void showAdLayouts() {
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsView.setVisibility(View.VISIBLE);
            AdLoader.loadAd(nativeHomeAdLayout, AppConfig.nativeAdUnit);
            AdLoader.loadAd(adsTwoLayout, AppConfig.bannerAdUnit);
            adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            AdLoader.loadAd(adViewBottom, AppConfig.bannerAdUnit);
        }
    }

    /**
     * Maps a boolean onto VISIBLE or GONE, so hidden layouts take no space.
     */
    private void setLayoutVisible(LinearLayout linearLayout, boolean visible) {
        if (visible) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the stored entity if it is under 15 minutes old (900,000 ms); otherwise it fetches from
     * the network, or reports no network. The result of a fetch arrives later through onSuccess or
     * onError. Addresses without geometry or location do nothing.
     */
    private void requestWeather() {
        WeatherEntity weatherEntity;
        if (address != null && address.getGeometry() != null &&
                address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
            try {
                // Example: data saved 10 minutes ago is 600,000 ms old, which is under 900,000, so
                // the database copy is used. Saved 20 minutes ago, it is 1,200,000 ms old, so a
                // network fetch starts.
                weatherEntity = ApplicationModules.getInstants().getWeatherData(
                        getContext(), Double.valueOf(latitude), Double.valueOf(longitude));
                if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 15 * 60 * 1000) {
                    DebugLog.loge("\nUse data in DB - Data updated: " +
                            UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    // When an entity is already on screen, fresh cached data is not redrawn; only
                    // the spinner is stopped and the location control re-enabled.
                    if (this.weatherEntity == null) {
                        updateUI(weatherEntity);
                    }
                    swipeRefresh.setRefreshing(false);
                    mainActivity.setLocationClickable(true);
                } else {
                    if (WeatherUtils.isNetworkConnected(getContext())) {
                        WeatherUtils.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
                        // The progress dialog shown here is hidden again in onSuccess or onError.
                        weatherRequester.getWeatherData(latitude, longitude, 0L);
                    } else {
                        // Offline: the default background is shown and the spinner is stopped,
                        // because no callback will come to stop it.
                        mainActivity.setBackgroundImage(R.drawable.bg1);
                        swipeRefresh.setRefreshing(false);
                        UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Swipe-to-refresh: keeps the spinner on while requestWeather decides between the cache and
     * the network.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        requestWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Looks up every view from rootView and wires the listeners. It must run after inflation and
     * before any update method, which use these fields without null checks.
     */
    public void bindViews() {
        clickLocationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeHomeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);

        nativeAdView = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adViewBottom = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsView = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        weatherLayout.setVisibility(View.VISIBLE);
        // Placeholder WebView that is never attached; showRadarMap replaces it with the one added
        // to the layout.
        radarWebView = new WebView(getContext());
        radarAddressLayout = (LinearLayout) rootView.findViewById(R.id.web_radar_address);
        radarMapLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg_map);
        // On API 19 only, the radar block is hidden and radarDisabled blocks all later radar
        // loads.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarMapLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }
        fakeRadarImage = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);

        radarOverlayText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        timeTypeText = (TextView) rootView.findViewById(R.id.tv_type_time);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        speedText = (TextView) rootView.findViewById(R.id.tvSpeed);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = (TextView) rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = (TextView) rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = (TextView) rootView.findViewById(R.id.tvPreciProbability);
        feelsLikeText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        mapTypeSwitch = (ImageView) rootView.findViewById(R.id.switch_map_type);

        TextView dewPointLbText = (TextView) rootView.findViewById(R.id.lbDewPoint);
        dewPointLbText.setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        homeWeatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        dayRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);

        sunriseTopText = (TextView) rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = (TextView) rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = (TextView) rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = (TextView) rootView.findViewById(R.id.max_temp_top);
        currentTempUnitText = (TextView) rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeTopText = (TextView) rootView.findViewById(R.id.current_time_top);
        sunProgress = (CircularSeekBar) rootView.findViewById(R.id.sun_progress);
        windSpeedTopText = (TextView) rootView.findViewById(R.id.wind_speed);
        final FrameLayout parentLayout = (FrameLayout) rootView.findViewById(R.id.layout_parent);

        // Runs once, after the first layout pass; the listener removes itself so setting the
        // height does not loop. Setting the height to the measured width makes the block square,
        // for example 1080 px wide gives 1080 px high.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int width = parentLayout.getMeasuredWidth();
                        int height = parentLayout.getMeasuredHeight();

                        // make the layout square
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parentLayout.getLayoutParams();
                        layoutParams.height = width;
                        parentLayout.setLayoutParams(layoutParams);
                    }
                });

        nativeAdView.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottom.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);
        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);

        // Returning false leaves the touch to the ScrollView. Before each touch the swipe layout
        // is allowed to intercept again.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh works only when the scroll view is at its very top. Scrolled by even 1
        // px, it is disabled, so scrolling back up does not start a refresh.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else
                    swipeRefresh.setEnabled(false);
            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.shareApp(getActivity());
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.rateApp(getContext());
            }
        });


    }

    /**
     * The chart's side margins follow the hourly list's item width: 16 dp in 12-hour mode, where
     * items are wider, and 7 dp in 24-hour mode.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();

        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }

        hourlyChart.setLayoutParams(params);
    }

    /**
     * Network success path. It hides the progress UI, and for weather replies it parses, stamps,
     * draws, caches and refreshes the home-screen widgets. The base class is called last for every
     * request type.
     */
    @Override
    public void onSuccess(RequestType requestType, String responseText, String requestKey) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideProgressDialog();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Clears the requester's in-flight flag so another request can start.
            weatherRequester.setRequesting(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(responseText);
            if (weatherEntity != null) {
                // The address text and the receive time are stored on the entity. The receive time
                // is the value that requestWeather and refreshAddress compare against their 15 and
                // 30 minute limits.
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                updateUI(weatherEntity);
                if (address != null) {
                    String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String lon = String.valueOf(address.getGeometry().getLocation().getLng());
                    // Saved under the same string coordinates that refreshAddress uses to look the
                    // data up.
                    ApplicationModules.getInstants().saveWeatherData(getContext(), lat, lon, weatherEntity);
                }
                WeatherUtils.refreshWidgets(getContext());
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
        super.onSuccess(requestType, responseText, requestKey);
    }

    /**
     * Fills every view from one entity and records it as the current one. Times use timeOffset,
     * temperatures follow the F/C setting, and wind, pressure and precipitation follow their
     * stored unit preferences. It then rebuilds the lists and charts and starts the radar if it is
     * not loaded.
     */
    private void updateUI(WeatherEntity weatherEntity) {
        if (loadFromStorage) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;
        try {
            // The offset is a decimal number of hours. Example: "5.5" gives 5.5 × 3,600,000 =
            // 19,800,000 ms. A value that does not parse leaves the previous timeOffset unchanged.
            float offsetFl = Float.parseFloat(weatherEntity.getOffset());
            timeOffset = (int) (offsetFl * 60 * 60 * 1000);
        } catch (NumberFormatException ignored) {

        }
        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);

        currently = weatherEntity.getCurrently();
        timeZoneId = weatherEntity.getTimezone();
        // For the device's own place loaded from storage, the device's own zone replaces the API
        // offset. That is the raw offset plus DST savings when daylight time is in effect now.
        // Example: UTC+1 in summer gives 3,600,000 + 3,600,000 = 7,200,000 ms. The result is saved
        // under KEY_HOME_ADDRESS_OFFSET.
        if (loadFromStorage && address.isCurrentAddress) {
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();
            }
            if (timeOffset != offset) {
                timeOffset = offset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeOffset, getContext());
        }
        // The API times are in seconds, hence the multiplication by 1000. The date line is the
        // localized short weekday plus the formatted date.
        dateText.setText(DateFormatUtils.formatLocalized(currently.getTime() * 1000L, timeOffset, "EEE", getContext())
                + " " + DateFormatUtils.formatDate(currently.getTime() * 1000L, timeOffset, getContext()));
        hourText.setText(DateFormatUtils.formatTime(currently.getTime() * 1000L, timeOffset, "HH:mm"));
        currentTimeTopText.setText(DateFormatUtils.formatTime(currently.getTime() * 1000L, timeOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);
        hourlyData = weatherEntity.getHourly().getData();
        dailyData = weatherEntity.getDaily().getData();
        // Day 0 of the daily list is treated as today. An empty daily list makes get(0) throw.
        today = dailyData.get(0);
        if (!is12HourFormat()) {
            sunriseText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            sunsetText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            sunriseTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            sunsetTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));

        } else {
            // In 12-hour mode, dots are removed from the day-period marker, so a locale that
            // writes "a.m." shows "am". The top texts are also uppercased, for example "06:05 AM".
            sunriseText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
            sunsetText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
            sunriseTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
            sunsetTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
        }

        // Refreshes the live clock with the offset just computed.
        onClockTick();

        if (isFahrenheit()) {
            String fTemp = "°" + getContext().getString(R.string.F);
            // Temperatures arrive in Fahrenheit: they are shown rounded as is, or converted to
            // Celsius first.
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            currentTempUnitText.setText(fTemp);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            String cTemp = "°" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
            currentTempUnitText.setText(cTemp);
            minTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "°");
        }

        // Wind speed arrives in mph. Unit 0 (the default) shows km/h, 1 shows mph, and any other
        // value shows m/s.
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }

        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
        homeWeatherIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));

        humidityText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        humidityBottomText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        // Pressure is read from today's daily entry, not the current conditions. The default unit
        // 1 is hPa, and a stored value above 3 leaves the text unchanged.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressureUnit == 0) { // mmHg
            pressureText.setText(WeatherUtils.formatPressure(WeatherUtils.hpaToMmHg(today.getPressure())) + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) { // hPa
            pressureText.setText(WeatherUtils.formatPressure(today.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (pressureUnit == 2) { // atm
            pressureText.setText(WeatherUtils.hpaToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (pressureUnit == 3) { // mbar
            pressureText.setText(WeatherUtils.hpaToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }
        if (isFahrenheit()) {
            feelsLikeText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
        } else {
            feelsLikeText.setText("" + Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())));
            dewPointText.setText(Math.round(WeatherUtils.toCelsius(currently.getDewPoint())) + "");
        }
        // Precipitation intensity arrives in inches. Millimetres (the default) print up to six
        // decimals with trailing zeros dropped, for example 0.5 mm rather than 0.500000; inches
        // always print four decimals.
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0) == 0) { //milimet
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else {
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }

        precipProbabilityText.setText(Math.round(currently.getPrecipProbability() * 100.0) + "%");
        uvIndexText.setText(currently.getUvIndex() + "");
        precipProbabilityLabel = (TextView) rootView.findViewById(R.id.lbPreciProbability);
        try {
            // Snow, in any letter case, picks the snow label; any other or missing type picks the
            // rain label. If that fails, the generic precipitation label is used.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                precipProbabilityLabel.setText(chanceSnowLabel);
            } else {
                precipProbabilityLabel.setText(chanceRainLabel);
            }
        } catch (Exception e) {
            if (precipProbabilityLabel != null)
                precipProbabilityLabel.setText(R.string.precip_probability_str);
        }
        // Both list builders catch their own exceptions, so a failure in one does not stop the
        // rest of this method.
        updateHourlyList();
        updateDailyList();
        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        WeatherUtils.getWindBearingText(currently.getWindBearing(), getContext());
        precipTypeIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(currently.getIcon()));
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else
                    swipeRefresh.setEnabled(false);
            }
        });
        // Sun position as a percentage of daylight, from times in seconds. Example: sunrise 06:00,
        // sunset 18:00 gives 43,200 s; now 09:00 gives 10,800 × 100 / 43,200 = 25. Before sunrise
        // the result is negative and clamps to 0; after sunset it clamps to 100.
        DataDay dataDay = dailyData.get(0);
        int sunTime = (int) (dataDay.getSunsetTime() - dataDay.getSunriseTime());
        int sunProgressPercent = (int) ((((this.weatherEntity.getCurrently().getTime() - dataDay.getSunriseTime()) * 100L) / sunTime));
        sunProgress.setMax(100);
        if (sunProgressPercent >= 0 && sunProgressPercent <= 100) {
            sunProgress.setProgress(sunProgressPercent);
        } else if (sunProgressPercent > 100) {
            sunProgress.setProgress(100);
        }
        if (sunProgressPercent < 0) {
            sunProgress.setProgress(0);
        }

        // The radar is started at most once per successful load. A timeout or a release while
        // hidden resets radarLoaded so that it can be started again.
        if (!radarLoaded) {

            try {
                if (!radarDisabled) {
                    showRadarMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the radar content for the entity's coordinates, the chosen radar type and the current
     * units, and loads it into a fresh WebView. The static image and progress bar cover the wait.
     * It needs a network connection and a drawn entity; otherwise it returns without changing any
     * state.
     */
    public void showRadarMap() {
        if (!UtilsLib.isNetworkConnect(getContext()) || weatherEntity == null) {
            Log.d("showRadarMapCheck", "" + UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
            return;
        }
        Log.d("showRadarMap", "showRadarMap");
        double latitude = Double.parseDouble(weatherEntity.getLatitude());
        double longitude = Double.parseDouble(weatherEntity.getLongitude());
        // The loading flag and the 10-second timeout are set before the WebView is built, so the
        // timeout task sees a load in progress.
        radarLoading = true;
        scheduleRadarTimeout();
        String radarUrl = RadarConfig.getRadarContent(PreferenceHelper.getRadarType(getContext()), latitude, longitude,
                new AppSettings(isFahrenheit() ? "F" : "C", isKmDistance() ? "Kmh" : "Mph"));
        // The WebView being replaced is stopped and released first.
        if (radarWebView != null) {
            radarWebView.stopLoading();
            radarWebView.destroy();
        }
        radarWebView = null;
        // A new WebView replaces whatever is in the container, so only one radar view is ever
        // attached.
        radarWebView = new WebView(getContext());
        radarAddressLayout.removeAllViews();
        radarAddressLayout.addView(radarWebView);
        radarWebView.getSettings().setJavaScriptEnabled(true);
        radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        fakeRadarImage.setVisibility(View.VISIBLE);
        // In HTML mode the content is passed as a page with an empty base URL; otherwise it is a
        // URL to load, with zoom controls enabled.
        if (RadarConfig.isHtmlMode) {
            // the radar content is an HTML page, not a URL
            radarWebView.loadDataWithBaseURL("", radarUrl, "text/html", "UTF-8", null);
            radarWebView.getSettings().setAppCacheEnabled(true);
        } else {
            radarWebView.loadUrl(radarUrl);
            radarWebView.getSettings().setBuiltInZoomControls(true);
            radarWebView.getSettings().setSupportZoom(true);
            radarWebView.getSettings().setAllowContentAccess(true);
        }
        radarWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                DebugLog.loge(newProgress + "%");
            }
        });
        radarWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

            }

            // Marks the radar as loaded, hides the placeholder and spinner, and cancels the
            // pending timeout so it does not destroy the finished view.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                radarLoaded = true;
                radarLoading = false;
                fakeRadarImage.setVisibility(View.GONE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (handler == null)
                    handler = new Handler();

                handler.removeCallbacks(radarTimeoutTask);
            }
        });

    }

    /**
     * Removing the task before posting keeps at most one timeout pending, so repeated loads
     * restart the 10-second countdown instead of stacking.
     */
    private void scheduleRadarTimeout() {
        if (handler == null)
            handler = new Handler();

        handler.removeCallbacks(radarTimeoutTask);
        handler.postDelayed(radarTimeoutTask, 10000);
    }

    /**
     * Builds one bar per day from the min and max temperatures. Every bar is scaled against the
     * widest span of the week. An entity without daily data leaves the chart unchanged.
     */
    public void updateDailyChart() {
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<BarChartItem> listData = new ArrayList<>();
        int max = 0;
        for (DataDay data : weatherEntity.getDaily().getData()) {
            double temperatureMax = data.getTemperatureMax();
            double temperatureMin = data.getTemperatureMin();
            if (!isFahrenheit()) {
                // In Celsius mode the values are truncated to whole degrees before the span is
                // taken; in Fahrenheit mode the span is truncated afterwards.
                temperatureMax = (int) WeatherUtils.toCelsius(data.getTemperatureMax());
                temperatureMin = (int) WeatherUtils.toCelsius(data.getTemperatureMin());
            }

            // Example in Fahrenheit: max 75.6 and min 58.2 give span (int)17.4 = 17 and a bar of
            // (17, 58, 75). If another day spans 22, max becomes 22.
            int span = (int) Math.abs(temperatureMax - temperatureMin);
            max = max < span ? span : max;
            listData.add(new BarChartItem(span, (int) temperatureMin, (int) temperatureMax));
        }

        // Runs after the loop because the widest span is known only once every day has been seen.
        for (int i = 0; i < listData.size(); i++) {
            listData.get(i).progressMax = max;
        }

        setDailyChartData(listData);
    }

    /**
     * Replaces the daily chart adapter on every call. On API 24 and later the row is given 56 dp
     * of minimum width per day, measured by the daily list size.
     */
    public void setDailyChartData(ArrayList<BarChartItem> listData) {
        DailyChartAdapter adapter = new DailyChartAdapter(getContext(), listData);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(lm);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rounds each hourly temperature to whole degrees in the chosen unit, then hands the list to
     * setupHourlyChart.
     */
    public void updateHourlyChart(ArrayList<DataHour> hourlyList) {
        ArrayList<Integer> data = new ArrayList<>();
        for (DataHour hourly : hourlyList) {
            int temp = (int) Math.round(hourly.getTemperature());
            if (isFahrenheit() == false) {
                temp = (int) Math.round(WeatherUtils.toCelsius(hourly.getTemperature()));
            }
            data.add(temp);
        }

        setupHourlyChart(data);
    }


    /**
     * Sorts a copy so the caller's order, which is the chart order, is kept. Example: [12, 18, 15]
     * passes 18 + 2 = 20 and 12 − 5 = 7 to the axis. An empty list leaves the axis as it was.
     */
    private void setAxisRange(ArrayList<Integer> listData, com.github.mikephil.charting.c.i leftAxis) {
        ArrayList<Integer> listCopy = new ArrayList<>(listData);
        Collections.sort(listCopy);

        if (listCopy.isEmpty() == false) {
            leftAxis.b((float) (listCopy.get(listCopy.size() - 1) + 2));
            leftAxis.a((float) (listCopy.get(0) - 5));
        }
    }

    /**
     * An empty list or a missing chart view returns before any setup. The chart is made
     * non-interactive because it scrolls inside the horizontal hourly row.
     */
    public void setupHourlyChart(ArrayList<Integer> hourlyList) {
        Log.d("initChartHourly", hourlyList.size() + "");

        if (hourlyChart == null || hourlyList.isEmpty()) {
            return;
        }

        updateChartMargins();
        hourlyChart.getDescription().d(false);     // remove description
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        // In right-to-left layouts the values are reversed, so [10, 12, 14] becomes [14, 12, 10]
        // and lines up with the mirrored hourly list.
        if (isRtl()) {
            ArrayList<Integer> reverseList = new ArrayList<>();
            for (int i = hourlyList.size() - 1; i >= 0; i--) {
                reverseList.add(hourlyList.get(i));
            }

            setHourlyChartData(reverseList);
        } else {
            setHourlyChartData(hourlyList);
        }

        hourlyChart.getLegend().d(false);

        h xAxis = hourlyChart.getXAxis();
        xAxis.a(false);
        xAxis.b(false);
        xAxis.b(0);
        hourlyChart.getXAxis().d(false);
    }

    /**
     * Points are placed at x = index and y = temperature. If the chart already holds a data set,
     * its entries are replaced in place; otherwise a new styled set is built and attached. Either
     * way the chart is redrawn at the end.
     */
    public void setHourlyChartData(ArrayList<Integer> listData) {
        com.github.mikephil.charting.c.i leftAxis = hourlyChart.getAxisLeft();
        setAxisRange(listData, leftAxis);
        leftAxis.a(false);
        leftAxis.b(false);
        leftAxis.d(false);
        hourlyChart.getAxisRight().d(false);

        ArrayList<com.github.mikephil.charting.d.i> entries = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            // i: index
            // listData.get(i): value
            entries.add(new com.github.mikephil.charting.d.i(i, listData.get(i).intValue(), null));
        }

        if (hourlyChart.getData() != null &&
                hourlyChart.getData().d() > 0) {
            k set1 = (k) hourlyChart.getData().a(0);
            set1.a(entries);
            hourlyChart.getData().b();
            hourlyChart.h();
        } else {
            k set1;

            set1 = new k(entries, "");

            set1.d(false);
            set1.f(true);
            set1.c(Color.parseColor("#ead709"));
            set1.e(2f);
            set1.a(14f);
            set1.d(Color.WHITE);
            set1.a(new ChartValueFormatter(getContext()));

            // On API 18 and later a fade drawable is passed as the fill; below that a plain white
            // color is passed instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // fill drawable only supported on api level 18 and above
                set1.a(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.i(Color.WHITE);
            }

            ArrayList<com.github.mikephil.charting.g.b.e> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            // create a data object with the datasets
            com.github.mikephil.charting.d.j data = new com.github.mikephil.charting.d.j(dataSets);
            data.a(false);
            hourlyChart.setData(data);
        }
        hourlyChart.invalidate();
    }

    /**
     * Shows the first 25 hours in the horizontal list and the line chart. Fewer than 25 hourly
     * entries makes get throw, and the catch below logs it before any adapter is replaced. On API
     * 24 and later the minimum width is 60 dp per item in 12-hour mode and 50 dp otherwise.
     */
    public void updateHourlyList() {
        try {
            ArrayList<DataHour> listData = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                listData.add(this.hourlyData.get(i));
            }
            hourlyAdapter = new HourlyChanceAdapter(getContext(), listData, this.timeOffset, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(layoutManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);

            updateHourlyChart(listData);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()) {
                    hourRecycler.setMinimumWidth(listData.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    hourRecycler.setMinimumWidth(listData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            // In right-to-left layouts, after 100 ms so the row has been laid out, the row is
            // scrolled to its right end, where the mirrored list begins.
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {

                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }
                    }
                }, 100L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout direction from the current configuration.
     */
    public boolean isRtl() {
        int layoutDirection = getContext().getResources().getConfiguration().getLayoutDirection();
        return layoutDirection == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Rebuilds the daily list from the full daily data with a 56 dp minimum width per day on API
     * 24 and later, then the daily chart. In right-to-left layouts it scrolls to the right end, as
     * the hourly row does.
     */
    public void updateDailyList() {
        try {
            dailyAdapter = new DailyAdapter(getContext(), this.dailyData, this.timeZoneId, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(linearLayoutManager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(this.dailyAdapter);

            updateDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {

                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }
                    }
                }, 100L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Redraws every temperature from the stored current and today values in the new unit, then
     * rebuilds both lists so the adapters and charts use it too. In Celsius, a value from 1 to 9
     * gets a leading zero, for example 5 shows as 05.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        if (isFahrenheit()) {
            this.feelsLikeText.setText("" + Math.round(currently.getApparentTemperature()));
            this.dewPointText.setText("" + Math.round(currently.getDewPoint()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTempText.setText("" + Math.round(today.getTemperatureMin()));
            maxTempText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureTypeText.setText("F");
            currentTempUnitText.setText("°" + getContext().getString(R.string.F));
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            this.feelsLikeText.setText("" + Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())));
            this.dewPointText.setText("" + Math.round(WeatherUtils.toCelsius(currently.getDewPoint())));
            minTempText.setText("" + Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())));
            temperatureTypeText.setText("C");
            currentTempUnitText.setText("°" + getContext().getString(R.string.C));
            minTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())) + "°");
            if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
            } else {
                temperatureText.setText("" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
            }
        }
        updateHourlyList();
        updateDailyList();
    }

    /**
     * Redraws precipitation and wind from the stored current conditions using the unit
     * preferences, with the same wind mapping as updateUI: 0 is km/h, 1 is mph, anything else is
     * m/s.
     */
    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();

        if (PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0) == 0) { //milimet
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(df.format((WeatherUtils.inchToMm(currently.getPrecipIntensity()))) + " " + getContext().getString(R.string.mm_str));
        } else {
            precipitationText.setText(currently.getPrecipIntensity() + getContext().getString(R.string.inch_str));
        }

        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    /**
     * Only redraws once data is on screen, which timeZoneId marks. It reformats the sun times, the
     * clock and the hourly list, which uses the format in its item widths.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (this.timeZoneId != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
                sunriseTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
                sunsetText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
                sunriseTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
                sunsetTopText.setText(DateFormatUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", "").toUpperCase());
            }

            onClockTick();
            updateHourlyList();
        }
    }

    /**
     * Network failure path. For weather requests it clears the in-flight flag and re-enables the
     * location control. Every error code except -101 switches to the default background, and a
     * non-empty message is shown as a toast. The base class always runs last.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        WeatherUtils.hideProgressDialog();

        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setRequesting(false);
            mainActivity.setLocationClickable(true);
            if (errorCode != -101) {
                mainActivity.setBackgroundImage(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);

            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(requestType, errorCode, message);
    }

    /**
     * Volley-level failures fall back to the default background and stop the spinner after the
     * base handling.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundImage(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The "more" links open the full hourly or daily list fragment, passing the whole list, zone
     * id, offset and address name; the drawer is locked closed while it shows. An empty list opens
     * nothing. Both radar controls open the radar screen when hosted by MainActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyListFragment = new HourlyListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", this.timeZoneId);
                    bundle.putInt("KEY_OFFSET", this.timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyListFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                }
                return;
            case R.id.llMoreDay:
                if (dailyData.size() != 0) {
                    mainActivity.dailyListFragment = new DailyListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", this.timeZoneId);
                    bundle.putInt("KEY_OFFSET", this.timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyListFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyListFragment, true);
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Same navigation as the "more" links, triggered from list rows, but without the empty-list
     * check.
     */
    @Override
    public void onViewClick(View view, boolean highEndApiCalled) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.dailyListFragment = new DailyListFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", this.timeZoneId);
                bundle.putInt("KEY_OFFSET", this.timeOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyListFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyListFragment, true);
                break;
            case R.id.ll_hour:
                mainActivity.hourlyListFragment = new HourlyListFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("KEY_HOURLY", hourlyData);
                bundle2.putString("KEY_TIMEZONE", this.timeZoneId);
                bundle2.putInt("KEY_OFFSET", this.timeOffset);
                bundle2.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyListFragment.setArguments(bundle2);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                break;
        }
    }

    /**
     * Tapping a day opens the hourly view for that day. It uses the address coordinates and the
     * day's time value at the tapped position. Any exception, such as a position outside the list,
     * is logged.
     */
    @Override
    public void onItemClick(View view, int pos, boolean isLongClick) {
        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (this.weatherEntity != null) {
                        String currentAddressName = address.getFormatted_address();
                        double latitude = address.getGeometry().getLocation().getLat();
                        double longitude = address.getGeometry().getLocation().getLng();
                        long timeStampMls = weatherEntity.getDaily().getData().get(pos).getTime();
                        this.mainActivity.hourlyWeatherFragment = HourlyWeatherFragment.newInstance(currentAddressName, this.timeZoneId, latitude, longitude, timeStampMls);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        this.mainActivity.showFragment(this.mainActivity.hourlyWeatherFragment, true);
                    }
                    break;
                } catch (Exception e2) {
                    DebugLog.loge(e2);
                }
        }
    }

    /**
     * While a finger is on a day or hour row, the ViewPager is told not to intercept, so
     * horizontal swipes scroll the row instead of changing pages.
     */
    @Override
    public void onItemTouch(View view, int action) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_hour:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    /**
     * The WebView is destroyed only if a load was started or finished; the placeholder from
     * bindViews, never loaded, is left to the framework. The flags are cleared before the base
     * class runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (radarWebView != null && (radarLoading || radarLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            destroyed = true;
            radarLoading = false;
            radarLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Called on clock ticks and after redraws. It shows the device's current time shifted by
     * timeOffset. In 12-hour mode, dots are removed from the marker and it is uppercased, as with
     * the sun times.
     */
    @Override
    public void onClockTick() {
        try {
            if (!is12HourFormat()) {
                currentTimeTopText.setText(DateFormatUtils.formatCurrentTime(timeOffset, "HH:mm"));
            } else {
                String timeAMPM = DateFormatUtils.formatCurrentTime(timeOffset, "a").replaceAll("\\.", "");
                currentTimeTopText.setText(DateFormatUtils.formatCurrentTime(timeOffset, "hh:mm") + " " + timeAMPM.toUpperCase());
            }
        } catch (Exception e) {

        }

    }

    /**
     * Reapplies the background for the current icon; the null checks let it run before any data
     * arrives.
     */
    public void refreshBackground() {
        if (mainActivity != null && currently != null && currently.getIcon() != null) {
            mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(currently.getIcon()));
        }
    }

    /**
     * Set when the radar was released on becoming hidden, so that becoming visible again reloads
     * it once.
     */
    boolean radarReloadPending = false;

    /**
     * Frees the radar WebView when this page leaves the screen and reloads it when the page
     * returns. Nothing happens while the radar is disabled.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!radarDisabled) {
            if (isVisibleToUser) {
                try {
                    // A reload happens only if a release actually took place and no load has
                    // completed since.
                    if (radarReloadPending) {
                        radarReloadPending = false;
                        if (!radarLoaded) {
                            try {
                                showRadarMap();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Release the radar web view; it is loaded again once visible
                if (!loadFromStorage) {
                    try {
                        if (radarWebView != null && (radarLoading || radarLoaded)) {
                            if (radarLoading) {
                                radarWebView.stopLoading();
                            }
                            radarWebView.clearFormData();
                            radarWebView.clearHistory();
                            radarWebView.clearCache(true);
                            radarWebView.removeAllViews();
                            radarWebView.destroyDrawingCache();
                            radarWebView.destroy();
                            radarReloadPending = true;
                            radarLoading = false;
                            radarLoaded = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
