/*
 * Feeds address search results to a list widget, showing each formatted address and reporting the
 * tapped position to the ItemClickListener. getView reuses convertView when one is given. It keeps
 * the looked-up views in a SearchViewHolder stored as the view's tag.
 */
package com.talletra.weather.free.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.weather.ItemClickListener;

import java.util.ArrayList;

public class LocationSearchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener listener;

    public LocationSearchAdapter(Context context, ArrayList<Address> addresses, ItemClickListener
            listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }


    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;

        // Views are inflated and looked up only when no recycled view is offered. Inflating with a
        // null root means the item layout's own root layout params are not applied.
        if (convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_search_location, null);

            holder.infoText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);

        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        final Address address = addresses.get(position);
        holder.infoText.setText(address.getFormatted_address());

        // The listener is replaced on every call, so a recycled row reports its current position.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position, false);
            }
        });
        return convertView;
    }

    public class SearchViewHolder {
        TextView infoText;
        LinearLayout container;
    }
}
