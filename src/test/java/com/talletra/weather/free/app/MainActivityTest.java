/*
 * Robolectric tests of MainActivity's start-up and home pager, plus static helpers the other test
 * classes import: startHome saves places and waits for the first page's weather, finish closes an
 * activity, page, text and title read views, and idle moves the main looper's clock. The pager
 * loops: its adapter holds a copy of the last page at position 0 and of the first page at the end,
 * and CirclePageIndicator jumps off a copy when scrolling settles. Native graphics mode lets
 * dots() read the indicator from real pixels. tearDown restores the default time zone, which one
 * test moves.
 */
package com.talletra.weather.free.app;

import static com.talletra.weather.free.app.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talletra.weather.free.app.adapters.WeatherPagerAdapter;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.fragments.WeatherHomeFragment;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.CirclePageIndicator;
import com.talletra.weather.free.app.weather.WeatherAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Start and home page, paging between places, ads that never fill. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Captured when the test instance is built, before any test changes it; TimeZone.setDefault is
     * JVM-wide, so without the restore in tearDown a later test would run in the changed zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;


    /** Starts the launcher with these saved places and waits until page 1 shows its weather. */
    public static ActivityController<MainActivity> startHome(Address... places) throws Exception {
        // A null intent is passed on to Robolectric.buildActivity.
        return startHome(null, places);
    }

    /** The same, MainActivity started with this intent. */
    public static ActivityController<MainActivity> startHome(Intent intent, Address... places) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With current location off the pager holds saved places only, so page 1 is the first
        // address given and its name is the title.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app); // pages of saved places only
        // Places are saved in argument order, which is the order of their pages: the first is
        // position 1, the second position 2.
        for (Address address : places) {
            Preference.addAddress(app, address);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // 1600 ms covers both delays, 1 s for the pages and 1.5 s for the ads, with 100 ms to
        // spare; only then does the adapter hold page 1.
        idle(1600); // the pages are built 1 s after start, the ads 1.5 s after
        final View page = page(controller.get(), 1).getView();
        // idleUntil lets real time pass along with looper time, so work that does not run on the
        // main looper can finish; the start fails if no temperature shows within 15 s.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(page, R.id.tvTemperature).length() > 0;
            }
        }, 15000));
        return controller;
    }

    /** Closes the activity, and first WeatherUtils' static loading dialog. */
    public static void finish(ActivityController<MainActivity> controller) {
        if (controller != null) {
            // The progress dialog is held statically, so it is hidden before the lifecycle runs
            // down in Android's order of pause, stop, destroy. The null check covers a test that
            // failed before assigning controller.
            WeatherUtils.hideProgressDialog();
            controller.pause().stop().destroy();
        }
    }

    /**
     * getItem returns the fragment the adapter holds for that position; positions count the end
     * copies, so 1 is the first place.
     */
    public static WeatherHomeFragment page(MainActivity activity, int position) {
        return (WeatherHomeFragment) ((WeatherPagerAdapter) activity.getViewPager().getAdapter()).getItem(position);
    }

    public static void idle(long ms) {
        // Moves the paused main looper's clock on by ms and runs every task due in that window; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String title(MainActivity activity) {
        return text(activity.findViewById(R.id.toolbar), R.id.tvTitle);
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        finish(controller);
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void newUserGoesFromTheLauncherThroughUnitSettingsToTheFirstPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up from the manifest rather than named, so the test
        // follows whichever screen the launcher opens first: for a new user, a screen whose Done
        // button finishes it and starts MainActivity.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        Activity setting = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class))
                .setup().get();
        setting.findViewById(R.id.btn_done_setting).performClick();
        assertTrue(setting.isFinishing());
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // With the device in New York, a page that used the device's zone would show a different
        // hour than Paris.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // the device is elsewhere
        controller = startHome(next, place("Paris, France", 48.8566, 2.3522));
        MainActivity activity = controller.get();
        View page = page(activity, 1).getView();
        assertEquals("Paris, France", title(activity));
        // a saved place shows its own time, not the device's
        SimpleDateFormat paris = new SimpleDateFormat("HH:mm");
        paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // The expected hour is derived from the same weather data the page reads: currently.time
        // is in seconds, so it is multiplied by 1000 for Date and formatted in Europe/Paris, e.g.
        // t seconds becomes t × 1000 ms.
        long now = ApplicationModules.getInstants().getWeatherData(app, 48.8566, 2.3522).getCurrently().getTime();
        assertEquals(paris.format(new Date(now * 1000L)), text(page, R.id.tvHour));
        for (int id : new int[]{R.id.tvSummary, R.id.tvWillHome, R.id.tvSunrise, R.id.tvWindSpeed, R.id.tvHumidity,
                R.id.tvPressure, R.id.tvPrecipitation, R.id.tvPreciProbability, R.id.tvUvIndex, R.id.tvDewPoint,
                R.id.tvCloudCover, R.id.max_temp_top}) {
            assertTrue(text(page, id).length() > 0);
        }
        // The page must show 25 hourly rows and 8 daily rows.
        assertEquals(25, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        // online with current location off: no "no network" dialog
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        }
    }

    @Test
    public void pagesLoopAndTitleFollows() throws Exception {
        controller = startHome(place("Paris, France", 48.8566, 2.3522), place("Tokyo, Japan", 35.6762, 139.6503));
        MainActivity activity = controller.get();
        ViewPager pager = activity.getViewPager();
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.indicatorHome);
        // With two places: 0 is a copy of the ad page, 1 Paris, 2 Tokyo, 3 the ad page, 4 a copy
        // of Paris. The indicator counts only the three real pages.
        assertEquals(5, pager.getAdapter().getCount()); // two places and the ad page, plus one copy at each end
        // one dot per page of places, the first place on the first
        assertEquals("filled dot 0 of 3", dots(indicator));
        // smoothScroll false moves at once, so the title and dots can be read straight after.
        pager.setCurrentItem(2, false);
        assertEquals("Tokyo, Japan", title(activity));
        assertEquals("filled dot 1 of 3", dots(indicator));
        pager.setCurrentItem(3, false);
        assertEquals(activity.getString(R.string.txt_advertisement), title(activity));
        // resting on the copy of the first place at the end jumps back to the real first page
        pager.setCurrentItem(4, false);
        assertEquals("filled dot 0 of 3", dots(indicator));
        indicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Paris, France", title(activity));
        assertEquals("filled dot 0 of 3", dots(indicator));
        pager.setCurrentItem(0, false);
        // The copy at position 0 jumps the other way, to 3, the last real page.
        indicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(3, pager.getCurrentItem());
    }

    /** The drawn dots (5 dp radius) read along the middle row: a ring crosses it twice, a filled dot once, wide. */
    private static String dots(CirclePageIndicator indicator) {
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        float radius = 5 * indicator.getResources().getDisplayMetrics().density;
        int y = indicator.getHeight() / 2;
        int count = 0;
        int filled = -1;
        int edges = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int start = x;
            // The inner loop moves x past the run; the outer x++ then skips one pixel, which is
            // the transparent one that ended the run.
            while (x < bitmap.getWidth() && bitmap.getPixel(x, y) != 0) {
                x++;
            }
            if (x - start > radius) {
                filled = count++;
            } else if (x > start && ++edges % 2 == 0) {
                count++;
            }
        }
        return "filled dot " + filled + " of " + count;
    }

    @Test
    public void adsNeverFillAndTheirContainersHide() throws Exception {
        controller = startHome(place("Paris, France", 48.8566, 2.3522));
        MainActivity activity = controller.get();
        // A further 100 ms of looper time runs posted work before the containers are read.
        idle(100);
        assertEquals(View.GONE, WeatherAds.topBannerAd.getVisibility());
        assertEquals(View.GONE, WeatherAds.secondBannerAd.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_gift_home).getVisibility());
        assertEquals(View.GONE, page(activity, 1).getView().findViewById(R.id.ll_AdView_Botton).getVisibility());
        activity.getViewPager().setCurrentItem(2, false); // the ad page
        idle(100);
        View adPage = page(activity, 2).getView();
        assertEquals(View.VISIBLE, adPage.findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, adPage.findViewById(R.id.ll_native_home_page).getVisibility());
        assertEquals(View.GONE, adPage.findViewById(R.id.ll_ads_two).getVisibility());
        // The exit dialog has its own ad row, which must also be hidden.
        activity.onBackPressed(); // nothing to pop: the exit dialog, its ad row hidden
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(View.GONE, exit.findViewById(R.id.ll_ads_container_exit).getVisibility());
    }
}
