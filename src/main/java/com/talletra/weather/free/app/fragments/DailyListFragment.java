/*
 * Reuses HourlyListFragment's whole screen and replaces only the list adapter, filled from the
 * KEY_DAY list of days, and the title.
 */
package com.talletra.weather.free.app.fragments;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.adapters.DetailedWeatherAdapter;
import com.talletra.weather.free.app.models.weather.DataDay;

import java.util.ArrayList;

/**
 * The daily list screen: the hourly list screen's layout with a row per day (argument KEY_DAY).
 */
public class DailyListFragment extends HourlyListFragment {

    @Override
    @SuppressWarnings("unchecked")
    protected BaseAdapter createAdapter(Bundle args) {
        // The timezone, the offset and the three display choices from BaseWeatherFragment are
        // passed in the same order as the hourly adapter gets them.
        return new DetailedWeatherAdapter(getActivity(), (ArrayList<DataDay>) args.getSerializable("KEY_DAY"),
                args.getString("KEY_TIMEZONE"), args.getInt("KEY_OFFSET"), isFahrenheit(), isKmDistance(), is12HourFormat());
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_daily_weather;
    }
}
