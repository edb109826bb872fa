/*
 * Builds a two-page ViewPager for a lock screen run from a Service. Page 0 shows the clock,
 * current weather, an hourly strip, an unlock bar and settings and camera buttons. Page 1 shows
 * detailed current conditions with hourly and daily lists. The constructor stores the
 * WeatherEntity, registers the adapter with the three WeatherAds observer lists and a minute-tick
 * receiver, and fixes the time offset used for forecast times. instantiateItem binds each page
 * from that shared weather, reading unit and format choices from PreferenceHelper at bind time;
 * the settings dialog toggles the lock-screen service and three daily notification alarms, and
 * setWeather rebuilds both pages.
 */
package com.talletra.weather.free.app.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.weather.Currently;
import com.talletra.weather.free.app.models.weather.DataDay;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.service.AlarmService;
import com.talletra.weather.free.app.service.ServiceLockScreen;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.talletra.weather.free.app.utils.NotificationChecker;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.DayClickListener;
import com.talletra.weather.free.app.weather.ItemTouchListener;
import com.talletra.weather.free.app.weather.UnlockBar;
import com.talletra.weather.free.app.weather.UnlockCallback;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.talletra.weather.free.app.weather.listener.current.CurrentWeatherListener;
import com.talletra.weather.free.app.weather.listener.daily.DailyWeatherListener;
import com.talletra.weather.free.app.weather.listener.hourly.HourlyWeatherListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class LockScreenAdapter extends PagerAdapter implements CurrentWeatherListener, DailyWeatherListener,
        HourlyWeatherListener, ItemTouchListener {

    /**
     * The Service passed in; it inflates layouts, reads preferences, registers the tick receiver
     * and starts services and alarms.
     */
    private Context context;
    private WeatherEntity weather;
    /**
     * Offset in milliseconds handed to the hourly adapters and to sunrise and sunset formatting;
     * set once in the constructor and left unchanged by setWeather.
     */
    private int timeZoneOffset = 0;
    private LockScreenListener lockScreenListener;
    private UnlockCallback unlockListener;
    private String locationName;
    private DayClickListener clickListener;
    private NotificationChecker notificationChecker;
    /**
     * Clock views of the home page, filled by bindHomeView and written by onClockTick; while they
     * are null each tick does nothing.
     */
    private TextView timeView;
    private TextView amPmView;
    /**
     * Used to stop the pager intercepting touches and to rebuild the pages in setWeather.
     */
    private ViewPager viewPager;

    public LockScreenAdapter(Service service, WeatherEntity weatherEntity, String name, DayClickListener dayClickListener, LockScreenListener phoneListener, UnlockCallback unlockListener, NotificationChecker notificationChecker, ViewPager viewPager) {
        this.context = service;
        this.weather = weatherEntity;
        this.clickListener = dayClickListener;
        this.lockScreenListener = phoneListener;
        this.unlockListener = unlockListener;
        this.locationName = name;
        // From here the adapter receives WeatherAds callbacks; destroyItem removes it from the
        // same three lists.
        WeatherAds.currentObservers.register(this);
        WeatherAds.dailyObservers.register(this);
        WeatherAds.hourlyObservers.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;

        // ACTION_TIME_TICK arrives once a minute and refreshes the clock through onClockTick. The
        // receiver field is already set here because field initializers run before the constructor
        // body. It stays registered until unregisterTimeReceiver runs.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (weather != null) {
            try {
                // The weather offset is in hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                // A string that is not a number leaves the offset at 0.
                timeZoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ex) {
            }
        }

        // The device's current offset: raw zone offset plus DST savings when now falls in daylight
        // time, e.g. 3,600,000 + 3,600,000 = 7,200,000 ms for a UTC+1 zone in summer.
        int currentDeviceOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            currentDeviceOffset += TimeZone.getDefault().getDSTSavings();
        }

        // When the two differ the device value replaces the weather value, so after this block
        // timeZoneOffset equals the device offset.
        if (timeZoneOffset != currentDeviceOffset) {
            timeZoneOffset = currentDeviceOffset;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws; that exception is logged, not
     * propagated.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public int getCount() {
        // Two pages: position 0 is the home page, position 1 the details page.
        return 2;
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onDistanceUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    /**
     * Called by the hourly adapters when an hour item is touched; stopping the pager from
     * intercepting the current gesture lets the horizontal hour list scroll instead of the pager
     * switching pages.
     */
    @Override
    public void onItemTouch(View v, int position) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Holder for one page's views; instantiateItem makes a new one per page and each bind method
     * fills only its own group, so the other group stays null.
     */
    private class LockScreenViews {
        // HOME VIEW
        LinearLayout leftLayout;
        TextView hourView, amPmHomeView, dayView, temperatureUnitView, maxTemperatureView, minTemperatureView, temperatureView,
                windSpeedView, addressView, summaryView;
        ImageView weatherIconView;
        UnlockBar unlockBar;
        ImageView settingsButton, cameraButton;
        /**
         * Created on the first settings tap and reused for later taps on the same page.
         */
        private Dialog menuDialog;
        RecyclerView hourListView;

        // DETAILS VIEW
        TextView locationNameView, temperatureDetails, temperatureUnitDetails, maxTemperatureDetails, minTemperatureDetails, windSpeedDetails, windChillView, humidityView, windDetails,
                precipitationView, summaryDetails, sunriseView, sunsetView, dewPointView, cloudCoverView, pressureView;
        ImageView precipTypeIcon;
        ImageView weatherIconDetails, shareIcon, rateIcon;
        RecyclerView hourListDetails, dayListDetails;
        LinearLayout topAdLayout, bottomAdLayout;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returned as is for a position other than 0 or 1; it is not added to the container.
        View view = new View(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert view != null;
                // The page view itself is the key that isViewFromObject compares and destroyItem
                // removes.
                container.addView(view, 0);

                LockScreenViews views = new LockScreenViews();
                bindHomeView(view, views);
                break;

            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert view != null;
                container.addView(view, 1);

                LockScreenViews details = new LockScreenViews();
                bindDetailsView(view, details);
                break;
        }

        return view;
    }

    private void bindDetailsView(View view, LockScreenViews views) {
        // Without weather the details page is left as inflated, with no values or listeners.
        if (weather != null) {

            boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            // is12Hour is true only when KEY_FORMAT_TIME_12H holds "true", ignoring case. That
            // case selects the 12-hour "hh:mm a" pattern below. A missing or other value selects
            // "HH:mm".
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.topAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            views.temperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            views.temperatureUnitDetails = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            views.maxTemperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            views.minTemperatureDetails = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            views.windDetails = (TextView) view.findViewById(R.id.tv_wind_details);
            views.windSpeedDetails = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            views.summaryDetails = (TextView) view.findViewById(R.id.tv_summary_details);
            views.precipTypeIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            views.dayListDetails = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            views.hourListDetails = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            views.locationNameView = (TextView) view.findViewById(R.id.tv_name_lock);
            views.humidityView = (TextView) view.findViewById(R.id.tvHumidityLock);
            views.precipitationView = (TextView) view.findViewById(R.id.tvPrecipitationLock);
            views.windChillView = (TextView) view.findViewById(R.id.tvWindChillLock);
            views.sunriseView = (TextView) view.findViewById(R.id.tvSunriseLock);
            views.dewPointView = (TextView) view.findViewById(R.id.tvDewPointLock);
            views.cloudCoverView = (TextView) view.findViewById(R.id.tvCloudCoverLock);
            views.pressureView = (TextView) view.findViewById(R.id.tvPressureLock);
            views.sunsetView = (TextView) view.findViewById(R.id.tvSunsetLock);
            views.weatherIconDetails = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
            views.shareIcon = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            views.rateIcon = (ImageView) view.findViewById(R.id.iv_rate_details_lock);

            final Currently currently = weather.getCurrently();
            ArrayList<DataDay> dayList = weather.getDaily().getData();
            ArrayList<DataHour> hourList = weather.getHourly().getData();
            // get(0) requires at least one daily entry; today's min, max, sunrise and sunset come
            // from it, while the hourly and daily lists go to the adapters whole.
            DataDay dataDay = weather.getDaily().getData().get(0);
            // The timezone name goes to DayAdapter, which gets no millisecond offset, unlike the
            // hourly adapter.
            String timezone = weather.getTimezone();

            views.locationNameView.setText(locationName);
            views.locationNameView.setSelected(true);
            // Share and rate both report the click with true; the listener tells them apart by the
            // clicked view.
            views.shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onViewClick(view, true);
                }
            });
            views.rateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onViewClick(view, true);
                }
            });
            // Cloud cover and humidity are fractions scaled to percent and rounded, e.g. 0.456
            // gives 45.6 and "46 %".
            views.cloudCoverView.setText(Math.round(currently.getCloudCover() * 100.0) + " %");
            views.precipTypeIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
            views.weatherIconDetails.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
            views.humidityView.setText(Math.round(currently.getHumidity() * 100.0) + " %");

            // The pressure preference defaults to 1, the hPa branch: 0 shows mmHg, 1 the rounded
            // value (1013.4 gives "1013" plus the hpa_str text), 2 atm, and any other value mbar.
            int pressure_state = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (pressure_state == 0) {
                views.pressureView.setText(WeatherUtils.hpaToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
            } else if (pressure_state == 1) {
                views.pressureView.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
            } else if (pressure_state == 2) {
                views.pressureView.setText(WeatherUtils.hpaToAtm(currently.getPressure()) + " " + context.getString(R.string.atm_str));
            } else {
                views.pressureView.setText(WeatherUtils.hpaToMbar(currently.getPressure()) + " " + context.getString(R.string.mbar_str));
            }

            // Raw values are shown when the Fahrenheit flag is set and passed through toCelsius
            // otherwise; the same split governs every temperature below.
            views.dewPointView.setText("" + Math.round(fahrenheit ? currently.getDewPoint() : WeatherUtils.toCelsius(currently.getDewPoint())));
            views.summaryDetails.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            views.windDetails.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            if (!is12Hour) {
                // Times are in seconds; multiplying by 1000L makes a long product in milliseconds,
                // so 1,700,000,000 becomes 1,700,000,000,000 without int overflow.
                views.sunriseView.setText(DateFormatUtils.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L
                        , timeZoneOffset, "HH:mm"));
                views.sunsetView.setText(DateFormatUtils.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L
                        , timeZoneOffset, "HH:mm"));
            } else {
                views.sunriseView.setText(DateFormatUtils.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L
                        , timeZoneOffset, "hh:mm a"));
                views.sunsetView.setText(DateFormatUtils.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L
                        , timeZoneOffset, "hh:mm a"));
            }


            // The wind preference defaults to 0: 0 converts to km/h, 1 shows the raw value with
            // the mile text, any other value converts to m/s; e.g. 10 with unit 1 gives "10 " plus
            // distance_mi.
            int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            if (windSpeedUnit == 0) {
                views.windSpeedDetails.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (windSpeedUnit == 1) {
                views.windSpeedDetails.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            } else {
                views.windSpeedDetails.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
            }

            int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (precipitationUnit == 0) {
                // The pattern prints up to six decimals and drops trailing zeros, so 0.5 shows as
                // "0.5" and 0 as "0".
                DecimalFormat df = new DecimalFormat("#.######");
                views.precipitationView.setText(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                // Any unit other than 0 shows the raw value with exactly four decimals, e.g. 0.012
                // gives "0.0120", with no space before the inch text.
                views.precipitationView.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
            }

            if (fahrenheit) {
                views.windChillView.setText("" + Math.round(currently.getApparentTemperature()));
                views.temperatureUnitDetails.setText("f");
                views.temperatureDetails.setText("" + Math.round(currently.getTemperature()));
                views.minTemperatureDetails.setText("" + Math.round(dataDay.getTemperatureMin()));
                views.maxTemperatureDetails.setText("" + Math.round(dataDay.getTemperatureMax()));
            } else {
                views.windChillView.setText("" + Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())));
                views.temperatureUnitDetails.setText("c");
                // Rounded Celsius values from 1 to 9 get a leading zero, e.g. 7 shows as "07"; 0,
                // 10 and above, and negatives are shown unpadded. The single & evaluates both
                // comparisons, which has no side effect here.
                if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                    views.temperatureDetails.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
                } else {
                    views.temperatureDetails.setText("" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
                }
                views.minTemperatureDetails.setText("" + Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin())));
                views.maxTemperatureDetails.setText("" + Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax())));
            }

            // Passing this as the touch listener routes hour-list touches to onItemTouch.
            HourlyWeatherAdapter hourlyAdapter = new HourlyWeatherAdapter(context, hourList, timeZoneOffset,
                    fahrenheit, is12Hour, null, this);
            // Horizontal and not reversed, so hours run left to right.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false);

            views.hourListDetails.setLayoutManager(linearLayoutManager);
            views.hourListDetails.setItemAnimator(new DefaultItemAnimator());
            views.hourListDetails.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();


            DayAdapter dayAdapter = new DayAdapter(context, dayList, timezone, fahrenheit, null, null);

            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayListDetails.setLayoutManager(linearLayoutManager1);
            views.dayListDetails.setItemAnimator(new DefaultItemAnimator());
            views.dayListDetails.setNestedScrollingEnabled(true);

            // On API 23 and above the day list gets a minimum height of 600 pixels; older versions
            // keep the layout's own sizing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                views.dayListDetails.setMinimumHeight(600);
            }
            views.dayListDetails.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();

        }
    }

    private void bindHomeView(View view, final LockScreenViews views) {
        // Any exception while binding is logged, leaving the page with whatever was bound up to
        // that point.
        try {
            // Units and clock format are read on each bind, so a change shows once the pages are
            // rebuilt through setWeather.
            boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.leftLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
            views.summaryView = (TextView) view.findViewById(R.id.tv_summary_lock);
            views.temperatureUnitView = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            views.hourView = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            views.amPmHomeView = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            views.dayView = (TextView) view.findViewById(R.id.tv_time_day_lock);
            views.temperatureView = (TextView) view.findViewById(R.id.tv_temperature_lock);
            views.maxTemperatureView = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            views.minTemperatureView = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedView = (TextView) view.findViewById(R.id.tv_wind_speed);
            views.weatherIconView = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            views.hourListView = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            views.settingsButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
            views.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
            views.addressView = (TextView) view.findViewById(R.id.tv_address_lock);
            views.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
            // onClockTick and the minute tick write into these home-page views. They are set before
            // the weather check, so the clock keeps updating without weather data.
            timeView = views.hourView;
            amPmView = views.amPmHomeView;

            views.unlockBar.init();
            // A completed unlock closes the lock screen through the callback, skipped when no
            // callback was given.
            views.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockListener != null) {
                        unlockListener.closeLockScreen();
                    }
                }
            });

            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Each touch on the bar first asks the callback to stop the pager
                    // intercepting, so the gesture stays with the bar; returning false passes the
                    // event on to the bar's own touch handling.
                    unlockListener.disallowPagerIntercept();
                    return false;
                }
            });

            views.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click is reported first, then the settings dialog opens for this page's
                    // views.
                    clickListener.onViewClick(view, true);
                    showMenuDialog(views, view);
                }
            });

            views.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onViewClick(view, true);
                }
            });

            // Clock, unlock bar and buttons are already wired above; only the fields below need
            // weather.
            if (weather != null) {
                final Currently currently = weather.getCurrently();
                DataDay today = weather.getDaily().getData().get(0);

                views.unlockBar.setContentDescription("Gif");
                views.addressView.setText(locationName);
                views.dayView.setText(DateFormatUtils.formatDate(context));
                views.summaryView.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                views.weatherIconView.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));

                // UPDATE TIME
                onClockTick();

                // Same wind preference as the details page, but the mile branch uses the literal "
                // mi/h" and the km branch adds no space before the unit text.
                int wind_speed_state = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (wind_speed_state == 0) {
                    views.windSpeedView.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
                } else if (wind_speed_state == 1) {
                    views.windSpeedView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                } else {
                    views.windSpeedView.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " +
                            context.getString(R.string.distance_mpers));
                }

                if (fahrenheit) {
                    views.temperatureView.setText("" + Math.round(currently.getTemperature()));
                    views.minTemperatureView.setText(context.getString(R.string.max_temperature) + Math.round(today.getTemperatureMax()));
                    views.maxTemperatureView.setText(context.getString(R.string.min_temperature) + Math.round(today.getTemperatureMin()));
                    views.temperatureUnitView.setText("f");
                } else {
                    views.temperatureUnitView.setText("c");
                    if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                        views.temperatureView.setText("0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
                    } else {
                        views.temperatureView.setText("" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
                    }
                    views.minTemperatureView.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())));
                    views.maxTemperatureView.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())));
                }

                // This strip uses the same offset, formats and touch routing as the details page's
                // hour strip.
                ArrayList<DataHour> dataHours = weather.getHourly().getData();
                HourlyWeatherAdapter weatherAdapter = new HourlyWeatherAdapter(context, dataHours, timeZoneOffset,
                        fahrenheit, is12Hour, null, this);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.hourListView.setLayoutManager(layoutManager);
                views.hourListView.setItemAnimator(new DefaultItemAnimator());
                views.hourListView.setAdapter(weatherAdapter);
                weatherAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * The dialog is built once per LockScreenViews; later calls reuse it, read both settings again
     * and attach fresh toggle and Done listeners before showing it.
     */
    private void showMenuDialog(final LockScreenViews views, View view) {
        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View constraintView = inflater.inflate(R.layout.dialog_rename, null);
            // requestFeature has to come before setContentView adds the content; calling it
            // afterwards throws.
            views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A system-alert window type lets the dialog appear from the Service context, which
            // has no activity window to attach to.
            views.menuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.menuDialog.setContentView(constraintView);
            views.menuDialog.setCancelable(true);
            WeatherUtils.setViewSize(context, constraintView, 90, -1);
        }

        final android.widget.ToggleButton lockScreenToggle = (android.widget.ToggleButton) views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton dailyNotifiToggle = (ToggleButton) views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView done = (TextView) views.menuDialog.findViewById(R.id.tvDoneLock);

        // The daily notification setting is stored as the string "true" or "false" while the
        // lock-screen setting is a boolean, so each is read with its matching getter.
        dailyNotifiToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // With notifications disabled the toggle ignores taps; its listener repeats the check
        // before touching any alarm.
        if (notificationChecker.isEnabled()) {
            dailyNotifiToggle.setClickable(true);
        } else {
            dailyNotifiToggle.setClickable(false);
        }

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Service state and the stored flag change together, so the next dialog shows the
                // last choice.
                if (isChecked) {
                    startLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });

        dailyNotifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only with notifications enabled do alarms and the stored string change;
                // otherwise a toast is shown and nothing is saved, though the toggle keeps its new
                // checked state.
                if (notificationChecker.isEnabled()) {
                    if (isChecked) {
                        scheduleNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the click with false, closes the dialog, then broadcasts the unlock
                // action.
                clickListener.onViewClick(view, false);
                views.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });

        views.menuDialog.show();
    }

    private void startLockService() {
        Intent i = new Intent(context, ServiceLockScreen.class);
        context.startService(i);
    }

    private void stopLockService() {
        Intent i = new Intent(context, ServiceLockScreen.class);
        context.stopService(i);
    }

    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent("com.talletra.weather.free.app.unlock"));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        // These calls run for either page; once they have, the WeatherAds lists no longer call
        // this adapter.
        WeatherAds.currentObservers.unregister(this);
        WeatherAds.dailyObservers.unregister(this);
        WeatherAds.hourlyObservers.unregister(this);
    }

    /**
     * Hands fresher weather to the pages: resetting the adapter rebuilds both pages from it.
     */
    public void setWeather(WeatherEntity weatherEntity, String name) {
        this.weather = weatherEntity;
        this.locationName = name;
        viewPager.setAdapter(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity comparison suffices.
        return view == ((View) object);
    }

    public interface LockScreenListener {
    }

    private void scheduleNotifications() {
        // Request codes 111, 112 and 113 tell the three alarms apart and must match the codes in
        // cancelNotifications; the hours are 6, 12 and 18.
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    /*
     * Schedules an alarm repeating once a day at the given hour, minute and second of today.
     */
    private void scheduleAlarm(int id, int hour, int minute, int second) {

        // Construct an intent that will start the AlarmService
        Intent intent = new Intent(context, AlarmService.class);
        // The extra tells AlarmService which slot fired; extras take no part in PendingIntent
        // matching, so the request code is what keeps the three alarms distinct.
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getService(context, id,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Time to trigger alarm
        Calendar calendar = Calendar.getInstance();
        // Only hour, minute and second are set on today's date, so at 14:30 the 6:00 and 12:00
        // alarms get times earlier today while 18:00 lies ahead; milliseconds keep their current
        // value.
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
        calendar.set(java.util.Calendar.MINUTE, minute);
        calendar.set(java.util.Calendar.SECOND, second);

        // RTC_WAKEUP uses wall-clock time and wakes the device, repeating every INTERVAL_DAY;
        // FLAG_CANCEL_CURRENT above replaces any earlier PendingIntent with the same code and
        // intent.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }

    private void cancelNotifications() {
        // Construct an intent matching the one the alarms were scheduled with
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Rebuilds PendingIntents with the same component and codes 111 to 113; matching ignores
        // the absent HOUR_OF_DAY extra, so each cancel targets the alarm set by scheduleAlarm.
        PendingIntent pIntent = PendingIntent.getService(context, 111,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pIntent);

        pIntent = PendingIntent.getService(context, 112,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pIntent);

        pIntent = PendingIntent.getService(context, 113,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pIntent);

    }

    @Override
    public void onClockTick() {
        // Does nothing until the home page has bound its clock views. The 12-hour preference is
        // read on every tick, so a change applies within a minute.
        if (timeView != null && amPmView != null) {
            try {
                // 24-hour mode uses "HH:mm" and clears the AM/PM view; 12-hour mode writes "hh:mm"
                // and the "a" marker to separate views.
                if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                    timeView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    amPmView.setText("");
                } else {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeView.setText(time);
                    amPmView.setText(amPm);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    /**
     * Forwards each minute tick to onClockTick; registered in the constructor and removed by
     * unregisterTimeReceiver.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onClockTick();
        }
    };
}
