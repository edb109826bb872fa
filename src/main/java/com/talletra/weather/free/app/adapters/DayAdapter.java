/*
 * Binds daily forecasts to rows with a day label, an icon and zero-padded low and high
 * temperatures. RecyclerView's create and bind calls delegate to newViewHolder and bindItem. The
 * day label is underlined only when an ItemClickListener is given. Taps are split: the whole row
 * goes to the DayClickListener without a position, and the day text goes to the ItemClickListener
 * with its position.
 */
package com.talletra.weather.free.app.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.weather.DataDay;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.DayClickListener;
import com.talletra.weather.free.app.weather.ItemClickListener;

import java.util.ArrayList;

/**
 * Rows show a day label, an icon, and low and high temperatures. Fahrenheit values are shown as
 * stored; otherwise they pass through WeatherUtils.toCelsius.
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    private ArrayList<DataDay> days;
    private String timeZone;
    private boolean fahrenheit;
    /**
     * Passed to WeatherUtils.getDayLabel; inflation uses the parent's context instead.
     */
    protected Context context;
    private DayClickListener dayListener;
    private ItemClickListener listener;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean fahrenheit, DayClickListener dayListener, ItemClickListener listener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.fahrenheit = fahrenheit;
        this.dayListener = dayListener;
        this.listener = listener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public DayViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent,
                false);
        return new DayViewHolder(view);
    }

    public void bindItem(DayViewHolder holder, final int position) {
        DataDay dayData = days.get(position);
        // Unlike DailyAdapter, this passes the raw getTime() value on unscaled, together with the
        // context, to build the label.
        String day = WeatherUtils.getDayLabel(dayData.getTime(), timeZone, context);

        // The underline marks the day text as tappable and appears only when a listener exists.
        // API 24 (N) and later use the fromHtml overload with a mode flag; older versions use the
        // single-argument one.
        if (listener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + day + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + day + "</u>"));
            }
        } else {
            holder.dayText.setText(day);
        }

        holder.iconView.setImageResource(WeatherUtils.getIconResource(dayData.getIcon()));


        // These rounded values only decide the padding. The text is built from a fresh Math.round
        // of the same value, so the two agree.
        long min = Math.round(dayData.getTemperatureMin());
        long max = Math.round(dayData.getTemperatureMax());
        long maxCelsius = Math.round(WeatherUtils.toCelsius(dayData.getTemperatureMax()));
        long minCelsius = Math.round(WeatherUtils.toCelsius(dayData.getTemperatureMin()));

        // Single-digit non-negative temperatures get a leading zero.
        if (fahrenheit) {
            // For example, 7.4 rounds to 7 and shows "07", and 9.6 rounds to 10 and shows "10". A
            // value of -3 shows "-3", because negatives are never padded.
            if (min < 10 && min >= 0) {
                holder.minTempText.setText("0" + Math.round(dayData.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(dayData.getTemperatureMin()));
            }


            if (max < 10 && max >= 0) {
                holder.maxTempText.setText("0" + Math.round(dayData.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(dayData.getTemperatureMax()));
            }

        } else {
            // The same padding applies after conversion: if toCelsius returned 4.6, it would round
            // to 5 and show "05".
            if (maxCelsius < 10  && maxCelsius >= 0) {
                holder.maxTempText.setText("0" + Math.round(WeatherUtils.toCelsius(dayData.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.toCelsius(dayData.getTemperatureMax())));
            }


            if (minCelsius < 10 && minCelsius >= 0) {
                holder.minTempText.setText("0" + Math.round(WeatherUtils.toCelsius(dayData.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.toCelsius(dayData.getTemperatureMin())));
            }
        }

        // The row listener passes false and no position, so the DayClickListener cannot tell which
        // day was tapped. A null listener makes the tap do nothing.
        holder.dayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayListener != null) {
                    dayListener.onViewClick(v, false);
                }
            }
        });
        // position is fixed when this listener is created at bind time. With no ItemClickListener,
        // the day text is neither underlined nor reports taps.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position, false);
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Caches the row's views so bindItem can set them without searching the layout again.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView iconView;
        public RelativeLayout dayRow;

        public DayViewHolder(View itemView) {
            super(itemView);
            this.dayText = (TextView) itemView.findViewById(R.id.tvDayItem);
            this.minTempText = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            this.maxTempText = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            this.iconView = (ImageView) itemView.findViewById(R.id.ivIconDay);
            this.dayRow = (RelativeLayout) itemView.findViewById(R.id.rl_day);

        }
    }
}
