/*
 * One Robolectric test drives the ongoing-notification switch in NotificationSetting against the
 * local forecast server. Turning it on stores the preference, schedules a repeating half-hour
 * alarm aimed at NotificationService and starts that service at once; the test runs that start and
 * waits for notification 1122. It then checks the flags that keep it ongoing, its custom layout,
 * temperature text and icon level, address, time and image, and that turning the switch off
 * cancels both alarm and notification.
 */
package com.talletra.weather.free.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.activities.NotificationSetting;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

/** The ongoing notification, switched on and off in the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void ongoingSwitchPostsTheCurrentWeatherAndOffRemovesIt() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Preference.addAddress(app, TestSupport.place("Paris, France", 48.8566, 2.3522));
        // Current location off, so the service reports the saved Paris address.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        NotificationSetting screen = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        screen.findViewById(R.id.tg_ongoing_notification).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());

        // handleIntent runs the service's work on the test thread, but the post can come later, so
        // the poll allows up to 20 seconds.
        Robolectric.buildIntentService(NotificationService.class, start).create().handleIntent();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.getNotification(1122) != null;
            }
        }, 20000));
        Notification notification = notifications.getNotification(1122);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(R.layout.custom_layout_notification, notification.contentView.getLayoutId());
        View view = notification.contentView.apply(app, new FrameLayout(app));
        String temperature = ((TextView) view.findViewById(R.id.tv_temperature_second)).getText().toString();
        // Expected shape is an optional minus, digits, "°C" and a parenthesised part, for example
        // "12°C (Clear)".
        assertTrue(temperature, temperature.matches("-?\\d+°C \\(.+\\)"));
        int celsius = Integer.parseInt(temperature.substring(0, temperature.indexOf('°')));
        // Icon level encodes the temperature: zero and above stay as is, 12 gives 12, while a
        // negative maps to 60 minus it, so -5 gives 65.
        assertEquals(celsius < 0 ? 60 - celsius : celsius, notification.iconLevel);
        assertEquals("Paris, France", ((TextView) view.findViewById(R.id.tv_address_second)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.tv_time_system)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertNotNull(((ImageView) view.findViewById(R.id.iv_large_weather)).getDrawable());

        // The second click turns the switch off again.
        screen.findViewById(R.id.tg_ongoing_notification).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications.getNotification(1122));
    }
}
