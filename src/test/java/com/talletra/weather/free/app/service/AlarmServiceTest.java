/*
 * Turns on the daily notification in NotificationSetting, checks the alarms it schedules and what
 * AlarmService does when they fire, then turns it off again. The default time zone is set so the
 * clock reads 12:01. In the same run, that lets the 06:00 alarm post nothing while the 12:00 alarm
 * posts the forecast for the saved place. restoreZone puts the JVM default back, so later tests
 * see the usual zone.
 */
package com.talletra.weather.free.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.activities.NotificationSetting;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The daily notifications, switched on and off in the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * Captured when the test instance is built, before the test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dailySwitchSetsThreeAlarmsAndTheNoonOnePostsTheForecast() throws Exception {
        // a device zone in which it is now 12:01, inside the noon alarm's five minutes
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // Minutes to add to UTC to reach 12:01 (minute 721), kept in 0..1439; at 15:30 UTC (930)
        // it is (721 − 930 + 1440) % 1440 = 1231.
        long offset = (721 - utcMinute + 1440) % 1440;
        // Offsets over 12 hours become negative, so 1231 turns into −209 minutes and 930 − 209 =
        // 721 is still 12:01; SimpleTimeZone takes the offset in milliseconds.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60000, "test"));
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // A saved Paris place with current location off gives the notification a fixed place,
        // which its title must show.
        Preference.addAddress(app, TestSupport.place("Paris, France", 48.8566, 2.3522));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        NotificationSetting screen = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        // The click saves the string "true" and schedules the alarms.
        screen.findViewById(R.id.tg_daily_notification).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        Intent[] byHour = new Intent[24];
        // Every alarm must repeat daily, target AlarmService and carry an HOUR_OF_DAY extra equal
        // to its firing hour in the test zone; byHour indexes the intents by that hour, and an
        // intent without the extra would index -1 and fail.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
            byHour[intent.getIntExtra("HOUR_OF_DAY", -1)] = intent;
            assertEquals(intent.getIntExtra("HOUR_OF_DAY", -1), at.get(Calendar.HOUR_OF_DAY));
        }
        // Three alarms are scheduled; the test fires the ones for hours 6 and 12.
        assertEquals(3, alarms.getScheduledAlarms().size());

        // the 06:00 alarm delivered at 12:01 shows nothing
        Robolectric.buildIntentService(AlarmService.class, byHour[6]).create().handleIntent();
        // 300 ms gives a post time to happen before notification 1100 is checked for absence.
        TestSupport.idleFor(300);
        assertNull(notifications.getNotification(1100));

        // Delivered at 12:01, the noon alarm fetches the forecast and posts; the test waits up to
        // 20000 ms for notification 1100.
        Robolectric.buildIntentService(AlarmService.class, byHour[12]).create().handleIntent();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.getNotification(1100) != null;
            }
        }, 20000));
        Notification notification = notifications.getNotification(1100);
        assertEquals("Paris, France", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text must be a whole Celsius degree, possibly negative, followed by text in
        // parentheses, such as "-3°C (Cloudy)".
        assertTrue(text, text.matches("-?\\d+°C \\(.+\\)"));

        // The second click saves "false" and leaves no alarm scheduled.
        screen.findViewById(R.id.tg_daily_notification).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
