/*
 * The loop runs max through 48, 45, ... -45 and builds each model from (max - 3, max), giving 32
 * bands: (45, 48) first and (-48, -45) last.
 */
package com.talletra.weather.free.app.utils.radar;

import com.talletra.weather.free.app.models.radar.RadarModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Bands of the radar's temperature legend in °C, warmest first: 31 bands of 3 degrees.
 */
public class TemperatureLegend {

    public static List<RadarModel> getModels() {
        List<RadarModel> models = new ArrayList<>();
        for (int max = 48; max > -48; max -= 3) {
            models.add(new RadarModel(max - 3, max));
        }
        return models;
    }
}
