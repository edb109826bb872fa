/*
 * Keeps the user's saved places as one JSON list under KEY_ADDRESS_LIST. Every change loads the
 * whole list, edits it in memory and writes it back, so the stored order is the order of adding.
 * An absent list reads as null from getAddressList but as an empty list for changes.
 */
package com.talletra.weather.free.app.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talletra.weather.free.app.models.location.Address;

import java.util.ArrayList;

/**
 * The saved places, one Gson list under KEY_ADDRESS_LIST.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /** Null when nothing was ever saved. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
    }

    private static ArrayList<Address> loadList(Context context) {
        ArrayList<Address> list = getAddressList(context);
        return list != null ? list : new ArrayList<Address>();
    }

    /**
     * No duplicate check is made, so adding the same place twice stores two entries.
     */
    public static void addAddress(Context context, Address address) {
        ArrayList<Address> list = loadList(context);
        list.add(address);
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    /** Removes every saved place with this address text. */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> list = loadList(context);
        // Walks backwards so a removal doesn't shift entries still to be checked; a null text
        // removes nothing, but the list is still written back.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (formattedAddress != null && formattedAddress.equals(list.get(i).getFormatted_address())) {
                list.remove(i);
            }
        }
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddressAt(Context context, int index) {
        ArrayList<Address> list = loadList(context);
        // An out-of-range index changes and saves nothing. The index counts saved places only,
        // without the current-location entry that ApplicationModules.getAddressList puts first.
        if (index >= 0 && index < list.size()) {
            list.remove(index);
            PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
        }
    }
}
