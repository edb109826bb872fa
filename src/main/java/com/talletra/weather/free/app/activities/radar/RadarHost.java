package com.talletra.weather.free.app.activities.radar;

/**
 * The radar screen as seen by its drop menu and legend panel: the layer-change callback.
 */
public interface RadarHost extends RadarTypeListener {
}
