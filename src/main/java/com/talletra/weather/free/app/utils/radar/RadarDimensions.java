/*
 * Static, mutable sizes shared by the radar screens, and the layer enum whose constant names serve
 * as stored type ids.
 */
package com.talletra.weather.free.app.utils.radar;

import android.content.Context;

import com.talletra.weather.free.app.models.radar.RadarType;

/**
 * Sizes used by the radar pages and the radar layers' ids and titles.
 */
public class RadarDimensions {

    /** The radar map's size in dp; 360 x 360 until the radar screen measures it. */
    public static int mapWidthDp = 360;
    public static int mapHeightDp = 360;
    /**
     * Plain statics that stay 0 until some caller assigns them.
     */
    public static int headerHeight;
    public static int adHeight;

    /** Radar layers; toString() is the stored type id. */
    public enum RadarLayerType {
        TEMPERATURE, WIND, PRESSURE, CLOUDS, WAVES
    }

    /** Title of the stored type id; an unknown or empty id gives the first layer's title. */
    public static String getRadarTypeTitle(Context context, String type) {
        // Matching is exact and case-sensitive; the fallback call builds the list a second time.
        for (RadarType radarType : RadarConfig.getRadarTypes(context)) {
            if (radarType.type.equals(type)) {
                return radarType.title;
            }
        }
        return RadarConfig.getRadarTypes(context).get(0).title;
    }
}
