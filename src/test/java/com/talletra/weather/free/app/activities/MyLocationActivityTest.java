/*
 * Robolectric tests of MyLocationActivity as opened from the home title with request code 110.
 * Robolectric starts no activity by itself, so each test takes the recorded intent, builds the
 * next activity from it and hands the result back to the caller with receiveResult. startHome,
 * titleIs, openFromTitle and row are shared with SearchLocationActivityTest. setUp turns current
 * location off, so the home pages and the list hold saved places only.
 */
package com.talletra.weather.free.app.activities;

import static com.talletra.weather.free.app.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.fragments.NavigationDrawerFragment;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** My locations, from the home title: list, pick, delete, current-location switch, back guard. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {
    /**
     * The application context, set in setUp, through which Preference and PreferenceHelper read
     * and write.
     */
    private Application app;

    /** The progress dialog is a static: a later test must not find this one. */
    @After
    public void tearDown() {
        WeatherUtils.hideProgressDialog();
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
    }


    /**
     * Unlike MainActivityTest.startHome it does not wait for weather, only for the pages, which is
     * all these tests read.
     */
    static MainActivity startHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the pages are built after 1 s
        return main;
    }

    /**
     * Lets the clock run until the home title shows the name; Robolectric draws no frames, so each
     * step calls the pager's computeScroll as a frame's draw would (a selected page scrolls into view).
     */
    public static boolean titleIs(final MainActivity main, final String name) throws Exception {
        // Gives up after 5 s of real time; each check moves the looper 50 ms on top of idleUntil's
        // own 10 ms.
        return TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                main.getViewPager().computeScroll();
                return name.equals(((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
            }
        }, 5000);
    }

    /** The home title opens my locations; returns the started screen. */
    static MyLocationActivity openFromTitle(MainActivity main) {
        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The title click must use request code 110; the result is later delivered for the same
        // intent.
        assertEquals(110, started.requestCode);
        return Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
    }

    static RecyclerView.ViewHolder row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_my_location);
        // Measuring and laying the list out at 480 by 800 px makes it bind holders for the rows in
        // that area; findViewHolderForAdapterPosition gives null for a row with no bound holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void tapReturnsThePlaceAndHomeShowsIt() throws Exception {
        Preference.addAddress(app, place("Hanoi, Vietnam", 21.0285, 105.8542));
        Preference.addAddress(app, place("Paris, France", 48.8566, 2.3522));
        MainActivity main = startHome();
        MyLocationActivity screen = openFromTitle(main);
        // Rows follow the saved order: Hanoi is row 0, Paris row 1.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv_my_location)).getAdapter().getItemCount());

        // A tap must finish the screen and return the place's name under KEY_FORMATTED_ADDRESS;
        // home then shows that page and unlocks the drawer it locked while my locations was open.
        row(screen, 1).itemView.performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Paris, France", shadowOf(screen).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(titleIs(main, "Paris, France"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void deleteAsksThenRemovesAndHomePagesFollow() throws Exception {
        Preference.addAddress(app, place("Hanoi, Vietnam", 21.0285, 105.8542));
        Preference.addAddress(app, place("Paris, France", 48.8566, 2.3522));
        MainActivity main = startHome();
        MyLocationActivity screen = openFromTitle(main);

        // Delete asks first: the store still holds two places until the positive button, then
        // idling runs posted work and only Paris, row 1, is left.
        row(screen, 0).itemView.findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, Preference.getAddressList(app).size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Preference.getAddressList(app).size());
        assertEquals("Paris, France", Preference.getAddressList(app).get(0).getFormatted_address());

        // Back after a delete returns RESULT_OK, and home's pages follow the shorter list, so the
        // title shows the place that is left.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(titleIs(main, "Paris, France"));
    }

    @Test
    public void backNeedsAPlaceOrTheCurrentLocationSwitch() {
        // Built with no intent and with no places saved. Back is refused with the txt_detele_back
        // toast until the switch stores KEY_CURRENT_LOCATION true; then back finishes with
        // RESULT_OK and the KEY_ADDRESS_LIST_BE_CHANGED extra.
        MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.tg_current_location).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }
}
