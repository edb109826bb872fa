/*
 * Shows radar types as clickable rows and highlights the one whose type string matches the current
 * selection. A row click only reports its type to the listener. The highlight moves when the owner
 * then calls setSelectedType, which rebinds every row. The type list is held by reference, not
 * copied.
 */
package com.talletra.weather.free.app.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.activities.radar.view.RadarTypeListener;
import com.talletra.weather.free.app.models.radar.RadarType;

import java.util.List;

public class DropMenuAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<RadarType> types;
    private RadarTypeListener listener;
    /**
     * Compared case-insensitively against each RadarType.type in bindItem; a value that matches no
     * type leaves every row unhighlighted.
     */
    private String selectedType = "";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DropMenuHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DropMenuAdapter(Context context,
                           List<RadarType> types,
                           RadarTypeListener listener,
                           String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    /**
     * notifyDataSetChanged rebinds all visible rows, so both the old and the new selected row
     * repaint.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }

    /**
     * viewType plays no part because getItemViewType always returns 0, so every row uses the same
     * layout.
     */
    public DropMenuHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new DropMenuHolder(view);
    }

    public void bindItem(DropMenuHolder h, int position) {
        final RadarType type = types.get(position);
        h.titleView.setText(type.title);

        // Both branches set the icon, background and text color, so a recycled row never keeps the
        // look of its previous item.
        if (type.type.equalsIgnoreCase(selectedType)) {
            h.iconView.setImageResource(type.iconActive);
            h.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            h.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            h.iconView.setImageResource(type.icon);
            h.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar);
            h.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // A new listener is set on every bind and captures this row's final type, so a recycled
        // holder reports the item it now shows.
        h.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTypeSelected(type);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Looks up the three child views once at creation so bindItem can reuse them without searching
     * again.
     */
    public class DropMenuHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ViewGroup containerView;

        public DropMenuHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            this.containerView = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }

}
