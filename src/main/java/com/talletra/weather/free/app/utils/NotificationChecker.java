/*
 * Answers whether notifications are allowed and switches two alarm-driven notifications on or off.
 * The daily one sets three repeating alarms for AlarmService, each carrying its hour; the ongoing
 * one repeats NotificationService every half hour and starts it at once. Each switch also saves
 * its state in preferences, the daily one as text and the ongoing one as a boolean.
 */
package com.talletra.weather.free.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.service.AlarmService;
import com.talletra.weather.free.app.service.NotificationService;

import java.util.Calendar;

/**
 * Whether the app may post notifications, and the switches of the daily (06, 12, 18 h) and the
 * ongoing (every 30 minutes) notification, stored under the keys the drawers read.
 */
public class NotificationChecker {
    /**
     * Kept for all calls; the alarm, preference and notification services are all reached through
     * it.
     */
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void setDailyNotification(boolean on) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int[] hours = {6, 12, 18};
        // Each hour gets its own request code (111, 112, 113), so the three pending intents stay
        // apart and each can be cancelled alone.
        for (int i = 0; i < hours.length; i++) {
            Intent intent = new Intent(context, AlarmService.class);
            intent.putExtra("HOUR_OF_DAY", hours[i]);
            PendingIntent pi = PendingIntent.getService(context, 111 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelled before any reschedule, so switching on twice replaces the alarm instead of
            // adding one.
            am.cancel(pi);
            if (on) {
                Calendar cal = Calendar.getInstance();
                // Today's date at that hour, with minutes and seconds zeroed; milliseconds keep
                // the current value.
                cal.set(Calendar.HOUR_OF_DAY, hours[i]);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                // Repeats every day from that first time, waking the device.
                am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
            }
        }
        // Saved as "true" or "false" text.
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(on), context);
    }

    public void setOngoingNotification(boolean on) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationService.class);
        // Same intent and request code as in both branches, so cancel matches the alarm that on
        // set.
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", on, context);
        if (on) {
            // First run is now, then every 30 minutes; startService also runs it at once.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);
            context.startService(intent);
        } else {
            am.cancel(pi);
            // Removes any notification shown under id 1122.
            NotificationManagerCompat.from(context).cancel(1122);
        }
    }
}
