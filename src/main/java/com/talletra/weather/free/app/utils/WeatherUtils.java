/*
 * Gathers helpers for the weather screens. Forecast text goes through formatResponse and
 * parseWeatherEntity into a WeatherEntity, and its raw values then pass through the unit
 * converters, the icon and background lookups and the text helpers. The time helpers pass to
 * DateFormatUtils with a zone id or the device's zone. The rest checks network, location,
 * processes and permissions, refreshes widgets and the lock screen, and manages the keyboard,
 * dialogs and view sizes. The only state is one static progress dialog, so at most one is shown
 * through these methods.
 */
package com.talletra.weather.free.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.talletra.weather.free.app.widgets.KWidgetProvider;
import com.talletra.weather.free.app.widgets.NewWidgetProviderTrans;
import com.talletra.weather.free.app.widgets.WidgetProvider;
import com.talletra.weather.free.app.widgets.WidgetProviderTrans;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Weather helpers: parsing, unit conversions (server units are °F, mph, inches, hPa), icons and
 * backgrounds by Dark Sky icon name, texts, and the app's system and UI helpers.
 */
public class WeatherUtils {

    /**
     * Order matters: the same index picks the entry in ICONS and BACKGROUNDS.
     */
    private static final String[] ICON_NAMES = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind",
            "fog", "cloudy", "partly-cloudy-day", "partly-cloudy-night"};
    /**
     * One entry more than ICON_NAMES: the last one is the default for unknown names.
     */
    private static final int[] ICONS = {R.drawable.ic_weather_clear_day, R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_rain, R.drawable.ic_weather_snow, R.drawable.ic_weather_sleet,
            R.drawable.ic_weather_wind, R.drawable.ic_weather_fog, R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_partly_cloudy_day, R.drawable.ic_weather_partly_cloudy_night,
            R.drawable.ic_weather_default};
    /**
     * Same layout as ICONS, with the default last.
     */
    private static final int[] BACKGROUNDS = {R.drawable.bg_weather_clear_day, R.drawable.bg_weather_clear_night,
            R.drawable.bg_weather_rain, R.drawable.bg_weather_snow, R.drawable.bg_weather_sleet,
            R.drawable.bg_weather_wind, R.drawable.bg_weather_fog, R.drawable.bg_weather_cloudy,
            R.drawable.bg_weather_partly_cloudy_day, R.drawable.bg_weather_partly_cloudy_night,
            R.drawable.bg_weather_default};

    /**
     * Shared by showProgressDialog and hideProgressDialog; a new one replaces the old.
     */
    private static MaterialDialog progressDialog;

    // ---- response and parsing

    /** The body without surrounding white space; null stays null. */
    public static String formatResponse(String response) {
        return response == null ? null : response.trim();
    }

    /** Null when the text is not a forecast. */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // Gson may also return null, for example for empty input, so callers test for null
            // either way.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            // Malformed JSON and any other parse failure become null instead of an exception.
            return null;
        }
    }

    // ---- units

    public static double toCelsius(double fahrenheit) {
        // 212 °F gives (212 - 32) * 5 / 9 = 100 °C; the double operand keeps the division exact.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double convertCelsiusToFahrenheit(double celsius) {
        // 100 °C gives 100 * 9 / 5 + 32 = 212 °F.
        return celsius * 9 / 5 + 32;
    }

    public static double mphToKmh(double mph) {
        // 10 mph gives 16.09344 km/h.
        return mph * 1.609344;
    }

    public static double mphToMps(double mph) {
        // 10 mph gives 4.4704 m/s.
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        // 0.1 inch gives 2.54 mm.
        return inch * 25.4;
    }

    /** hPa to mmHg, to one decimal (shown as it is). */
    public static double hpaToMmHg(double hpa) {
        // 1013.25 hPa gives 760.0003, times 10 is 7600.003, rounded 7600, so 760.0 mmHg.
        return Math.round(hpa * 0.750062 * 10) / 10.0;
    }

    /** hPa to atm, to three decimals (shown as it is). */
    public static double hpaToAtm(double hpa) {
        // 1013.25 hPa gives exactly 1, so 1.0.
        return Math.round(hpa / 1013.25 * 1000) / 1000.0;
    }

    /** hPa to mbar (equal), to one decimal (shown as it is). */
    public static double hpaToMbar(double hpa) {
        // 1013.26 hPa becomes 10132.6, rounded 10133, so 1013.3.
        return Math.round(hpa * 10) / 10.0;
    }

    /** Whole hPa. */
    public static String formatPressure(double hpa) {
        // Math.round on a double returns a long, so the text has no decimals: 1013.6 gives "1014".
        return String.valueOf(Math.round(hpa));
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    // ---- icons and texts

    private static int iconIndex(String icon) {
        // A linear search of the ten names; null matches none, since equals(null) is false.
        for (int i = 0; i < ICON_NAMES.length; i++) {
            if (ICON_NAMES[i].equals(icon)) {
                return i;
            }
        }
        // For an unknown or null name, returns the length (10), the index of the default entries.
        return ICON_NAMES.length;
    }

    /** The icon for a Dark Sky icon name; a default one for any other name. */
    public static int getIconResource(String icon) {
        // For "rain" the index is 2, so the rain icon; for "hail" it is 10, the default.
        return ICONS[iconIndex(icon)];
    }

    public static int getBackgroundResource(String icon) {
        return BACKGROUNDS[iconIndex(icon)];
    }

    /** The server's summary as it is (texts come in the app's language). */
    public static String translateSummary(String summary, Context context) {
        // The context is not used; a null summary becomes an empty string so it can be shown as
        // text.
        return summary == null ? "" : summary;
    }

    /** One of 16 compass points for a bearing in degrees (0 = from the north). */
    public static String getWindDirection(double bearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // Bearing 350 gives 350 / 22.5 = 15.56, rounded 16, and 16 % 16 = 0, the first entry; -10
        // normalizes to 350 and gives the same. The array must have at least 16 entries.
        return directions[(int) Math.round((bearing % 360 + 360) % 360 / 22.5) % 16];
    }

    public static String getWindBearingText(double bearing, Context context) {
        // Rounded to whole degrees, 44.6 gives "45°"; the context is not used.
        return Math.round(bearing) + "°";
    }

    /** The "lat,lng" key of a place for the weather cache and the address ids. */
    public static String getLocationKey(double lat, double lng) {
        // Plain double text, so 10.0 and 10 both give "10.0"; savers and readers must build keys
        // the same way.
        return lat + "," + lng;
    }

    // ---- time

    /** In the device's zone. */
    public static String formatTime(long ms, String pattern) {
        // A null zone makes DateFormatUtils use the device's zone.
        return DateFormatUtils.format(ms, null, pattern, Locale.getDefault());
    }

    public static String formatTime(long ms, String timeZoneId, String pattern) {
        return DateFormatUtils.format(ms, timeZoneId, pattern, Locale.getDefault());
    }

    /** Weekday of a time in seconds, in that zone. */
    public static String getDayLabel(long seconds, String timeZoneId, Context context) {
        // The input is in seconds, so it is multiplied by 1000 for the millisecond Date; the L
        // suffix keeps the product in long.
        return DateFormatUtils.format(seconds * 1000L, timeZoneId, "EEE", context.getResources().getConfiguration().locale);
    }

    /** Weekday and date of a time in seconds, in that zone. */
    public static String formatDate(long seconds, String timeZoneId, Context context) {
        // The same seconds-to-milliseconds step, with abbreviated names for weekday and month.
        return DateFormatUtils.dateText(context, seconds * 1000L, timeZoneId, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    // ---- system

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager may be null; no active network also means not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationModeOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts, so network-only location still returns true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The text of an asset, or null. */
    public static String readAssetText(Context context, String name) {
        try {
            // Reads the asset whole into memory, using an 8 KB buffer per read.
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // A missing asset or a read error gives null, not an exception.
            return null;
        }
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // The system may return null, which counts as not running.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches on process name, which for an app's main process is its package name.
                if (packageName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names, so the service must be given by its own class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Asks every home-screen widget provider to redraw its widgets. */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Every widget provider class of the app; a new provider must be added here to be
        // refreshed.
        Class<?>[] providers = {WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class,
                KWidgetProvider.class};
        for (Class<?> provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            // Providers with no placed widgets get no broadcast.
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, provider);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Sends the same update action the system sends, with that provider's own widget
                // ids.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /** Redraws the lock screen's clock. */
    public static void refreshLockScreen(Context context) {
        // Goes through the static clockUpdater of WeatherAds; the context is not used.
        WeatherAds.clockUpdater.onTimeTick();
    }

    /** Whether places are named by their full address rather than "region, country". */
    public static boolean useFullAddress(Context context) {
        // Read from preferences on every call, so a changed setting applies at once.
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    public static boolean hasOverlayPermission(Activity activity) {
        // Before Android M the overlay permission is granted at install, so only newer versions
        // ask.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /** Opens the overlay permission screen; the answer comes back as request 1102. */
    public static void openOverlaySettings(Activity activity) {
        // The caller's onActivityResult must check for request code 1102 and then call
        // hasOverlayPermission again.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1102);
    }

    // ---- UI

    /** Shows or hides the soft keyboard of the focused view. */
    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to use, so nothing happens.
        if (manager == null || focus == null) {
            return;
        }
        if (visible) {
            manager.showSoftInput(focus, 0);
        } else {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static MaterialDialog createLoadingDialog(Activity activity) {
        // Indeterminate and not cancellable, so the caller must dismiss it.
        return new MaterialDialog.Builder(activity).content(R.string.alert_loading_data).progress(true, 0)
                .cancelable(false).build();
    }

    public static void showProgressDialog(Context context, String message) {
        // Dismisses any earlier dialog first, so a second call does not leave one open.
        hideProgressDialog();
        progressDialog = new MaterialDialog.Builder(context).content(message).progress(true, 0).show();
    }

    /** A dialog whose activity is gone can't be dismissed any more; it is dropped all the same. */
    public static void hideProgressDialog() {
        try {
            // Dismissing is skipped when nothing is shown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
        // Cleared even after a failure, so the next show starts fresh.
        progressDialog = null;
    }

    /** A plain background (drawable or colour) in place of the weather picture. */
    public static void applyHomeBackground(Context context, int resId, ImageView view) {
        // Clears the image so it does not cover the background set next.
        view.setImageDrawable(null);
        view.setBackgroundResource(resId);
    }

    /** Width as a percentage of the screen; a height of -1 keeps the view's height. */
    public static void setViewSize(Context context, View view, int widthPercent, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet in a layout has no params, so plain wrap-content ones are made.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Multiplies before dividing so integer division loses less: 1080 px at 50 gives 540.
        params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        // Any height other than -1 is used as pixels.
        if (height != -1) {
            params.height = height;
        }
        // Setting the params again is what makes the view lay itself out with the new size.
        view.setLayoutParams(params);
    }

    public static void addFragment(FragmentManager manager, String tag, Fragment fragment, int containerId) {
        // Adds on top of any fragment already in the container; commit runs the transaction later,
        // not at once.
        manager.beginTransaction().add(containerId, fragment, tag).commit();
    }
}
