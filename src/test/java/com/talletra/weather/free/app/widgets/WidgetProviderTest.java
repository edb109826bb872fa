/*
 * Robolectric tests of WidgetProvider's widgets. Each test begins with WidgetHost.reset(). It then
 * drives the widgets through that class's statically imported helpers, which save places, cache
 * weather, create widgets and click views, and checks the views, the activities started and
 * WidgetStateStore. The tests cover a refresh that fills the widget, the layout shown before any
 * place is saved, fetching stale weather again, and disabling this provider while another
 * provider's widget remains.
 */
package com.talletra.weather.free.app.widgets;

import static com.talletra.weather.free.app.widgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.SettingActivity;
import com.talletra.weather.free.app.service.WidgetService;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Before
    public void setUp() {
        WidgetHost.reset();
    }

    @Test
    public void refreshFillsWidgetsWithTheWeatherAndItsBackground() throws Exception {
        int[] ids = fillFromServer(WidgetProvider.class, R.layout.view_widget, R.xml.widget_info, WidgetService.class);
        String icon = cached(LAT, LNG).getCurrently().getIcon();
        // The expected image comes from the cached weather's current icon, so the check holds
        // whatever icon the served forecast carries.
        assertEquals(WeatherUtils.getBackgroundResource(icon), image(ids[0], R.id.iv_default_background_widget));
    }

    @Test
    public void withoutPlaceTheEmptyLayoutOpensSettingsAndBodyTapOpensThePlace() throws Exception {
        int id = host().createWidget(WidgetProvider.class, R.layout.view_widget);
        assertFalse(text(id, R.id.tv_time_widget_empty).isEmpty());
        click(id, R.id.ll_widget_empty);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // -1 is only the fallback for a missing extra, so an intent without the widget id fails
        // here.
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        place("Oslo, Norway", 59.91, 10.75);
        cache(59.91, 10.75, 0);
        WeatherUtils.refreshWidgets(app());
        // Runs the work the refresh left queued on the main looper, so the widget has its filled
        // layout before ll_widget is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click(id, R.id.ll_widget);
        started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Oslo, Norway", started.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void weatherWithNoEntryForThisHourIsFetchedAgain() throws Exception {
        assertNotNull(refreshOfStaleWeather(WidgetProvider.class, R.layout.view_widget));
    }

    @Test
    public void lastWidgetOfOneProviderGoneKeepsTheOthersStateAndService() throws Exception {
        place("Oslo, Norway", 59.91, 10.75);
        int other = host().createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), WidgetService.class);
        // WidgetService is reported as running, so the null check below shows the disable left a
        // running service alone, rather than passing because no service existed.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        new WidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        // The other widget's address id is the place's latitude and longitude joined by a comma.
        assertEquals("59.91,10.75", WidgetStateStore.getWidgetAddressId(app(), other));
        assertNull(shadowOf(app()).getNextStoppedService());
    }
}
