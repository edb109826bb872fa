/*
 * Shows one column per BarChartItem, with min and max labels and a bar image whose height is
 * scaled from the item's progress against progressMax. RecyclerView's create and bind calls
 * delegate to newViewHolder and bindItem. bindItem ends by calling setBarHeight, which changes the
 * bar's LinearLayout params.
 */
package com.talletra.weather.free.app.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter<DailyChartAdapter.ChartViewHolder> {
    private Context context;
    private List<BarChartItem> items;

    public DailyChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChartViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public ChartViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout
                .item_chart_daily, parent, false);
        return new ChartViewHolder(view);
    }

    public void bindItem(ChartViewHolder holder, final int position) {
        // Each label starts with a space that trim() removes below, so the shown text is the value
        // alone, followed by the superscript-o sign where it is added.
        StringBuilder textLow = new StringBuilder();
        StringBuilder textHigh = new StringBuilder();
        textLow.append(" ").append(items.get(position).min);
        textHigh.append(" ").append(items.get(position).max);

        // On API levels below LOLLIPOP the sign is skipped, and both labels show the bare number.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textLow.append("ᵒ");
            textHigh.append("ᵒ");
        }

        holder.minTempView.setText(textLow.toString().trim());
        holder.maxTempView.setText(textHigh.toString().trim());
        // The height is set on every bind because holders are recycled. Without it, a reused row
        // would keep the bar of the item it showed before.
        setBarHeight(holder.chartView, items.get(position));
    }


    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Update ImageView's height by percent.
     */
    private void setBarHeight(View chart, BarChartItem item) {
        try {
            LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) chart.getLayoutParams();
            // The multiplication runs before the integer division, so the bar keeps its share. For
            // example, if 165dp converts to 495px, then progressMax 40 and progress 30 give 495 *
            // 30 / 40 = 371px. A progressMax of zero, or layout params that are not LinearLayout
            // params, throw here; the exception is logged and the bar keeps its previous height.
            tempParams.height = (UtilsLib.convertDPtoPixel(context, 165)) * item.progress / item.progressMax;
            chart.setLayoutParams(tempParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }


    }

    /**
     * Holds the two temperature labels and the bar image. They are looked up once per inflated
     * row, so binding does no view searches.
     */
    public class ChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTempView, minTempView;
        public ImageView chartView;

        public ChartViewHolder(View itemView) {
            super(itemView);
            this.maxTempView = (TextView) itemView.findViewById(R.id.tv_temp_max);
            this.minTempView = (TextView) itemView.findViewById(R.id.tv_temp_min);
            this.chartView = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);


        }
    }
}
