/*
 * Exercises the home weather page of MainActivity against the test server: each test starts the
 * activity on a Paris place, takes the page at pager index 1, and compares what it shows with the
 * weather entity cached in ApplicationModules under the same coordinates. The cached entity is
 * both the expected value and a lever: tests age its update time or empty its hourly list, then
 * save it back to steer what the fragment does next. setUp writes the pressure preference and
 * starts the server before the activity exists, so the first paint already sees them. tearDown
 * finishes the controller, so every test gets a fresh activity.
 */
package com.talletra.weather.free.app.fragments;

import static com.talletra.weather.free.app.MainActivityTest.finish;
import static com.talletra.weather.free.app.MainActivityTest.idle;
import static com.talletra.weather.free.app.MainActivityTest.page;
import static com.talletra.weather.free.app.TestSupport.place;
import static com.talletra.weather.free.app.MainActivityTest.startHome;
import static com.talletra.weather.free.app.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.adapters.DetailedWeatherAdapter;
import com.talletra.weather.free.app.adapters.HourlyWeatherAdapter2;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.weather.DataDay;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.WeatherAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Refresh, the hourly list, the daily list, and the home page's unit rules. */
@RunWith(RobolectricTestRunner.class)
public class WeatherHomeFragmentTest {
    /**
     * The place passed to startHome uses these coordinates, and cached() reads the store under the
     * same pair, so changing one without the other reads a different entry.
     */
    private static final double LAT = 48.8566, LNG = 2.3522;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Pressure unit 0 is saved before the activity starts, so the first paint already uses it;
        // with this value the pressure test expects the mmHg text.
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, app);
        controller = startHome(place("Paris, France", LAT, LNG));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        finish(controller);
    }

    /**
     * Reads the store on every call, so a value read after a refresh reflects whatever the
     * fragment saved since.
     */
    private WeatherEntity cached() {
        return ApplicationModules.getInstants().getWeatherData(app, LAT, LNG);
    }

    @Test
    public void pullToRefreshFetchesOnlyOutsideTheWindowAndOfflineShowsDefault() throws Exception {
        final WeatherHomeFragment fragment = page(activity, 1);
        // Update time of the entity saved by the first load; every later check in this test
        // compares against it.
        final long first = cached().getUpdatedTime();
        fragment.onRefresh();
        idle(100);
        assertEquals(first, cached().getUpdatedTime()); // younger than 15 min: no request
        WeatherEntity aged = cached();
        // Moves the stored time back 16 minutes, one past the window; for a stored time T it
        // becomes T − 960000 ms, so the next refresh must go to the server.
        aged.setUpdatedTime(first - 16 * 60 * 1000); // now older than the 15-minute window
        ApplicationModules.getInstants().saveWeatherData(app, LAT, LNG, aged);
        fragment.onRefresh();
        // Only a new fetch can store a later time, so the test polls for that for up to 10000 ms.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cached().getUpdatedTime() > first;
            }
        }, 10000));
        // Removes the active network, so the third refresh, again on aged data, takes the offline
        // branch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The aged entity is saved again because the second refresh replaced it with fresh data;
        // without this the third refresh would see data inside the window.
        ApplicationModules.getInstants().saveWeatherData(app, LAT, LNG, aged);
        fragment.onRefresh();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        ImageView home = (ImageView) activity.findViewById(R.id.ivHome);
        // Offline, the home image must be the bg1 drawable, the default named in the test.
        assertEquals(R.drawable.bg1, shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void moreHoursAndAnHourTapOpenTheHourlyList() {
        // The page view is taken once and reused after the back press, so the test relies on the
        // page keeping its view.
        View page = page(activity, 1).getView();
        page.findViewById(R.id.llMoreHour).performClick();
        idle(100);
        // The hourly list fragment is reached through the activity's field.
        ListView list = (ListView) activity.hourlyListFragment.getView().findViewById(R.id.lvHour);
        HourlyWeatherAdapter2 adapter = (HourlyWeatherAdapter2) list.getAdapter();
        // One adapter row per hour of the cached forecast.
        assertEquals(cached().getHourly().getData().size(), adapter.getCount());
        assertTrue(text(adapter.getView(0, null, list), R.id.tvTimeHour).length() > 0);
        // The bottom banner of the hourly list stays hidden.
        assertEquals(View.GONE, activity.hourlyListFragment.getView().findViewById(R.id.ll_banner_bottom).getVisibility());
        activity.onBackPressed();
        idle(100);
        // Keeps the fragment from the first open, so the test can show that tapping an hour
        // creates a new one.
        HourlyListFragment previous = activity.hourlyListFragment;
        RecyclerView hours = (RecyclerView) page.findViewById(R.id.rvHour);
        // Taps the row at adapter position 3 of the page's hour strip; that row must already be
        // laid out, or findViewHolderForAdapterPosition returns null.
        hours.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(100);
        // The tap must open a new, visible instance of the hourly list fragment.
        assertTrue(activity.hourlyListFragment != previous && activity.hourlyListFragment.isVisible());
    }

    @Test
    public void moreDaysOpensTheDailyListEvenWithoutHours() {
        WeatherEntity entity = cached();
        // Empties the hourly data and saves it, so the daily list is opened from a page that has
        // no hours.
        entity.getHourly().getData().clear();
        ApplicationModules.getInstants().saveWeatherData(app, LAT, LNG, entity);
        // Leaving page 1 and coming back makes it repaint with the emptied entity.
        activity.getViewPager().setCurrentItem(2, false);
        activity.getViewPager().setCurrentItem(1, false); // the page repaints from the store
        page(activity, 1).getView().findViewById(R.id.llMoreDay).performClick();
        idle(100);
        ListView list = (ListView) activity.dailyListFragment.getView().findViewById(R.id.lvHour);
        DetailedWeatherAdapter adapter = (DetailedWeatherAdapter) list.getAdapter();
        // Eight rows, one per daily entry, even though the hourly list is empty.
        assertEquals(8, adapter.getCount());
        assertTrue(text(adapter.getView(0, null, list), R.id.tvDateHourly).length() > 0);
    }

    @Test
    public void pressureInMmHgAndUnitChangesRepaintTheTopRow() {
        View page = page(activity, 1).getView();
        // The first daily entry supplies the top row's pressure, minimum and maximum.
        DataDay today = cached().getDaily().getData().get(0);
        // The expected text converts the stored pressure with the app's own hpaToMmHg and
        // formatPressure, then adds " mmHg".
        assertEquals(WeatherUtils.formatPressure(WeatherUtils.hpaToMmHg(today.getPressure())) + " mmHg",
                text(page, R.id.tvPressure));
        assertEquals("°C", text(page, R.id.current_temp_unit_symbol));
        // The Fahrenheit flag is stored as the string "true"; TemperatureRefresher.refresh() then
        // repaints the open page without restarting the activity.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        WeatherAds.TemperatureRefresher.refresh();
        assertEquals("°F", text(page, R.id.current_temp_unit_symbol));
        // The expectations round the stored minimum and maximum directly; for example, 12.6 gives
        // "13°".
        assertEquals(Math.round(today.getTemperatureMin()) + "°", text(page, R.id.min_temp_top));
        assertEquals(Math.round(today.getTemperatureMax()) + "°", text(page, R.id.max_temp_top));
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        // The 12-hour flag is saved as a string the same way, and TimeFormat.refresh() repaints
        // the times.
        WeatherAds.TimeFormat.refresh();
        // Sunrise must read like "06:05 AM" with an uppercase suffix, while the sunset pattern on
        // the next line accepts either case.
        assertTrue(text(page, R.id.tv_sunrise_top).matches("\\d\\d:\\d\\d (AM|PM)"));
        assertTrue(text(page, R.id.tvSunset).matches("\\d\\d:\\d\\d [AaPp][Mm]"));
    }
}
