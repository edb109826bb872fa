/*
 * Builds one row per DataHour entry for an hourly forecast list, reusing inflated rows through a
 * ViewHolder stored in the view tag. Temperature units come from the useFahrenheit constructor
 * flag: values are shown as stored under "F", or passed through WeatherUtils.toCelsius under "C".
 * Wind speed, precipitation and pressure units are read from PreferenceHelper on every getView
 * call, so a changed setting shows on the next redraw. Times and dates are formatted with the
 * timeZoneOffset given to the constructor.
 */
package com.talletra.weather.free.app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.fragments.WeatherHomeFragment;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyWeatherAdapter2 extends BaseAdapter {

    /**
     * Offset handed to DateFormatUtils for both the time and the date text of each row.
     */
    private int timeZoneOffset = 0;
    private String timeZoneId = "";
    private ArrayList<DataHour> hourlyData;
    /**
     * true selects the "hh:mm a" pattern, false selects "HH:mm".
     */
    private boolean use12HourFormat;
    private boolean useFahrenheit;
    private boolean kmDistance;
    private Activity activity;

    /**
     * Holds the views found in one inflated row, so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        TextView unitLabel;
        View blurImage;
        TextView timeHour;
        TextView windSpeed;
        TextView dateText;
        TextView humidity;
        TextView precipitation;
        TextView precipProbability;
        TextView uvIndex;
        TextView windChill;
        TextView windDirection;
        TextView cloudCover;
        TextView temperature;
        TextView maxTemperature;
        TextView minTemperature;
        TextView pressure;
        TextView dewPoint;
        TextView day;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
        ImageView weatherIcon;

    }

    /**
     * The list is kept by reference, so changes to it appear after the adapter is notified. A null
     * list would make getCount throw a NullPointerException.
     */
    public HourlyWeatherAdapter2(Activity activity, ArrayList<DataHour> hourlyData, String timeZoneId, int timeZoneOffset, boolean useFahrenheit, boolean kmDistance, boolean use12HourFormat) {
        this.activity = activity;
        this.hourlyData = hourlyData;
        this.timeZoneId = timeZoneId;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.kmDistance = kmDistance;
        this.use12HourFormat = use12HourFormat;

    }

    @Override
    public int getCount() {
        return hourlyData.size();
    }

    @Override
    public Object getItem(int position) {
        return hourlyData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its holder is stored as the tag
        // and read back on later calls.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_list_details_wethear, null);
            holder.timeHour = (TextView) convertView.findViewById(R.id.tvTimeHour);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvDateHourly);
            holder.humidity = (TextView) convertView.findViewById(R.id.tvHumidity);
            holder.precipitation = (TextView) convertView.findViewById(R.id.tvPrecipitation);
            holder.windSpeed = (TextView) convertView.findViewById(R.id.tvWidSpeed);
            holder.precipProbability = (TextView) convertView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndex = (TextView) convertView.findViewById(R.id.tvUvIndex);
            holder.windChill = (TextView) convertView.findViewById(R.id.tvWillChill);
            holder.dewPoint = (TextView) convertView.findViewById(R.id.tvDewPoint);
            holder.cloudCover = (TextView) convertView.findViewById(R.id.tvCloudCover);
            holder.pressure = (TextView) convertView.findViewById(R.id.tvPressure);
            holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);
            holder.temperature = (TextView) convertView.findViewById(R.id.tvTemperature);
            holder.minTemperature = (TextView) convertView.findViewById(R.id.tvMinTemperature);
            holder.maxTemperature = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
            holder.windDirection = (TextView) convertView.findViewById(R.id.tvWindDrect);
            holder.day = (TextView) convertView.findViewById(R.id.tvDay);
            holder.unitLabel = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
            holder.minMaxLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = convertView.findViewById(R.id.img_blur);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }
        // Visibility is set on every call because a recycled row can arrive in any earlier state.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);

        DataHour curData = (DataHour) getItem(position);
        {

            // Hourly rows show a single temperature, so the day label and the min/max block are
            // hidden.
            holder.day.setVisibility(View.GONE);
            holder.temperatureLayout.setVisibility(View.VISIBLE);
            holder.minMaxLayout.setVisibility(View.GONE);

            if (useFahrenheit) {
                // Math.round rounds half up, so 71.5 shows as 72.
                holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(curData.getDewPoint())));
                holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(curData.getApparentTemperature())));
                holder.temperature.setText(String.valueOf(Math.round(curData.getTemperature())));
                holder.unitLabel.setText("F");
            } else {
                holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.toCelsius(curData.getDewPoint()))));
                holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.toCelsius(curData.getApparentTemperature()))));
                holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(curData.getTemperature()))));
                holder.unitLabel.setText("C");
            }



            // Default 0 converts with mphToKmh and adds the km label. 1 shows the stored value as
            // mi/h. Any other value, for example 2, converts with mphToMps.
            int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);

            if (speedUnit == 0) {
                holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(curData.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
            } else if (speedUnit == 1){
                holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(curData.getWindSpeed()) + " mi/h");
            } else {
                holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(curData.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
            }


            // Default 0 shows millimetres through "#.######", which keeps up to six decimals and
            // drops trailing zeros: 2.0 gives "2" and 0.5 gives "0.5". Otherwise inches are shown
            // with four decimals, so 0.02 gives "0.0200".
            int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
            if (precipUnit == 0) {
                DecimalFormat df = new DecimalFormat("#.######");
                holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + df.format(WeatherUtils.inchToMm(curData.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
            } else {
                holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", Double.valueOf(curData.getPrecipIntensity())) + " " + activity.getString(R.string.inch_str));
            }

            if (!use12HourFormat) {
                // The time is multiplied by 1000L, giving milliseconds computed as a long.
                holder.timeHour.setText(DateFormatUtils.formatTime(curData.getTime() * 1000L, timeZoneOffset, "HH:mm"));
            } else {
                // Every dot is removed from the 12-hour text, so a formatter output like "p.m."
                // becomes "pm".
                holder.timeHour.setText(DateFormatUtils.formatTime(curData.getTime() * 1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));

            }
            holder.dateText.setText(DateFormatUtils.formatDate(curData.getTime() * 1000L, timeZoneOffset, activity));
            // Cloud cover and humidity are fractions scaled to percent and rounded, so 0.634 shows
            // as 63%.
            holder.cloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(curData.getCloudCover() * 100.0) + "%");
            holder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(curData.getHumidity() * 100.0) + "%");
            // The snow label is used only when the precipitation type, lowercased, equals "snow".
            // Any exception in this block falls back to the generic probability label.
            try {
                if (curData.getPrecipType() != null && curData.getPrecipType().toLowerCase().equals("snow")) {
                    holder.precipProbability.setText(WeatherHomeFragment.chanceSnowLabel + ": " + Math.round(curData.getPrecipProbability() * 100.0) + "%");
                } else {
                    holder.precipProbability.setText(WeatherHomeFragment.chanceRainLabel + ": " + Math.round(curData.getPrecipProbability() * 100.0) + "%");
                }
            } catch (Exception e) {
                holder.precipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(curData.getPrecipProbability() * 100.0) + "%");
            }


            holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + curData.getUvIndex());
            // Pressure defaults to 1, which is hPa rounded to a whole number. 0 is mmHg, 2 is atm,
            // and any other value is mbar. Those three show the converted value without rounding
            // here.
            int pressUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);

            if (pressUnit == 0) {

                holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(curData.getPressure()) + " " + activity.getString(R.string.mmhg_str));
            } else if (pressUnit == 1) {

                holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(curData.getPressure()) + " " + activity.getString(R.string.hpa_str));
            } else if (pressUnit == 2) {

                holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(curData.getPressure()) + " " + activity.getString(R.string.atm_str));
            } else {
                holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(curData.getPressure()) + " " + activity.getString(R.string.mbar_str));
            }
            // The icon resource and the wind direction text both come from WeatherUtils, using the
            // entry's icon code and wind bearing.
            holder.weatherIcon.setImageResource(WeatherUtils.getIconResource(curData.getIcon()));

            holder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(curData.getWindBearing(), activity));
        }
        return convertView;
    }
}
