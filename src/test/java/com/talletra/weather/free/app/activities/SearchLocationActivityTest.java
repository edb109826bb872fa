/*
 * One end-to-end test of adding a place: home with Hanoi saved, my locations from the title, "add
 * location" with request code 115, then SearchLocationActivity, where typing "au" lists matches
 * and a tap saves one. Each screen's result is handed back by hand with receiveResult, first to my
 * locations and then to home, where the new place gains a page. rowOf finds a place's row in the
 * search list by its formatted name.
 */
package com.talletra.weather.free.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.TestSupport;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** Add a place: my locations' "add location", search by name, pick, saved, home gains the page. */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationActivityTest {

    /**
     * A linear scan by formatted name, assuming every item is an Address; it returns -1 when the
     * name is absent, which the test turns into a failed assertion through >= 0.
     */
    static int rowOf(ListAdapter rows, String name) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (name.equals(((Address) rows.getItem(i)).getFormatted_address())) {
                return i;
            }
        }
        return -1;
    }

    /** The progress dialog is a static: a later test must not find this one. */
    @After
    public void tearDown() {
        WeatherUtils.hideProgressDialog();
    }

    @Test
    public void searchFindsFamousAndServerPlacesAndAPickIsSaved() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Preference.addAddress(app, TestSupport.place("Hanoi, Vietnam", 21.0285, 105.8542));
        MainActivity main = MyLocationActivityTest.startHome();
        MyLocationActivity screen = MyLocationActivityTest.openFromTitle(main);

        screen.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(115, started.requestCode);
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, started.intent).setup().get();
        ((EditText) search.findViewById(R.id.et_search_location)).setText("au");
        final ListView list = (ListView) search.findViewById(R.id.lv_search_location);
        // São Paulo comes from the famous cities asset, Auckland only from the server's search
        assertTrue(rowOf(list.getAdapter(), "São Paulo, Brazil") >= 0);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(list.getAdapter(), "Auckland, New Zealand") >= 0;
            }
        }, 5000));

        // The row is looked up again after the wait, since the list is read afresh from the
        // adapter.
        int pick = rowOf(list.getAdapter(), "Auckland, New Zealand");
        // getView builds a row for that position outside the list's layout; clicking its
        // ll_item_search must save the place and finish the search.
        list.getAdapter().getView(pick, null, list).findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        // The pick is saved after Hanoi, at index 1, before any result reaches my locations.
        assertEquals("Auckland, New Zealand", Preference.getAddressList(app).get(1).getFormatted_address());

        // My locations receives the search's own result code and intent, and its list must then
        // hold two rows.
        shadowOf(screen).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv_my_location)).getAdapter().getItemCount());
        screen.onBackPressed();
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Position 2 is the second saved place, since 0 is the end copy; titleIs drives
        // computeScroll so the smooth scroll completes.
        main.getViewPager().setCurrentItem(2);
        assertTrue(MyLocationActivityTest.titleIs(main, "Auckland, New Zealand"));
    }
}
