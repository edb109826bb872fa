/*
 * Serializable bundle of display preferences as boolean flags and integer unit selectors, with
 * defaults set inline: pressureUnit starts at 1, the other selectors at 0, and isDistanceKm is the
 * only flag that starts true.
 */
package com.talletra.weather.free.app.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
