/*
 * Checks that NewWidgetProviderTrans is declared with widget_info_new_trans and
 * view_widget_new_trans, and that WidgetService fills two of its widgets from the local server.
 */
package com.talletra.weather.free.app.widgets;

import static com.talletra.weather.free.app.widgets.WidgetHost.fillFromServer;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.service.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewWidgetProviderTransTest {

    @Before
    public void setUp() {
        // Widget state is static and would leak between tests.
        WidgetHost.reset();
    }

    @Test
    public void refreshFillsWidgetsWithTheWeather() throws Exception {
        fillFromServer(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans, R.xml.widget_info_new_trans, WidgetService.class);
    }
}
