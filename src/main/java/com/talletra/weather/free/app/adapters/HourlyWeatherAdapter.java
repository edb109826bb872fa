/*
 * Fills a RecyclerView with one item per hourly entry, showing the weather icon, the rounded
 * temperature and the hour label. The seven-argument constructor delegates to the full one with
 * hideTemperature false. When that flag is set, the temperature and degree sign are hidden while
 * the temperature text is still filled. The RecyclerView overrides forward to createHolder and
 * bindHolder, and bind casts to HourViewHolder. Clicks go to DayClickListener and touches, with
 * the bound position, to ItemTouchListener, each only when it is not null.
 */
package com.talletra.weather.free.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.DayClickListener;
import com.talletra.weather.free.app.weather.ItemTouchListener;

import java.util.ArrayList;

public class HourlyWeatherAdapter extends RecyclerView.Adapter {
    protected Context context;
    private boolean hideTemperature, use12Hour, fahrenheit;
    private ArrayList<DataHour> hours;
    private DayClickListener clickListener;
    private ItemTouchListener touchListener;
    private int timeZoneOffset = 0;

    public HourlyWeatherAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean fahrenheit, boolean use12Hour,
                                DayClickListener clickListener, ItemTouchListener touchListener) {
        // Temperatures stay visible through this constructor.
        this(context, hours, timeZoneOffset, fahrenheit, use12Hour, clickListener, touchListener, false);
    }

    public HourlyWeatherAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean fahrenheit, boolean use12Hour,
                                DayClickListener clickListener, ItemTouchListener touchListener, boolean hideTemperature) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideTemperature = hideTemperature;
    }

    /**
     * The view is inflated against the parent for its layout parameters but is not attached,
     * because RecyclerView adds it.
     */
    public HourViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.item_hour_view, viewGroup, false);
        return new HourViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
        bindHolder((HourViewHolder) vHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public void bindHolder(HourViewHolder holder, final int position) {

        DataHour hour = hours.get(position);
        holder.iconView.setImageResource(WeatherUtils.getIconResource(hour.getIcon()));

        // Temperature is shown as stored in Fahrenheit mode; otherwise it is converted first. Either way
        // it is rounded to whole degrees.
        if (fahrenheit) {
            holder.tempText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.tempText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(hour.getTemperature()))));
        }

        // Both branches set visibility explicitly because a recycled holder may keep the other
        // state; the degree sign is hidden or shown together with the number.
        if (hideTemperature) {
            holder.tempText.setVisibility(View.GONE);
            holder.degreeText.setVisibility(View.GONE);
        } else {
            holder.tempText.setVisibility(View.VISIBLE);
            holder.degreeText.setVisibility(View.VISIBLE);
        }
        // The 24-hour path uses "HH:mm". The 12-hour path only strips periods and keeps the letter
        // case, so "p.m." becomes "pm" while "PM" stays "PM", and the label width is left as the
        // layout sets it.
        if (!use12Hour) {
            holder.hourText.setText(DateFormatUtils.formatTime(hour.getTime() * 1000L,
                    timeZoneOffset, "HH:mm"));
        } else {
            holder.hourText.setText(DateFormatUtils.formatTime(hour.getTime() * 1000L,
                    timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }
        // A new click listener replaces any earlier one on a recycled view, and the click is
        // always reported with false.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onViewClick(v, false);
                }
            }
        });
        // The position is captured when the item is bound, and returning false leaves the touch
        // unconsumed so the click listener still receives it.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onItemTouch(v, position);
                }
                return false;
            }
        });
    }

    /**
     * Caches one hourly item's widgets, including the degree sign that is toggled together with
     * the temperature.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText, tempText;
        public ImageView iconView;
        private LinearLayout hourLayout;
        private TextView degreeText;

        public HourViewHolder(View itemView) {
            super(itemView);
            hourText = (TextView) itemView.findViewById(R.id.tvHourItem);
            tempText = (TextView) itemView.findViewById(R.id.tvTemperature);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) itemView.findViewById(R.id.ll_hour);

            degreeText = (TextView) itemView.findViewById(R.id.degree_symbol);
        }
    }
}
