/*
 * Robolectric tests of MainActivity's back and up navigation and of the home bar's controls, each
 * starting from a home screen with one saved place, Paris, built by MainActivityTest.startHome and
 * closed by its finish. Each test drives the activity with clicks and onBackPressed, then checks
 * the drawer lock mode, the fragment back stack, the dialogs ShadowDialog recorded, shared
 * preferences and the intents the shadows recorded. setUp starts the server before startHome,
 * because startHome waits up to 15 s for page 1 to show a temperature.
 */
package com.talletra.weather.free.app;

import static com.talletra.weather.free.app.MainActivityTest.finish;
import static com.talletra.weather.free.app.MainActivityTest.idle;
import static com.talletra.weather.free.app.MainActivityTest.page;
import static com.talletra.weather.free.app.TestSupport.place;
import static com.talletra.weather.free.app.MainActivityTest.startHome;
import static com.talletra.weather.free.app.MainActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.fragments.NavigationDrawerFragment;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Back, up and exit; the home bar's lock button, title and "get pro" prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBackTest {
    /**
     * Kept so tearDown can pause, stop and destroy the same controller, and so the locale test can
     * recreate it; activity is the instance from setUp, and recreate replaces what
     * controller.get() returns.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        controller = startHome(place("Paris, France", 48.8566, 2.3522));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        finish(controller);
    }

    /**
     * drawerLayout is a static of NavigationDrawerFragment, so this reads whichever drawer was
     * assigned last; START is the side the drawer opens from.
     */
    private int drawerLock() {
        return NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START);
    }

    /**
     * The state every up or back step must return to. 100 ms of looper time first lets pending
     * fragment transactions run; then the back stack is empty, the pager is visible again, the
     * title names the only saved place and the drawer is unlocked.
     */
    private void assertHome() {
        idle(100);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.getViewPager().getVisibility());
        assertEquals("Paris, France", title(activity));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock());
    }

    @Test
    public void upAndBackPopTheListsThenTheExitDialogKeepsItsChoice() {
        // Position 1 is the first real place, because position 0 of the looped pager holds a copy
        // of the last page. Opening the hourly list must lock the drawer closed while the list is
        // shown.
        page(activity, 1).getView().findViewById(R.id.llMoreHour).performClick();
        idle(100);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock());
        Toolbar toolbar = (Toolbar) activity.hourlyListFragment.getView().findViewById(R.id.toolbar_hourly);
        // The toolbar's up arrow has no id of its own, so the loop clicks every ImageButton child
        // of the hourly toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the up arrow
            }
        }
        assertHome();
        // The daily list is opened the same way but closed with the system back key, which must
        // restore the same home state.
        page(activity, 1).getView().findViewById(R.id.llMoreDay).performClick();
        idle(100);
        activity.onBackPressed();
        assertHome();

        // With the back stack empty, back shows the exit dialog instead of finishing. Checking
        // "never show again" and then cancelling the dialog must still keep that choice, and the
        // activity must stay open after the cancel.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        exit.cancel();
        assertFalse(activity.isFinishing());
        activity.onBackPressed(); // "never show again": finish at once
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockButtonTellsTheDrawerAndReturnFromMyLocationsUnlocksIt() {
        // Overlay permission is reported as granted before the lock button is clicked.
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.ll_lock_home).performClick();
        // One click must both store KEY_LOCK_SCREEN and check the drawer's tg_lock_screen toggle,
        // so the stored flag and the toggle agree.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", activity));
        assertTrue(((ToggleButton) activity.findViewById(R.id.tg_lock_screen)).isChecked());

        // While my locations is open for a result the drawer stays locked closed; any returned
        // result, even RESULT_CANCELED with no data, must unlock it.
        activity.findViewById(R.id.llTitleToolbar).performClick();
        Intent myLocations = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock());
        shadowOf(activity).receiveResult(myLocations, Activity.RESULT_CANCELED, null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock());
    }

    @Test
    public void localeChangeRestartsTheHomeScreenOnce() {
        // The broadcast is sent and the looper idled so its receiver runs; then the activity is
        // recreated as the system would do for the new locale. The recreated instance must start
        // MainActivity afresh with FLAG_ACTIVITY_CLEAR_TASK, finish itself and clear
        // restartRequested, so the restart happens once.
        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(10);
        controller.recreate(); // the system recreates the activity for the new locale
        Intent restart = null;
        // Drains every intent started on the application and keeps the last one naming a
        // component; intents that carry only an action are skipped.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                restart = next;
            }
        }
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(controller.get().isFinishing());
        assertFalse(MainActivity.restartRequested);
    }

    @Test
    public void getProPromptButtonsDoWhatTheySay() {
        // "Later" must leave GET_PRO_APP_VERSION_DISABLE false so the prompt can come back; the
        // positive button must set it true and start an intent whose data is the pro app's market
        // page.
        activity.showGetProDialog();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.lbl_later), dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(SharedPreference.getBoolean(activity, "GET_PRO_APP_VERSION_DISABLE", false));
        activity.showGetProDialog();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(SharedPreference.getBoolean(activity, "GET_PRO_APP_VERSION_DISABLE", false));
        assertEquals("market://details?id=com.talletra.weather.pro.app",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }
}
