/*
 * Callback the drop menu adapter invokes with a clicked radar type.
 */
package com.talletra.weather.free.app.activities.radar.view;

import com.talletra.weather.free.app.models.radar.RadarType;

public interface RadarTypeListener {
    void onTypeSelected(RadarType model);
}
