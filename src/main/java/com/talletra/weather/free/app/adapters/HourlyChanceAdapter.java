/*
 * Fills a RecyclerView with one item per hourly entry, showing the weather icon, the precipitation
 * chance with a snow or rain icon, and the hour label. onCreateViewHolder and onBindViewHolder
 * delegate to createHolder and bindHolder, and the bind step casts to ChanceViewHolder, so only
 * holders built here may be bound. Each bind attaches fresh listeners that forward clicks to
 * DayClickListener and touches, with the bound position, to ItemTouchListener.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyChanceAdapter extends RecyclerView.Adapter {
    protected Context context;
    /**
     * use12Hour picks the wider 12-hour time column over the narrower 24-hour one.
     */
    private boolean fahrenheit, use12Hour;
    private ArrayList<DataHour> hours;
    private DayClickListener clickListener;
    private ItemTouchListener touchListener;
    private int timeZoneOffset = 0;
    public int selectedIndex = 0;

    public HourlyChanceAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean fahrenheit, boolean use12Hour,
                               DayClickListener clickListener, ItemTouchListener touchListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;

        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    /**
     * The view is inflated against the parent for its layout parameters, but it is not attached
     * yet, because RecyclerView adds it itself.
     */
    public ChanceViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.item_hourly, viewGroup, false);
        return new ChanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
        bindHolder((ChanceViewHolder) vHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public void bindHolder(ChanceViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.iconView.setImageResource(WeatherUtils.getIconResource(hour.getIcon()));
        // If anything in the chance block throws, the whole chance section is hidden for this row.
        try {
            // Probability is a fraction, so 0.3 shows as "30%".
            holder.chanceText.setText(Math.round(hour.getPrecipProbability() * 100) + "%");
            // The snow check ignores case; a null or any other type gets the rain icon.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.chanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.chanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // The section is set visible again on success because a recycled holder may have been
            // hidden by an earlier failed bind.
            holder.chanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.chanceLayout.setVisibility(View.GONE);
        }
        // The cast requires hourText's parent to be a LinearLayout, or the bind throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();
        if (!use12Hour) {
            // 50dp fits "HH:mm"; the 12-hour form below gets 70dp for the added AM/PM marker.
            params.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.hourText.setText(DateFormatUtils.formatTime(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            params.width = UtilsLib.convertDPtoPixel(context, 70);
            // The 12-hour text is lowercased and its periods are removed, so a marker like "P.M."
            // or "PM" becomes "pm".
            holder.hourText.setText(DateFormatUtils.formatTime(hour.getTime() * 1000L,
                    timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        // The changed params are set back so the new width is applied on layout.
        holder.hourText.setLayoutParams(params);
        // Each bind replaces the listener left on a recycled view, and the click is always
        // reported with false.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onViewClick(v, false);
                }
            }
        });

        // The anonymous class captures the position at bind time, and returning false leaves the
        // event unconsumed so the click listener still fires.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onItemTouch(v, position);
                return false;
            }
        });
    }

    /**
     * Caches the widgets of one hourly item, including the chance section that bindHolder can hide
     * as a whole.
     */
    public class ChanceViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText, chanceText;
        public ImageView iconView, chanceIcon;
        private LinearLayout hourLayout;
        public LinearLayout chanceLayout;

        public ChanceViewHolder(View itemView) {
            super(itemView);
            hourText = (TextView) itemView.findViewById(R.id.tvHourItem);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            chanceText = (TextView) itemView.findViewById(R.id.tvRainChanceValue);
            chanceIcon = (ImageView) itemView.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) itemView.findViewById(R.id.ll_hour);
            chanceLayout = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }
    }
}
