/*
 * Callback that reports the radar type the user picked.
 */
package com.talletra.weather.free.app.activities.radar;

import com.talletra.weather.free.app.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeChanged(RadarType radarType);
}
