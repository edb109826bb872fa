/*
 * Builds the radar layer list and the radar URL for one layer and place. Both share the layer ids,
 * which are the RadarLayerType constant names, and the rule that TEMPERATURE is the first and
 * default layer: getRadarTypes lists it first, getRadarContent falls back to it, and
 * RadarDimensions.getRadarTypeTitle falls back to entry 0. The map size in the URL comes from
 * RadarDimensions' mutable static fields.
 */
package com.talletra.weather.free.app.utils.radar;

import android.content.Context;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.AppSettings;
import com.talletra.weather.free.app.models.radar.RadarType;
import com.talletra.weather.free.app.network.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar layers and the radar content for a layer, place and units: the URL of the server's
 * radar page (isHtmlMode false).
 */
public class RadarConfig {

    public static boolean isHtmlMode = false;

    /**
     * Builds a fresh list on every call, resolving each title through the context; list order is
     * the display order, and moving TEMPERATURE away from index 0 changes the title fallback in
     * RadarDimensions.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        types.add(new RadarType(context.getString(R.string.radar_temperature), RadarDimensions.RadarLayerType.TEMPERATURE.toString(),
                R.drawable.ic_radar_temperature, R.drawable.ic_radar_temperature_active));
        types.add(new RadarType(context.getString(R.string.radar_wind), RadarDimensions.RadarLayerType.WIND.toString(),
                R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active));
        types.add(new RadarType(context.getString(R.string.radar_pressure), RadarDimensions.RadarLayerType.PRESSURE.toString(),
                R.drawable.ic_radar_pressure, R.drawable.ic_radar_pressure_active));
        types.add(new RadarType(context.getString(R.string.radar_clouds), RadarDimensions.RadarLayerType.CLOUDS.toString(),
                R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active));
        types.add(new RadarType(context.getString(R.string.radar_waves), RadarDimensions.RadarLayerType.WAVES.toString(),
                R.drawable.ic_radar_waves, R.drawable.ic_radar_waves_active));
        return types;
    }

    /** No stored type yet means the first layer, as the drop menu's default. */
    public static String getRadarContent(String type, double lat, double lng, AppSettings settings) {
        // type must not be null, since isEmpty() would then throw a NullPointerException.
        if (type.isEmpty()) {
            type = RadarDimensions.RadarLayerType.TEMPERATURE.toString();
        }
        // The size sent is read at call time, so a measured size must be stored in RadarDimensions
        // before this call to take effect.
        return UrlBuilder.radarUrl(type, lat, lng, settings.temperature, settings.windSpeed,
                RadarDimensions.mapWidthDp, RadarDimensions.mapHeightDp);
    }
}
