/*
 * Saves and reads one int position through PreferenceHelper under the key POSITION, so a value
 * written by setLocationPosition is what getLocationPosition reads back.
 */
package com.talletra.weather.free.app.models;

import android.content.Context;

import com.talletra.weather.free.app.database.PreferenceHelper;

public class LocationPrefereceHelper {


    public void setLocationPosition(int currentPos, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", currentPos, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

}
