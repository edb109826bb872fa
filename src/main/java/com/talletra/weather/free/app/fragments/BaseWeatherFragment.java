/*
 * Supplies shared behaviour for weather screens. onCreate builds a WeatherPresenter on this
 * fragment and registers it with the three WeatherAds refreshers. onDestroy unregisters it from
 * the same three, so the two lists must stay matched. The network, error and unit-change callbacks
 * are empty here for subclasses to override. getContext is redirected to ActivityContextHolder's
 * current context instead of the host activity.
 */
package com.talletra.weather.free.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.activities.ActivityContextHolder;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherListener;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.talletra.weather.free.app.weather.WeatherPresenter;
import com.talletra.weather.free.app.weather.listener.current.CurrentWeatherListener;
import com.talletra.weather.free.app.weather.listener.daily.DailyWeatherListener;
import com.talletra.weather.free.app.weather.listener.hourly.HourlyWeatherListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, WeatherListener, CurrentWeatherListener, DailyWeatherListener, HourlyWeatherListener {

    /**
     * Captured once, when the fragment object is constructed, from whatever MainActivity's static
     * instance is at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private WeatherPresenter weatherPresenter;

    public BaseWeatherFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherPresenter=new WeatherPresenter(this);

        WeatherAds.TemperatureRefresher.register(this);
        WeatherAds.DistanceRefresher.register(this);
        WeatherAds.TimeFormat.register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistration happens before super.onDestroy, mirroring registration after
        // super.onCreate.
        WeatherAds.TemperatureRefresher.unregister(this);
        WeatherAds.DistanceRefresher.unregister(this);
        WeatherAds.TimeFormat.unregister(this);


        super.onDestroy();
    }

    public boolean is12HourFormat() {
        // These preferences are stored as strings; Boolean.parseBoolean gives true only for "true"
        // (any case), so a missing or other value reads as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }
    public void showToast(String message){
        // The toast uses MainActivity's static instance rather than this fragment's context;
        // concatenating with "" turns a null message into the text "null".
        Toast.makeText(MainActivity.getInstance(),""+message,Toast.LENGTH_LONG).show();
    }
    @Override
    public void onSuccess(RequestType requestType, String data, String requestKey) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onError(RequestType requestType, int error, String message) {
    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public Context getContext() {
        // Every caller of getContext, subclasses included, gets the holder's current context
        // rather than the activity this fragment is attached to.
        return ActivityContextHolder.getCurrentContext();
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onDistanceUnitChanged() {

    }

    @Override
    public void onClockTick() {

    }



}
