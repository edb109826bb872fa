/*
 * Shows one list row per daily forecast entry (DataDay) in an adapter-backed list. getView
 * inflates the row layout only when no recycled view is offered, caches its widgets in a
 * ViewHolder kept as the view's tag, and then fills every field on each bind. Temperature units
 * come from the constructor flag, while wind, precipitation and pressure units come from
 * preferences read again on each bind. The conversions applied show that stored values are taken
 * as Fahrenheit, miles per hour, inches and hectopascals. Date and hour text use the time zone id
 * and offset given at construction.
 */
package com.talletra.weather.free.app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.talletra.weather.free.app.models.weather.DataDay;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailedWeatherAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<DataDay> days;
    private String timeZoneId = "";
    /**
     * fahrenheit chooses whether getView prints temperatures as stored or converts them through
     * toCelsius.
     */
    private boolean fahrenheit, kmDistance, use12Hour;
    /**
     * timeZoneOffset feeds the hour label and timeZoneId feeds the date label, so the two labels
     * can be built from different time zone inputs.
     */
    private int timeZoneOffset = 0;

    public DetailedWeatherAdapter(Activity activity, ArrayList<DataDay> days, String timeZoneId, int timeZoneOffset, boolean fahrenheit,
                                  boolean kmDistance, boolean use12Hour) {
        this.activity = activity;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.timeZoneOffset = timeZoneOffset;
        this.fahrenheit = fahrenheit;
        this.kmDistance = kmDistance;
        this.use12Hour = use12Hour;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports view type 0, so all rows share one pool of recycled views and any
        // convertView has the same layout.
        return 0;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list order changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.item_list_details_wethear, null);
            holder.hourText = (TextView) convertView.findViewById(R.id.tvTimeHour);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvDateHourly);
            holder.humidityText = (TextView) convertView.findViewById(R.id.tvHumidity);
            holder.precipText = (TextView) convertView.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = (TextView) convertView.findViewById(R.id.tvWidSpeed);
            holder.precipChanceText = (TextView) convertView.findViewById(R.id.tvPrecipProbability);
            holder.uvText = (TextView) convertView.findViewById(R.id.tvUvIndex);
            holder.windChillText = (TextView) convertView.findViewById(R.id.tvWillChill);
            holder.dewPointText = (TextView) convertView.findViewById(R.id.tvDewPoint);
            holder.cloudText = (TextView) convertView.findViewById(R.id.tvCloudCover);
            holder.pressureText = (TextView) convertView.findViewById(R.id.tvPressure);
            holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);
            holder.tempText = (TextView) convertView.findViewById(R.id.tvTemperature);
            holder.minTempText = (TextView) convertView.findViewById(R.id.tvMinTemperature);
            holder.maxTempText = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
            holder.windDirText = (TextView) convertView.findViewById(R.id.tvWindDrect);
            holder.dayText = (TextView) convertView.findViewById(R.id.tvDay);
            holder.typeText = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
            holder.tempLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
            holder.minMaxLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
            holder.blurView = convertView.findViewById(R.id.img_blur);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            Log.d("holder", convertView.getTag() + "");
        }
        // Visibility is reset on every bind because a recycled view can carry any earlier state:
        // blur and the single temperature block are hidden, and the date, day and min/max block
        // are shown.
        holder.blurView.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);
        DataDay day = (DataDay) getItem(position);
        holder.dayText.setVisibility(View.VISIBLE);
        holder.tempLayout.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.VISIBLE);
        // Temperatures are shown as stored in Fahrenheit mode; otherwise each one goes through
        // toCelsius first. Both branches round to whole degrees.
        if (fahrenheit) {
            // The wind chill label is filled from the day's maximum apparent temperature.
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " + Math.round(day.getApparentTemperatureMax()));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + Math.round(day.getDewPoint()));
            holder.maxTempText.setText(Math.round(day.getTemperatureMax()) + "");
            holder.minTempText.setText(Math.round(day.getTemperatureMin()) + "");
        } else {
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill)
                    + " " + String.valueOf(Math.round(WeatherUtils.toCelsius(day.getApparentTemperatureMax()))));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.toCelsius(day.getDewPoint()))));
            holder.maxTempText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(day.getTemperatureMax()))));
            holder.minTempText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(day.getTemperatureMin()))));
        }

        // The preference is read once per row bind and defaults to 0; 0 converts to km/h, 1 prints
        // the stored mph value unchanged, and any other index converts to metres per second.
        int windSpeedUnitIndex = PreferenceHelper.getIntSPR("key_wind_speed_unit",
                activity, 0);
        if (windSpeedUnitIndex == 0) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " "
                    + Math.round(WeatherUtils.mphToKmh(day.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windSpeedUnitIndex == 1) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " "
                    + Math.round(day.getWindSpeed()) + " " + "mi/h");
        } else {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " "
                    + Math.round(WeatherUtils.mphToMps(day.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        int precipitationIndex = PreferenceHelper.getIntSPR("key_precipitation_unit",
                activity, 0);
        if (precipitationIndex == 0) {
            // With "#.######", up to six decimals are printed and trailing zeros are dropped, so
            // 0.25 shows as "0.25" and 1.0 shows as "1".
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipText.setText(activity.getString(R.string.details_weather_precipitation) + " "
                    + df.format(WeatherUtils.inchToMm(day.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            // %.4f always prints four decimals using the default locale's separator, so 0.5 shows
            // as "0.5000".
            holder.precipText.setText(activity.getString(R.string.details_weather_precipitation) + " "
                    + String.format("%.4f", day.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }
        // Cloud cover is a fraction scaled to a percentage and rounded, so 0.456 shows as "46%".
        holder.cloudText.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(day.getCloudCover() * 100) + "%");
        String dateStr = WeatherUtils.formatDate(day.getTime(), timeZoneId, activity);
        // The day label stays visible but is emptied, so only the date label carries the date.
        holder.dayText.setText("");
        holder.dateText.setText(dateStr);
        // The time value is in seconds and is multiplied by 1000L to get milliseconds; the long
        // literal keeps the product in long arithmetic.
        holder.hourText.setText(DateFormatUtils.formatTimeOfDay(day.getTime() * 1000L,
                timeZoneOffset, activity));
        // Humidity is a fraction scaled like cloud cover, so 0.834 shows as "83%".
        holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " + (Math.round(day.getHumidity() * 100)) + "%");

        // Any exception while picking the snow or rain label falls back to the generic probability
        // label. The snow check ignores case, and a null type falls to the rain label.
        try {
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipChanceText.setText(WeatherHomeFragment.chanceSnowLabel + ": " + Math.round(day.getPrecipProbability() * 100) + "%");
            } else {
                holder.precipChanceText.setText(WeatherHomeFragment.chanceRainLabel + ": " + Math.round(day.getPrecipProbability() * 100) + "%");
            }
        } catch (Exception e) {
            holder.precipChanceText.setText(activity.getText(R.string.precip_probability_str) + " "
                    + Math.round(day.getPrecipProbability() * 100) + "%");
        }

        holder.uvText.setText(activity.getString(R.string.uv_index_str) + " " + String.valueOf(day.getUvIndex()));
        // The pressure unit defaults to 1 (hPa, rounded). 0 gives mmHg, 2 gives atm, and any other
        // value gives mbar. Outside hPa, the text is whatever the helper returns, with no rounding
        // here.
        int pressureIndex = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureIndex == 0) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure)
                    + " " + WeatherUtils.hpaToMmHg(day.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureIndex == 1) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure)
                    + " " + Math.round(day.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureIndex == 2) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure)
                    + " " + WeatherUtils.hpaToAtm(day.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) +
                    " " + WeatherUtils.hpaToMbar(day.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }

        // The single temperature text is hidden on every bind, because this row shows only the
        // min/max pair.
        holder.tempText.setVisibility(View.GONE);
        holder.weatherIcon.setImageResource(WeatherUtils.getIconResource(day.getIcon()));
        holder.windDirText.setText(activity.getString(R.string.details_weather_wind_direct)
                + " " + WeatherUtils.getWindDirection(day.getWindBearing(), activity));
        return convertView;
    }

    /**
     * Holds the row's widgets so each bind can reach them without new lookups.
     */
    public class ViewHolder {
        TextView hourText, dateText, humidityText, precipText, windSpeedText,
                precipChanceText, uvText, windChillText, dewPointText, cloudText,
                pressureText, tempText, maxTempText, minTempText, windDirText, dayText, typeText;
        ImageView weatherIcon;
        LinearLayout tempLayout, minMaxLayout;
        View blurView;
    }
}
