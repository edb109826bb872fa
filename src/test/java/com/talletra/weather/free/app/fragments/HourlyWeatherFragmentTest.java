/*
 * Opens home for Paris, taps the second day in page 1's day list and checks the hourly fragment
 * that opens. day holds that same day's time and is the key of the hourly cache, so a test can
 * seed the cache under it before tapping. The first test lets the fragment fetch the day and then
 * checks the list, strip, chart and cache. The others seed a 23-hour day and an empty day to
 * control what the fragment shows, including the back path to the pages.
 */
package com.talletra.weather.free.app.fragments;

import static com.talletra.weather.free.app.MainActivityTest.finish;
import static com.talletra.weather.free.app.MainActivityTest.idle;
import static com.talletra.weather.free.app.MainActivityTest.page;
import static com.talletra.weather.free.app.TestSupport.place;
import static com.talletra.weather.free.app.MainActivityTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** A day tap opens that day's hours, fetched once and kept for that place and day. */
@RunWith(RobolectricTestRunner.class)
public class HourlyWeatherFragmentTest {
    private static final double LAT = 48.8566, LNG = 2.3522;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Epoch time of daily entry 1, the same position tapDay clicks; it keys the hourly cache.
     */
    private long day;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        controller = startHome(place("Paris, France", LAT, LNG));
        activity = controller.get();
        // Relies on startHome having cached the forecast for these coordinates.
        day = ApplicationModules.getInstants().getWeatherData(app, LAT, LNG).getDaily().getData().get(1).getTime();
    }

    @After
    public void tearDown() {
        finish(controller);
    }

    private ListView tapDay() {
        RecyclerView days = (RecyclerView) page(activity, 1).getView().findViewById(R.id.rvDay);
        // Position 1 must already be bound; this list is not laid out by hand.
        days.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The short idle lets the fragment transaction commit before its visibility is checked.
        idle(100);
        assertTrue(activity.hourlyWeatherFragment.isVisible());
        return (ListView) activity.hourlyWeatherFragment.getView().findViewById(R.id.lvHour);
    }

    @Test
    public void dayTapFetchesThatDayAndKeepsItForThePlace() throws Exception {
        final ListView list = tapDay();
        // The day's hours arrive asynchronously, so this polls for up to 15000 ms until the list
        // has an adapter.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        }, 15000));
        assertEquals(24 + 1, list.getAdapter().getCount()); // the strip-and-chart header, then a row per hour
        RecyclerView strip = (RecyclerView) activity.hourlyWeatherFragment.getView().findViewById(R.id.rvHour);
        assertEquals(24, strip.getAdapter().getItemCount());
        assertNotNull(((LineChart) activity.hourlyWeatherFragment.getView().findViewById(R.id.chart_hour)).getData());
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(app, LAT, LNG, day));
        // The fetched day is cached only under Paris and this day; other coordinates get nothing.
        assertNull(ApplicationModules.getInstants().getHourlyWeatherData(app, 35.6762, 139.6503, day));
    }

    @Test
    public void aTwentyThreeHourDayShowsItsHours() {
        WeatherEntity shortDay = ApplicationModules.getInstants().getWeatherData(app, LAT, LNG);
        // Removes entry 23 until 23 remain, trimming a copy of the main forecast to a 23-hour day.
        while (shortDay.getHourly().getData().size() > 23) {
            shortDay.getHourly().getData().remove(23);
        }
        // Cached under the tapped day, so the tap finds this entry instead of the server's 24-hour
        // day, as the count of 23 + 1 below shows.
        ApplicationModules.getInstants().saveHourlyWeatherData(app, LAT, LNG, String.valueOf(day), shortDay);
        assertEquals(23 + 1, tapDay().getAdapter().getCount());
    }

    @Test
    public void aDayWithoutHoursHidesTheListAndBackShowsThePagesAgain() {
        WeatherEntity noHours = ApplicationModules.getInstants().getWeatherData(app, LAT, LNG);
        noHours.getHourly().getData().clear();
        ApplicationModules.getInstants().saveHourlyWeatherData(app, LAT, LNG, String.valueOf(day), noHours);
        // With no hours the list is hidden rather than shown empty.
        assertEquals(View.GONE, tapDay().getVisibility());
        // Back closes the hourly fragment, and the pager must become visible again.
        activity.onBackPressed();
        idle(100);
        assertEquals(View.VISIBLE, activity.getViewPager().getVisibility());
    }
}
