/*
 * Builds a two-column menu of radar types, restores the saved selection and lets the user pick
 * another. A pick only takes effect with a network connection. The choice is then saved to
 * preferences, shown in the adapter and passed to the host.
 */
package com.talletra.weather.free.app.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.radar.RadarHost;
import com.talletra.weather.free.app.activities.radar.adapter.DropMenuAdapter;
import com.talletra.weather.free.app.base.BaseFrameView;
import com.talletra.weather.free.app.utils.radar.RadarConfig;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.radar.RadarType;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarMenuView extends BaseFrameView implements RadarTypeListener {

    private RecyclerView recyclerView;
    private DropMenuAdapter adapter;

    private List<RadarType> types = new ArrayList<>();
    /**
     * Holds the type string, not the object; it starts from the saved preference and changes with
     * each accepted pick.
     */
    private String selectedType = "";

    private RadarHost host;
    private Context context;

    // View
    private View rootView;

    public RadarMenuView(Context context, RadarHost host) {
        super(context);
        this.host = host;
        this.context = context;
        // Called only after context is assigned, because the super constructor runs first and
        // loadData needs it.
        initView();
    }

    public void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);
        // loadTypes must run first, because the adapter built in loadData takes the filled list
        // and selectedType.
        loadTypes();
        loadData();
    }

    private void loadTypes() {
        types.clear();
        types.addAll(RadarConfig.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // With no saved choice, the first configured type becomes the default and is saved at
        // once; RadarConfig must return at least one type or get(0) throws.
        if (selectedType.isEmpty()) {
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void loadData() {
        adapter = new DropMenuAdapter(context, types, this, selectedType);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTypeSelected(RadarType radarType) {


        // When offline, a toast is shown and the selection, preference and host all keep their old
        // state.
        if (!UtilsLib.isNetworkConnect(context)){
            UtilsLib.showToast(context,context.getString(R.string.network_not_found));
        }else{
            selectedType = radarType.type;
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            host.onRadarTypeChanged(radarType);
        }
    }
}
