/*
 * Keeps the fragment given to its constructor in a private field and has no other members.
 */
package com.talletra.weather.free.app.weather;

import com.talletra.weather.free.app.fragments.BaseWeatherFragment;

/**
 * Presenter of a weather fragment; it holds the fragment it was made for.
 */
public class WeatherPresenter {

    private BaseWeatherFragment fragment;

    public WeatherPresenter(BaseWeatherFragment fragment) {
        this.fragment = fragment;
    }
}
