/*
 * Fills a legend of temperature rows, one per RadarModel, with each model's minimum and maximum in
 * the user's unit, and tints each row by its position. Values are held in Celsius and converted
 * only when the settings unit is not "C". The band colors depend on position alone, not on the
 * temperatures shown.
 */
package com.talletra.weather.free.app.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.models.AppSettings;
import com.talletra.weather.free.app.models.radar.RadarModel;

import java.util.List;

public class TemperatureChartAdapter extends RecyclerView.Adapter{

    private Context context;
    private List<RadarModel> models;
    /**
     * The unit field is read on every bind, so a changed unit shows once rows are rebound.
     */
    private AppSettings settings;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TemperatureChartHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TemperatureChartAdapter(Context context,
                                   List<RadarModel> models,
                                   AppSettings settings) {
        this.context = context;
        this.models = models;
        this.settings = settings;
    }

    /**
     * Every row inflates item_chart whatever itemType is.
     */
    public TemperatureChartHolder createHolder(ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart, parent, false);
        return new TemperatureChartHolder(view);
    }

    public void bindItem(TemperatureChartHolder h, int position) {

        // Only "C", in any case, keeps the raw Celsius numbers; any other unit string takes the
        // Fahrenheit branch.
        if(settings.temperature.equalsIgnoreCase("C")){
            // String concatenation prints the stored value as is, with no formatting or rounding.
            h.minTemperatureView.setText(models.get(position).minTemperature+"");
            h.maxTemperatureView.setText(models.get(position).maxTemperature+"");
        }else{
            // Math.round gives a whole degree; for example, a converted 69.6 becomes 70 before
            // formatting.
            long minTemperatureF = Math.round(WeatherUtils.convertCelsiusToFahrenheit(models.get(position).minTemperature));
            long maxTemperatureF = Math.round(WeatherUtils.convertCelsiusToFahrenheit(models.get(position).maxTemperature));
            h.minTemperatureView.setText(WeatherUtils.formatTemperature(minTemperatureF));
            h.maxTemperatureView.setText(WeatherUtils.formatTemperature(maxTemperatureF));
        }
        // Rows are colored in bands by position. 0–2, 3–5, 6–8, 9–11, 12–14 and 15–17 take three
        // rows each, 18–19 take two, 20–22 and 23–25 take three, and 26–30 take five. For example,
        // position 19 fails every test up to position < 20 and gets color15. Positions above 30
        // match no band and set no color.
        if(position >=0  && position< 3){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.temp_color3));
        }else if(position < 6){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.temp_color5));
        }else if(position < 9){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.temp_color7));
        }else if(position < 12){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.temp_color9));
        }else if(position < 15){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.color11));
        }else if(position < 18){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.color13));
        }else if(position < 20){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.color15));
        }else if(position < 23){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.color16));
        }else if(position < 26){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.color17));
        }else if(position <= 30){
            h.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.color18));
        }
    }

    @Override
    public int getItemCount() {
        // One row for each model in the list passed to the constructor.
        return models.size();
    }



    /**
     * Caches the two temperature labels and the tinted container found in item_chart.
     */
    public class TemperatureChartHolder extends RecyclerView.ViewHolder {

        TextView minTemperatureView;
        TextView maxTemperatureView;
        LinearLayout backgroundView;

        public TemperatureChartHolder(View itemView) {
            super(itemView);
            this.minTemperatureView = (TextView) itemView.findViewById(R.id.tv_temperature_chart_left);
            this.maxTemperatureView = (TextView) itemView.findViewById(R.id.tv_temperature_chart_right);
            this.backgroundView = (LinearLayout) itemView.findViewById(R.id.ll_temperature_chart);
        }
    }

}
