/*
 * Exercises the radar controls that do not change the place: the layer drop-down, the reload
 * button, the temperature legend with its fold button, and reactions to unit changes. Each test
 * starts from RadarActivityTest.openFromHome, so the screen shows Hanoi on the Temperature layer
 * in Celsius. Unit changes are made by writing a preference and then calling the matching
 * WeatherAds refresher, which is what makes the open radar re-read the units in these tests.
 */
package com.talletra.weather.free.app.activities.radar;

import static com.talletra.weather.free.app.activities.radar.RadarActivityTest.text;
import static com.talletra.weather.free.app.activities.radar.RadarActivityTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.WeatherAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radar: the layer menu, reload, the temperature legend and unit changes. */
@RunWith(RobolectricTestRunner.class)
public class RadarLayersTest {
    private Application app;
    private RadarActivity radar;

    /** The progress dialog is a static: a later test must not find this one. */
    @After
    public void tearDown() {
        WeatherUtils.hideProgressDialog();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The home activity filled into the array is not needed here, so the array is dropped.
        radar = RadarActivityTest.openFromHome(new MainActivity[1]);
    }

    private View menu() {
        return radar.findViewById(R.id.fr_drop_menu_radar);
    }

    /**
     * Measures and lays out the list first because view holders exist only for laid-out rows; an
     * unbound position yields null and a NullPointerException.
     */
    private View row(int list, int position) {
        RecyclerView rows = (RecyclerView) radar.findViewById(list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Like RadarActivityTest.text but searches inside a row view, since the legend rows share ids.
     */
    private static String text2(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void menuSavesTheLayerAndReloads() {
        radar.findViewById(R.id.btn_drop_menu_radar).performClick();
        assertEquals(View.VISIBLE, menu().getVisibility());
        // Row 1 of the drop-down is the Wind layer; choosing it saves WIND, updates the label,
        // reloads the page with layer=WIND and closes the menu.
        row(R.id.rv_drop_menu, 1).findViewById(R.id.view_type_radar_item).performClick();
        assertEquals("WIND", PreferenceHelper.getRadarType(app));
        assertEquals("Wind", text(radar, R.id.tv_type_radar));
        assertTrue(url(radar).contains("radar?layer=WIND&"));
        assertEquals(View.GONE, menu().getVisibility());

        // reload with the menu open closes it; one tap opens it again
        radar.findViewById(R.id.btn_drop_menu_radar).performClick();
        radar.findViewById(R.id.btn_radar_reload).performClick();
        assertEquals(View.GONE, menu().getVisibility());
        radar.findViewById(R.id.btn_drop_menu_radar).performClick();
        assertEquals(View.VISIBLE, menu().getVisibility());
    }

    @Test
    public void legendShowsItsBandsInTheUnitAndFolds() {
        // In Celsius the first legend band runs from 45 to 48.
        assertEquals("° C", text(radar, R.id.tv_type_temperate_radar));
        View first = row(R.id.rv_temperature_radar, 0);
        assertEquals("45", text2(first, R.id.tv_temperature_chart_left));
        assertEquals("48", text2(first, R.id.tv_temperature_chart_right));

        // Folding sets the legend to INVISIBLE rather than GONE, so it keeps its place in the
        // layout; a second tap shows it again.
        radar.findViewById(R.id.btn_menu_chart_radar).performClick();
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.view_temperature_radar).getVisibility());
        radar.findViewById(R.id.btn_menu_chart_radar).performClick();
        assertEquals(View.VISIBLE, radar.findViewById(R.id.view_temperature_radar).getVisibility());

        // The layer is set back to TEMPERATURE because a temperature-unit refresh reloads only
        // that layer, as the last test shows.
        PreferenceHelper.setRadarType(app, "TEMPERATURE");
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        WeatherAds.TemperatureRefresher.refresh();
        assertTrue(url(radar).contains("&temp=F&"));
        assertEquals("° F", text(radar, R.id.tv_type_temperate_radar));
        // The band edges are converted, not only the unit label: 45 °C × 9/5 + 32 = 113 °F.
        assertEquals("113", text2(row(R.id.rv_temperature_radar, 0), R.id.tv_temperature_chart_left));
    }

    @Test
    public void unitChangesReloadOnlyTheLayersThatUseThem() {
        PreferenceHelper.setRadarType(app, "TEMPERATURE");
        // On the temperature layer a distance-unit refresh must leave the loaded URL exactly as
        // before.
        String before = url(radar);
        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", app);
        WeatherAds.DistanceRefresher.refresh();
        assertEquals(before, url(radar));

        PreferenceHelper.setRadarType(app, "WIND");
        WeatherAds.DistanceRefresher.refresh();
        // On the wind layer the same refresh reloads the page with the kilometre wind unit, Kmh.
        assertTrue(url(radar), url(radar).contains("layer=WIND&") && url(radar).contains("&wind=Kmh&"));
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        WeatherAds.TemperatureRefresher.refresh();
        // On the wind layer a temperature-unit refresh does not reload, so the URL keeps its
        // earlier temp value.
        assertFalse(url(radar).contains("&temp=F&"));
    }
}
