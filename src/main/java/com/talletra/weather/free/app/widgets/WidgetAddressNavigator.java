/*
 * Chooses which saved address each widget shows and steps it forward or back through the saved
 * list, wrapping at either end. A widget's choice lives in WidgetStateStore as a location key plus
 * a list index, keyed by widget id. selectAddress reads that index on every draw.
 * moveToNextAddress and moveToPreviousAddress write a new index and then call
 * WeatherUtils.refreshWidgets so the new choice is drawn. fetchWeather passes coordinates straight
 * to the weather lookup in ApplicationModules.
 */
package com.talletra.weather.free.app.widgets;

import android.content.Context;

import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressNavigator {

    /**
     * A position stored by next/previous wins over positionId, which serves the first draw. The
     * position is clamped to 0..size-1, so asking for 1 with a single address gives 0. An
     * empty list stores "" at position -1 and returns null.
     */
    public Address selectAddress(Context context, int positionId, int widgetAppId) {
        // load saved addresses
        Address selectedAddress = null;
        List<Address> addressSave = ApplicationModules.getAddressList(context);
        // getWidgetAddressPosition returns -1 when the widget has no stored entry. Only then does
        // the caller's positionId take effect. It is read twice, so the stored string is parsed
        // twice.
        if (WidgetStateStore.getWidgetAddressPosition(context, widgetAppId) >= 0)
            positionId = WidgetStateStore.getWidgetAddressPosition(context, widgetAppId);
        if(addressSave.isEmpty() == false){
            if(positionId < 0)
            {
                positionId = 0;
            }
            if(positionId >= addressSave.size())
            {
                positionId = addressSave.size() -1 ;
            }
            selectedAddress = addressSave.get(positionId);
            // The key is built from the address's lat/lng, or is "" when the address has no
            // geometry yet. The clamped position is stored with it, so a later next or previous
            // step starts from here.
            WidgetStateStore.saveWidgetAddress(context, widgetAppId, selectedAddress.getGeometry() == null ? "" : WeatherUtils.getLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng()), positionId);
        } else {
            WidgetStateStore.saveWidgetAddress(context, widgetAppId, "", -1);
        }
        return selectedAddress;
    }

    public void moveToNextAddress(Context context, int widgetAppId) {
        // save position and address id
        List<Address> addressSave = ApplicationModules.getAddressList(context);
        // This is -1 for a widget with no stored entry. Since -1 is below size-1 for any non-empty
        // list, the else branch then steps to index 0.
        int currentPosition = WidgetStateStore.getWidgetAddressPosition(context, widgetAppId);
        DebugLog.logd("["+ widgetAppId +"]: " + currentPosition);
        // With no saved addresses nothing is written, but the widgets are still refreshed below.
        if(addressSave.isEmpty() == false){
            // The last index or anything beyond it wraps to the first address. For example, with 3
            // addresses, position 2 or a stored 5 both go to 0.
            if(currentPosition >= addressSave.size() -1){
                // goto first position
                Address selectedAddress  = addressSave.get(0);
                WidgetStateStore.saveWidgetAddress(context, widgetAppId, selectedAddress.getGeometry() == null ? "" : WeatherUtils.getLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng()), 0);
            } else {
                // goto next position
                Address selectedAddress  = addressSave.get(currentPosition + 1);
                String addressId = selectedAddress.getGeometry() == null ? "" : WeatherUtils.getLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng());
                currentPosition++;
                WidgetStateStore.saveWidgetAddress(context, widgetAppId, addressId, currentPosition);
            }
        }

        // update all widgets
        WeatherUtils.refreshWidgets(context);
        // This is read back only for the debug log, to show the position just written.
        int newPosition = WidgetStateStore.getWidgetAddressPosition(context, widgetAppId);
        DebugLog.logd("-> ["+ widgetAppId +"]: " + newPosition);
    }

    public void moveToPreviousAddress(Context context, int widgetAppId) {
        // save position and address id
        List<Address> addressSave = ApplicationModules.getAddressList(context);
        int currentPosition = WidgetStateStore.getWidgetAddressPosition(context, widgetAppId);
        DebugLog.logd("["+ widgetAppId +"]: " + currentPosition);
        if(addressSave.isEmpty() == false){
            // Position 0, the -1 of a widget with no entry, and any index past the end all wrap to
            // the last address. For example, with 3 addresses, 0 goes to 2, 1 goes to 0 and 2 goes
            // to 1.
            if(currentPosition <= 0 || currentPosition > addressSave.size() -1){
                // goto last position
                Address selectedAddress  = addressSave.get(addressSave.size() - 1);
                WidgetStateStore.saveWidgetAddress(context, widgetAppId, selectedAddress.getGeometry() == null ? "" : WeatherUtils.getLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng()), addressSave.size() - 1);
            } else {
                // goto previous position
                Address selectedAddress  = addressSave.get(currentPosition - 1);
                String addressId = selectedAddress.getGeometry() == null ? "" : WeatherUtils.getLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng());
                WidgetStateStore.saveWidgetAddress(context, widgetAppId, addressId, currentPosition -1);
            }
        }

        // update all widgets
        WeatherUtils.refreshWidgets(context);
        int newPosition = WidgetStateStore.getWidgetAddressPosition(context, widgetAppId);
        DebugLog.logd("-> ["+ widgetAppId +"]: " + newPosition);
    }

    /**
     * Coordinates are passed as Object and may both be null, as updateWidget passes them for an
     * address with no geometry.
     */
    public WeatherEntity fetchWeather(Context context,Object lat, Object lng){
        return ApplicationModules.getInstants().getWeatherData(context, lat, lng);
    }
}
