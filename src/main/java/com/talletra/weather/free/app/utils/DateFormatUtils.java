/*
 * Formats dates and times, mostly for a place other than the device's. Place times pass the
 * millisecond instant plus the place's offset and format it in UTC, so the shifted UTC clock reads
 * as local clock time. Passing a null zone id means the device's zone, which formatCurrentDate and
 * the device-date helper use. Locale comes from the default locale or from the resources'
 * configuration, depending on the method.
 */
package com.talletra.weather.free.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.talletra.weather.free.app.database.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts. A place's local time is ms + its UTC offset (ms) formatted in UTC.
 */
public class DateFormatUtils {

    /**
     * Day and short month without the year; the weekday method adds weekday flags to this.
     */
    private static final int DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
            | DateUtils.FORMAT_ABBREV_MONTH;

    public static String formatTime(long ms, int offsetMs, String pattern) {
        // With ms 0, offset 3600000 and "HH:mm", 3600000 formatted in UTC gives "01:00".
        return format(ms + offsetMs, "UTC", pattern, Locale.getDefault());
    }

    static String format(long ms, String timeZoneId, String pattern, Locale locale) {
        // A new formatter each call, since SimpleDateFormat holds state and is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // Null picks the device's zone; an unknown id makes TimeZone.getTimeZone fall back to GMT.
        format.setTimeZone(timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(ms));
    }

    static String dateText(Context context, long ms, String timeZoneId, int flags) {
        // Start and end are the same instant, so the range prints as a single date; a fresh
        // Formatter keeps one call's text from joining the next.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(), Locale.getDefault()), ms, ms,
                flags, timeZoneId).toString();
    }

    /** Now in the place with this offset. */
    public static String formatCurrentTime(int offsetMs, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMs, pattern);
    }

    /** Now in the device's zone. */
    public static String formatCurrentDate(Context context, String pattern) {
        // Offset 0 with a null zone, so the device's own zone applies instead of UTC.
        return formatLocalized(System.currentTimeMillis(), 0, pattern, context, null);
    }

    /** Today's date (day and month) in the device's zone. */
    public static String formatDate(Context context) {
        return dateText(context, System.currentTimeMillis(), null, DATE_FLAGS);
    }

    /** The date (day and month) of ms in the place with this offset. */
    public static String formatDate(long ms, int offsetMs, Context context) {
        // Same shift-then-UTC scheme as formatTime, but with the system's date style rather than a
        // pattern.
        return dateText(context, ms + offsetMs, "UTC", DATE_FLAGS);
    }

    /** Like formatTime, in the language of the app's resources. */
    public static String formatLocalized(long ms, int offsetMs, String pattern, Context context) {
        return formatLocalized(ms, offsetMs, pattern, context, "UTC");
    }

    private static String formatLocalized(long ms, int offsetMs, String pattern, Context context, String timeZoneId) {
        // The locale comes from the resources' configuration, so text follows the app's language
        // rather than the default locale.
        return format(ms + offsetMs, timeZoneId, pattern, context.getResources().getConfiguration().locale);
    }

    /** Weekday and date of ms in the place with this offset. */
    public static String formatDateTime(long ms, int offsetMs, Context context) {
        return dateText(context, ms + offsetMs, "UTC", DATE_FLAGS | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /** The clock time of ms in the place with this offset, 12 h or 24 h as set. */
    public static String formatTimeOfDay(long ms, int offsetMs, Context context) {
        // The setting is stored as text; a missing or non-"true" value parses to false and gives
        // 24 h.
        boolean twelveHour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        // "hh:mm a" at 15:05 gives "03:05 PM" in an English locale; "HH:mm" gives "15:05".
        return formatTime(ms, offsetMs, twelveHour ? "hh:mm a" : "HH:mm");
    }
}
