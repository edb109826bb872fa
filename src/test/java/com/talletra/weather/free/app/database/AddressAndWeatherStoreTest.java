/*
 * Checks two stores without any screen: the saved-place list kept by Preference, and the weather
 * cache in ApplicationModules keyed by coordinates. The place test grows the list to three and
 * reads it both directly and through ApplicationModules.getAddressList, which puts a
 * current-location entry first when KEY_CURRENT_LOCATION is on. It then removes places by name and
 * by index. The cache test parses a small forecast JSON, saves it under one coordinate pair, and
 * reads it back through every lookup form and through the per-day hourly cache.
 */
package com.talletra.weather.free.app.database;

import static com.talletra.weather.free.app.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressAndWeatherStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();


    @Test
    public void addressStoreAddsReadsAndRemovesPlaces() {
        // Before anything is stored the list is null, not empty.
        assertNull(Preference.getAddressList(context));
        Preference.addAddress(context, place("Hanoi", 21.0285, 105.8542));
        Preference.addAddress(context, place("Tokyo", 35.6762, 139.6503));
        Preference.addAddress(context, place("Paris", 48.8566, 2.3522));
        assertEquals(3, Preference.getAddressList(context).size());
        // Entries keep insertion order, so index 1 is Tokyo; a delta of 0 demands the exact stored
        // latitude.
        assertEquals(35.6762, Preference.getAddressList(context).get(1).getGeometry().getLocation().getLat(), 0);

        // The current-location entry comes first when that setting is on, as it is from the start.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // With the setting off the combined list is just the three stored places.
        assertEquals(3, ApplicationModules.getAddressList(context).size());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        List<Address> withCurrent = ApplicationModules.getAddressList(context);
        // With it on there are four: the first is a placeholder with no geometry, labelled with
        // the current-location string.
        assertEquals(4, withCurrent.size());
        assertTrue(withCurrent.get(0).isCurrentAddress);
        assertNull(withCurrent.get(0).getGeometry());
        assertEquals(context.getString(R.string.txt_current_location), withCurrent.get(0).getFormatted_address());
        PreferenceHelper.saveObjectSPR(place("Here", 1.5, 2.5), "KEY_OBJECT_ADDRESS", context);
        // Once a KEY_OBJECT_ADDRESS is saved, that object fills the first slot but is still
        // flagged as the current address.
        assertEquals("Here", ApplicationModules.getAddressList(context).get(0).getFormatted_address());
        assertTrue(ApplicationModules.getAddressList(context).get(0).isCurrentAddress);

        Preference.removeAddressInDB(context, "Tokyo");
        // Indices refer to the stored list without the current entry: after removing Tokyo the
        // list is [Hanoi, Paris], and removing index 0 leaves [Paris].
        Preference.removeAddressAt(context, 0);
        assertEquals(1, Preference.getAddressList(context).size());
        assertEquals("Paris", Preference.getAddressList(context).get(0).getFormatted_address());
    }

    @Test
    public void weatherCacheFindsAnEntryByCoordinatesInEveryForm() {
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(
                "{\"offset\":9,\"hourly\":{\"data\":[{\"time\":1700000000,\"uvIndex\":3}]},\"daily\":{\"data\":[]}}");
        // 1234 serves as a marker to tell that the cached entry, not a fresh object, came back.
        weather.setUpdatedTime(1234L);
        ApplicationModules modules = ApplicationModules.getInstants();
        // Saved with the coordinates turned to strings; the three lookups below, with primitive
        // doubles, boxed Doubles and getLocationKey, must all reach this same entry.
        modules.saveWeatherData(context, String.valueOf(21.0285), String.valueOf(105.8542), weather);
        assertEquals(1234L, modules.getWeatherData(context, 21.0285, 105.8542).getUpdatedTime());
        assertEquals(1234L, modules.getWeatherData(context, Double.valueOf(21.0285), Double.valueOf(105.8542)).getUpdatedTime());
        assertEquals(1234L, modules.getWeatherData(context, WeatherUtils.getLocationKey(21.0285, 105.8542)).getUpdatedTime());
        // Other coordinates find nothing.
        assertNull(modules.getWeatherData(context, 35.6762, 139.6503));
        DataHour hour = modules.getWeatherData(context, 21.0285, 105.8542).getHourly().getData().get(0);
        assertEquals(1700000000L, hour.getTime());
        // Hour fields survive the save and load: time 1700000000 and uvIndex 3.
        assertEquals(3, hour.getUvIndex());

        // The one-day cache is kept per place and day.
        modules.saveHourlyWeatherData(context, 21.0285, 105.8542, "1700000000", weather);
        assertEquals(1234L, modules.getHourlyWeatherData(context, 21.0285, 105.8542, 1700000000L).getUpdatedTime());
        assertNull(modules.getHourlyWeatherData(context, 35.6762, 139.6503, 1700000000L));
        // 1700086400 is 1700000000 + 86400, exactly one day later, so the same place on the next
        // day is a miss.
        assertNull(modules.getHourlyWeatherData(context, 21.0285, 105.8542, 1700086400L));
    }
}
