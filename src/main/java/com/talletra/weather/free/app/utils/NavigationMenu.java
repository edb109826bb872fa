/*
 * Lists the actions the radar screen's drawer can pass to its host.
 */
package com.talletra.weather.free.app.utils;

/**
 * Actions the radar screen's drawer hands to its host.
 */
public class NavigationMenu {

    public enum MenuAction {
        HOME, MANAGER_LOCATION, WEATHER_FORECAST
    }
}
