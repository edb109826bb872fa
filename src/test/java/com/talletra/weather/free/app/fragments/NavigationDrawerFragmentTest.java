/*
 * Reaches MainActivity as a new user does, with SettingActivity's Done leading to home, and then
 * drives the drawer through the static NavigationDrawerFragment fields. It covers item navigation,
 * unit toggles, the notification and lock switches after an unlock broadcast, and the
 * auto-background toggle kept in step with the home button. It also covers share, rate, more apps
 * and the pro prompt, as well as the feedback and report mails. setUp drains every activity
 * started during start-up, so next() returns only what a test's own click launched. Because the
 * drawer is reached through statics, it is the drawer of the most recently built activity that the
 * clicks touch.
 */
package com.talletra.weather.free.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.MainActivityTest;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.activities.MyLocationActivity;
import com.talletra.weather.free.app.activities.SettingActivity;
import com.talletra.weather.free.app.activities.radar.RadarActivity;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.service.NotificationService;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The drawer in MainActivity: its items, unit toggles, switches, sharing and mail. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // a new user's first start: the unit settings' Done goes on to MainActivity
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.btn_done_setting).performClick();
        // The intent that Done started is reused to build home, so home starts exactly as it does
        // after the settings screen.
        activity = MainActivityTest.startHome(shadowOf(setting).getNextStartedActivity(),
                TestSupport.place("Paris, France", 48.8566, 2.3522)).get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    private void click(int id) {
        // Opens the drawer without animation so its items are on screen at once before the click.
        NavigationDrawerFragment.drawerLayout.openDrawer(GravityCompat.START, false);
        NavigationDrawerFragment.drawerView.findViewById(id).performClick();   // activity_home has an llLocation too
    }

    /**
     * Returns the oldest recorded start not yet read, or null when none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean checked(int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Each call clicks Remove Ads again and returns the dialog it shows, so a test gets a fresh
     * dialog every time.
     */
    private MaterialDialog getProDialog() {
        click(R.id.llRemoveAds);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void toolbarIconOpensTheDrawerWhoseItemsLeadWhereTheCodeSays() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The navigation icon has no id, so it is found as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();   // the navigation icon
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        NavigationDrawerFragment.drawerLayout.computeScroll();   // no frames are drawn here: move the slide
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerVisible(GravityCompat.START));
        // The drawer shows the app version text.
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Home moves the pager from page 2 back to page 1, the home page.
        pager.setCurrentItem(2);
        click(R.id.llHome);
        assertEquals(1, pager.getCurrentItem());
        click(R.id.llWeatherRadar);
        Intent radar = next();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // The radar is given the shown place as "lat,lng".
        assertEquals("48.8566,2.3522", radar.getStringExtra("ADDRESS_ID"));
        click(R.id.llLocation);
        assertEquals(MyLocationActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void unitTogglesStoreAndRefresh() {
        TextView temperature = (TextView) MainActivityTest.page(activity, 1).getView().findViewById(R.id.tvTemperature);
        String celsius = temperature.getText().toString();
        // The ongoing notification is switched on first so the unit change has a notification to
        // restart; the loop that follows drains the service start this causes.
        click(R.id.tg_notifi_ongoing);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        while (shadowOf(app).getNextStartedService() != null) ;
        // Fahrenheit is stored as the string "true".
        click(R.id.tgTemperature);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        // the ongoing notification is restarted with the new unit
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The temperature text captured in Celsius must change, which proves the open page
        // redraws.
        assertFalse(celsius.equals(temperature.getText().toString()));   // the open page follows
        click(R.id.tgDistance);   // km after Done: to mph
        assertEquals("false", PreferenceHelper.getStringKey("KEY_KM_DISTANCE", app));
        click(R.id.tg_time_format_menu);
        // The 12-hour clock is stored as the string "true".
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // a change made elsewhere reaches the drawer through the refresher
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        // The refresher pushes the stored Celsius value back into the drawer's toggle.
        WeatherAds.TemperatureRefresher.refresh();
        assertFalse(checked(R.id.tgTemperature));
    }

    @Test
    public void unlockBroadcastShowsTheStoredSwitches() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        // The unlock broadcast makes the drawer re-read the stored lock and daily switches; idling
        // the main looper delivers it.
        app.sendBroadcast(new Intent("com.talletra.weather.free.app.unlock"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(R.id.tg_lock_screen));
        assertTrue(checked(R.id.tg_alarm));
    }

    @Test
    public void autoBackgroundHomeButtonAndDrawerToggleStayInStep() {
        // The auto background is on by default, which is also the default given to getBooleanSPR
        // below.
        assertTrue(checked(R.id.tg_backround_by_weather));
        // The home button and the drawer toggle write the same key, key_auto_change_bg, and each
        // updates the other's checked state.
        activity.findViewById(R.id.auto_change_bg).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("key_auto_change_bg", app, true));
        assertFalse(checked(R.id.tg_backround_by_weather));
        click(R.id.tg_backround_by_weather);
        assertTrue(PreferenceHelper.getBooleanSPR("key_auto_change_bg", app, true));
        activity.findViewById(R.id.auto_change_bg).performClick();
        assertFalse(checked(R.id.tg_backround_by_weather));
    }

    @Test
    public void shareRateMoreAppsAndGetPro() {
        click(R.id.llShare);
        // Share sends a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(R.id.llRate);
        // Rate opens the store page for this app's own package; More apps opens a store search.
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
        click(R.id.llMoreApp);
        assertTrue(next().getDataString().startsWith("market://search"));

        // The neutral button only closes the prompt; the disable flag stays false.
        getProDialog().getActionButton(DialogAction.NEUTRAL).performClick();   // later
        assertFalse(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));
        // The positive button opens the pro listing and turns the prompt off for good.
        getProDialog().getActionButton(DialogAction.POSITIVE).performClick();  // OK
        assertTrue(next().getDataString().endsWith(".weather.pro.app"));
        assertTrue(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));

        // at start: the third launch prompts (the count then jumps to 5); no thanks stops it
        SharedPreference.setBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false);
        // Count 2 before this launch makes it the third launch.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 2);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The prompt is posted after start, so 600 ms of idling is needed before it exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(5, SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button also sets the disable flag.
        assertTrue(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));
    }

    @Test
    public void feedbackAndReportOpenAMail() {
        click(R.id.llfeedback);
        Intent mail = next();
        // Feedback opens an ACTION_SENDTO mail to WeatherAds.FEEDBACK_EMAIL with a fixed subject
        // and the feedback hint as its body.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + WeatherAds.FEEDBACK_EMAIL, mail.getDataString());
        assertEquals("Weather feedback bggraph1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.feedback_hint_str), mail.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.llReportProblem);
        mail = next();
        // Report a problem uses the same mail path with its own subject.
        assertEquals("Report a problem bggraph1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
