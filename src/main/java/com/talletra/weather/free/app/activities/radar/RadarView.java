/*
 * Calls a radar presenter makes on its screen: the unit settings, the selected address, the radar
 * content to load, and whether the address arrows are shown.
 */
package com.talletra.weather.free.app.activities.radar;

import com.talletra.weather.free.app.base.BaseView;
import com.talletra.weather.free.app.fragments.NavigationDrawerFragment2;
import com.talletra.weather.free.app.models.AppSettings;
import com.talletra.weather.free.app.models.location.Address;

public interface RadarView extends RadarHost, BaseView, NavigationDrawerFragment2.OnNavigationItemListener {
    void onSettingsLoaded(AppSettings settings);

    void onAddressChanged(Address address);

    void onRadarUrlLoaded(String url);

    void setNavigationArrowsVisible(boolean visible);
}
