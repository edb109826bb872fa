/*
 * Keeps the saved address list and the index of the selected address, and turns that address's
 * coordinates plus the unit settings into radar content for the attached RadarView. The activity
 * calls selectAddressByLocation once at start, then nextAddress, previousAddress and
 * selectAddressByName as the user moves. Each of these re-reads the list from ApplicationModules
 * and ends in selectAddress. That method stores the latitude, longitude and location key, reloads
 * the radar and then reports the address. Every reload first rebuilds the unit settings and pushes
 * them to the view.
 */
package com.talletra.weather.free.app.activities.radar;

import android.content.Context;

import com.talletra.weather.free.app.base.BasePresenter;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.AppSettings;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.utils.radar.RadarConfig;

import java.util.ArrayList;
import java.util.List;

public class RadarPresenter extends BasePresenter<RadarView> {

    private List<Address> addresses = new ArrayList<>();
    /**
     * Location key of the selected address. Its starting value comes from the activity and is
     * matched against keys built from each address's coordinates.
     */
    private String currentLocationKey = "";

    /**
     * These stay 0 until an address is selected, so a reload before that point uses those
     * coordinates.
     */
    private double latitude = 0;
    private double longitude = 0;

    private int index = 0;

    private String tempUnit = "";
    private String windUnit = "";
    private AppSettings settings;

    private Context context;

    public RadarPresenter(Context context, String locationKey) {
        this.currentLocationKey = locationKey;
        this.context = context;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Builds content from the radar type in preferences, the stored coordinates and freshly loaded
     * settings. With no view attached, the result is dropped.
     */
    public void reloadRadarImage() {
        loadUnitSettings();

        String url = RadarConfig.getRadarContent(PreferenceHelper.getRadarType(context), latitude, longitude, settings);

        if (getView() != null) {
            getView().onRadarUrlLoaded(url);
        }
    }

    public void selectAddressByLocation() {
        loadUnitSettings();
        loadAddressList();
        // Nothing is selected when the list could not be read.
        if (addresses == null) {
            return;
        }
        // If the key matches no address, the loop ends without selecting anything.
        if (currentLocationKey.isEmpty()) { //select first address in list
            index = 0;
            selectAddress();
        } else { //select current address
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address != null) {
                    // An address whose coordinates cannot be read is skipped.
                    try {
                        String key = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                        if (key.equals(currentLocationKey)) {
                            index = i;
                            selectAddress();
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public void loadAddressList() {
        //get saved address list
        addresses = ApplicationModules.getAddressList(context);
        if (getView() != null && addresses != null) {
            // The arrows are shown only with two or more addresses; a null list leaves them
            // unchanged.
            if (addresses.size() > 1) {
                getView().setNavigationArrowsVisible(true);
            } else {
                getView().setNavigationArrowsVisible(false);
            }
        }
    }

    public void selectAddress() {
        try {
            if (!addresses.isEmpty()) {
                // Clamps a stale index; for example, 3 addresses with index 5 gives 2. Any
                // exception below is swallowed and leaves the earlier selection in place.
                if (index >= addresses.size()) {
                    index = addresses.size() - 1;
                }
                addresses = ApplicationModules.getAddressList(context);
                Address address = addresses.get(index);
                latitude = address.getGeometry().getLocation().getLat();
                longitude = address.getGeometry().getLocation().getLng();
                currentLocationKey = WeatherUtils.getLocationKey(latitude, longitude);

                // The radar reloads before the view is told about the new address.
                reloadRadarImage();

                if (getView() != null) {
                    getView().onAddressChanged(address);
                }
            }
        } catch (Exception e) {
        }
    }

    public String getFirstAddressName() {
        addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            return addresses.get(0).getFormatted_address();
        } else {
            // Returns an empty name when no address is saved.
            return "";
        }
    }

    public void selectAddressByName(String name) {
        loadAddressList();
        if (addresses == null || name == null || getView() == null) {
            return;
        }
        // With no match the index stays as it was, so selectAddress selects that same slot again.
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getFormatted_address().equals(name)) {
                index = i;
                break;
            }
        }
        selectAddress();
    }

    public void nextAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null) {
            return;
        }
        // Wraps around: with 3 addresses, index 2 goes to 0.
        if (index < (addresses.size() - 1)) {
            index++;
        } else {
            index = 0;
        }
        selectAddress();
    }

    public void previousAddress() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty() || getView() == null) {
            return;
        }
        // Wraps the other way: with 3 addresses, index 0 goes to 2.
        if (index > 0) {
            index--;
        } else {
            index = addresses.size() - 1;
        }
        selectAddress();
    }

    private void loadUnitSettings() {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // different value gives Celsius and Mph.
        if (Boolean.parseBoolean((PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)))) {
            tempUnit = "F";
        } else {
            tempUnit = "C";
        }
        if (Boolean.parseBoolean((PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context)))) {
            windUnit = "Kmh";
        } else {
            windUnit = "Mph";
        }
        settings = new AppSettings(tempUnit, windUnit);
        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }
}
