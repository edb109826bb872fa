/*
 * Binds daily forecast entries to RecyclerView rows that show a short weekday name, a summary icon
 * and a precipitation-chance row. RecyclerView calls onCreateViewHolder and onBindViewHolder,
 * which only delegate to newViewHolder and bindItem. The list, time zone and listener come from
 * the constructor and are read again on each bind. A tap on a row's day area reports the bound
 * position to the ItemClickListener.
 */
package com.talletra.weather.free.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.weather.DataDay;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.ItemClickListener;

import java.util.ArrayList;

public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DailyViewHolder> {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private ItemClickListener listener;

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZone,
                        ItemClickListener listener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.listener = listener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public DailyViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily,
                parent, false));
    }

    public void bindItem(DailyViewHolder holder, final int position) {
        DataDay dayData = days.get(position);
        // getTime() is treated as seconds and scaled to milliseconds, and the 1000L literal keeps
        // the product in long arithmetic. The "EEE" pattern is passed to WeatherUtils.formatTime
        // along with the adapter's time zone.
        String day = WeatherUtils.formatTime(dayData.getTime() * 1000L, timeZone,
                "EEE");

        holder.dayOfWeekText.setText(day);
        holder.summaryIcon.setImageResource(WeatherUtils.getIconResource(dayData.getIcon()));

        try {
            // The probability is a fraction scaled to a whole percent: 0.347 becomes 34.7, rounds
            // to 35 and shows "35%". If anything in this block throws, the catch hides the whole
            // row instead of leaving it half filled.
            long rain = Math.round(dayData.getPrecipProbability() * 100.0);
            holder.rainChanceText.setText(rain + "%");
            // The null check comes first so toLowerCase is never called on a missing type. The
            // match ignores case, and any other type, or none at all, gets the rain icon.
            if (dayData.getPrecipType() != null && dayData.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceRow.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceRow.setVisibility(View.GONE);
        }


        // A new listener is set on every bind, so a recycled holder reports the position it was
        // last bound to. With no listener the tap is ignored.
        holder.dayRow.setOnClickListener(new View.OnClickListener() {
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

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayOfWeekText;
        public TextView rainChanceText;
        public ImageView summaryIcon;
        public ImageView rainChanceIcon;
        public RelativeLayout dayRow;
        public LinearLayout rainChanceRow;

        public DailyViewHolder(View itemView) {
            super(itemView);
            dayOfWeekText = (TextView) itemView.findViewById(R.id.tv_day_of_week);
            summaryIcon = (ImageView) itemView.findViewById(R.id.iv_summary);
            dayRow = (RelativeLayout) itemView.findViewById(R.id.rl_day_of_week);
            rainChanceText = (TextView) itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) itemView.findViewById(R.id.ivIconRainChance);
            rainChanceRow = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }
    }
}
