/*
 * Shows a collapsible temperature legend on the radar screen, made of a list of bands from
 * TemperatureLegend, a unit label and a button that slides the list away and back. Construction
 * inflates the layout and wires everything once through loadData. The collapsed flag and the
 * toggle icon stay in step, so each click flips both together with the chart's visibility.
 */
package com.talletra.weather.free.app.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.radar.RadarHost;
import com.talletra.weather.free.app.activities.radar.adapter.TemperatureChartAdapter;
import com.talletra.weather.free.app.base.BaseFrameView;
import com.talletra.weather.free.app.utils.radar.TemperatureLegend;
import com.talletra.weather.free.app.models.AppSettings;
import com.talletra.weather.free.app.models.radar.RadarModel;

import java.util.ArrayList;
import java.util.List;

public class TemperatureView extends BaseFrameView implements View.OnClickListener {

    private RecyclerView recyclerView;
    private TemperatureChartAdapter adapter;
    private boolean collapsed = false;

    /**
     * Replaced in loadData by the list TemperatureLegend returns; the adapter is given that same
     * reference.
     */
    private List<RadarModel> models = new ArrayList<>();

    private Context context;

    // View
    private View rootView;
    private LinearLayout chartContainer;
    private ImageView toggleIcon;
    private TextView unitLabel;
    private FrameLayout toggleButton;

    // Animation
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;

    private RadarHost host;
    private AppSettings settings;

    public TemperatureView(Context context,
                           RadarHost host,
                           AppSettings settings) {
        super(context);
        this.context = context;
        this.host = host;
        this.settings = settings;
        // Runs after context, host and settings are set, because the base constructor executes
        // before these assignments and loadData reads context and settings.
        initView();
    }

    public void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_temperature_radar, null);
        addView(rootView);
        loadData();
    }


    @Override
    protected void loadData() {

        // The clear acts on the list the field held before, which is empty on the first call; the
        // next line then swaps in a new list.
        models.clear();
        models = TemperatureLegend.getModels();

        toggleIcon = (ImageView) rootView.findViewById(R.id.iv_menu_chart_radar);
        chartContainer = (LinearLayout) rootView.findViewById(R.id.view_temperature_radar);
        toggleButton = (FrameLayout) rootView.findViewById(R.id.btn_menu_chart_radar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_temperature_radar);
        unitLabel = (TextView) rootView.findViewById(R.id.tv_type_temperate_radar);
        // Must be created after models is reassigned, or it would hold the earlier list.
        adapter = new TemperatureChartAdapter(context, models, settings);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Only the toggle button is wired to this listener, so onClick handles just its id.
        toggleButton.setOnClickListener(this);

        // Any value other than "F", ignoring case, shows the Celsius label.
        if(settings.temperature.equalsIgnoreCase("F")) {
            unitLabel.setText("° F");
        }else {
            unitLabel.setText("° C");
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.btn_menu_chart_radar:
                // Both animations are loaded anew on every click, so each toggle starts from a
                // fresh instance.
                slideUpAnimation = AnimationUtils.loadAnimation(context,
                        R.anim.slide_up);
                slideDownAnimation = AnimationUtils.loadAnimation(context,
                        R.anim.slide_down);
                // The first click sets collapsed to true and hides the chart. INVISIBLE keeps its
                // space in the layout; the next click shows it again.
                collapsed = !collapsed;
                if (collapsed) {
                    // Collapsing pairs the widen icon with slide_up before hiding the chart.
                    toggleIcon.setImageResource(R.drawable.ic_button_widen);
                    chartContainer.setAnimation(slideUpAnimation);
                    chartContainer.setVisibility(View.INVISIBLE);
                } else {
                    // Expanding pairs the compact icon with slide_down before showing the chart.
                    toggleIcon.setImageResource(R.drawable.ic_button_compact);
                    chartContainer.setAnimation(slideDownAnimation);
                    chartContainer.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
