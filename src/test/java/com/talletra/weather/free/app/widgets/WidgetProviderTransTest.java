/*
 * Robolectric tests of WidgetProviderTrans, reset through WidgetHost before each one: a refresh
 * fills the widget from the server, the arrow buttons step through the saved places, and stale
 * weather is fetched again.
 */
package com.talletra.weather.free.app.widgets;

import static com.talletra.weather.free.app.widgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.service.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTransTest {

    @Before
    public void setUp() {
        WidgetHost.reset();
    }

    @Test
    public void refreshFillsWidgetsWithTheWeather() throws Exception {
        fillFromServer(WidgetProviderTrans.class, R.layout.view_widget_trans, R.xml.widget_info_trans, WidgetService.class);
    }

    @Test
    public void nextAndPreviousStepThroughTheSavedPlaces() throws Exception {
        place("Oslo, Norway", 59.91, 10.75);
        place("Rome, Italy", 41.9, 12.5);
        place("Cairo, Egypt", 30.04, 31.24);
        cache(59.91, 10.75, 0);
        cache(41.9, 12.5, 0);
        cache(30.04, 31.24, 0);
        // All three places have cached weather, and the new widget opens on Rome, the second place
        // saved.
        int id = host().createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        assertEquals("Rome, Italy", text(id, R.id.tv_address_widget));
        click(id, R.id.iv_next_widget);
        assertEquals("Cairo, Egypt", text(id, R.id.tv_address_widget));
        click(id, R.id.iv_next_widget);
        // Next from Cairo wraps to Oslo, and previous from Oslo wraps back to Cairo, so stepping
        // cycles in both directions.
        assertEquals("Oslo, Norway", text(id, R.id.tv_address_widget));
        click(id, R.id.iv_previous_widget);
        assertEquals("Cairo, Egypt", text(id, R.id.tv_address_widget));
    }

    @Test
    public void weatherWithNoEntryForThisHourIsFetchedAgain() throws Exception {
        assertNotNull(refreshOfStaleWeather(WidgetProviderTrans.class, R.layout.view_widget_trans));
    }
}
