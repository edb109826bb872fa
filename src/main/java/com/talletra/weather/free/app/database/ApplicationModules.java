/*
 * Reads and writes the app's stored data through PreferenceHelper, each item as Gson JSON under
 * its own key. Weather is cached under "KEY_WEATHER_" plus a location key; the one-day cache
 * appends the day's time to that key. The place list puts the stored current-location address in
 * front of the saved places from Preference. The instance methods keep no state, so getInstants
 * only hands out one shared object.
 */
package com.talletra.weather.free.app.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.FamousCity;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.utils.GeoPlaceStore;
import com.talletra.weather.free.app.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access over the preferences: the place list with the current location, the weather cache
 * by coordinates, the one-day cache by place and day, and the famous cities.
 */
public class ApplicationModules {

    private static ApplicationModules instance;

    /**
     * Synchronized so two threads calling it first can't each create an instance.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /** The stored current-location address (KEY_OBJECT_ADDRESS), or null. */
    public static Address getCurrentAddress(Context context) {
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), context);
    }

    /**
     * The current-location entry first when KEY_CURRENT_LOCATION is on (a placeholder without
     * geometry until a place is known), then the saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            // Without a stored address, a placeholder titled with txt_current_location stands in,
            // so the current-location entry is listed even before a place is known.
            if (current == null) {
                current = new Address(context.getString(R.string.txt_current_location), false);
            }
            // Marked on every read, whether it came from storage or is the placeholder, so callers
            // can tell it apart from saved places.
            current.isCurrentAddress = true;
            list.add(current);
        }
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            list.addAll(saved);
        }
        return list;
    }

    public WeatherEntity getWeatherData(Context context, Object lat, Object lng) {
        // The key is the two values' String.valueOf forms joined by a comma, e.g. 10.5 and 20.25
        // give "10.5,20.25", so reads and writes must pass values that print identically.
        return getWeatherData(context, String.valueOf(lat) + "," + String.valueOf(lng));
    }

    /** key: "lat,lng" as WeatherUtils.getLocationKey builds it. */
    public WeatherEntity getWeatherData(Context context, String key) {
        // Null for a place never cached or for an entry that no longer parses as a WeatherEntity.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_WEATHER_" + key, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, Object lat, Object lng, WeatherEntity weather) {
        saveWeatherData(context, String.valueOf(lat) + "," + String.valueOf(lng), weather);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weather) {
        PreferenceHelper.saveObjectSPR(weather, "KEY_WEATHER_" + key, context);
    }

    /** One day of hours for a place; time is the day's timestamp in seconds. */
    public WeatherEntity getHourlyWeatherData(Context context, double lat, double lng, long time) {
        // Key is location key, comma, time; e.g. a time of 1500000000 appends ",1500000000". The
        // read takes a long and the write a String, so the written string must be the long's
        // decimal form to be found.
        return getWeatherData(context, WeatherUtils.getLocationKey(lat, lng) + "," + time);
    }

    public void saveHourlyWeatherData(Context context, double lat, double lng, String time, WeatherEntity weather) {
        saveWeatherData(context, WeatherUtils.getLocationKey(lat, lng) + "," + time, weather);
    }

    /** The cities GeoPlaceStore.saveFamousCities stored, or null. */
    @SuppressWarnings("unchecked")
    public List<FamousCity> getFamousCities(Context context) {
        // Null until GeoPlaceStore.saveFamousCities has run; the search screen then shows only
        // server hits.
        return (List<FamousCity>) PreferenceHelper.getObjectSPR(GeoPlaceStore.KEY_FAMOUS_CITIES,
                new TypeToken<ArrayList<FamousCity>>() {
                }.getType(), context);
    }
}
