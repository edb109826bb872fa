/*
 * Builds the list screen from its arguments alone. The layout's progress bar is hidden at once,
 * since nothing is loaded here; then the place name and title are set and createAdapter's adapter
 * fills the list. Subclasses change only createAdapter and getTitleRes. The toolbar becomes the
 * host activity's action bar with an up arrow, and the banner row is filled as the view is
 * created.
 */
package com.talletra.weather.free.app.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.adapters.HourlyWeatherAdapter2;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.utils.AdsHelper;
import com.talletra.weather.free.app.weather.WeatherAds;

import java.util.ArrayList;

/**
 * The hourly list screen: a row per hour of the page's forecast (arguments KEY_HOURLY,
 * KEY_TIMEZONE, KEY_OFFSET in ms, KEY_ADDRESS_NAME) under a toolbar with the place's name, and
 * the second banner at the bottom.
 */
public class HourlyListFragment extends BaseWeatherFragment {

    /**
     * Set in onCreateView and null before that, so a showBannerAd call made earlier does nothing.
     */
    private LinearLayout bannerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // The fragment must be created with arguments; every read below depends on them.
        Bundle args = getArguments();
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.tv_address_name)).setText(args.getString("KEY_ADDRESS_NAME"));
        ((TextView) rootView.findViewById(R.id.tv_hourly_time)).setText(getTitleRes());
        ((ListView) rootView.findViewById(R.id.lvHour)).setAdapter(createAdapter(args));

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        showBannerAd();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    protected BaseAdapter createAdapter(Bundle args) {
        // KEY_HOURLY must hold a serializable ArrayList of DataHour; the cast is unchecked, so a
        // wrong element type shows up only when the adapter reads a row.
        return new HourlyWeatherAdapter2(getActivity(), (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY"),
                args.getString("KEY_TIMEZONE"), args.getInt("KEY_OFFSET"), isFahrenheit(), isKmDistance(), is12HourFormat());
    }

    protected int getTitleRes() {
        return R.string.title_hourly_weather;
    }

    /** Puts the second banner (WeatherAds.secondBannerAd) into the screen's banner row. */
    public void showBannerAd() {
        // It reads WeatherAds.secondBannerAd at call time, so a later call picks up a banner set
        // after onCreateView.
        if (bannerLayout != null) {
            AdsHelper.attachAdView(bannerLayout, WeatherAds.secondBannerAd);
        }
    }
}
