/*
 * Lists saved addresses in two modes. Normally each row shows a delete icon, and a row tap goes to
 * the ItemClickListener. In edit mode the icons are hidden, and a tap toggles the row's formatted
 * address in a selection list, with selected rows highlighted. Deletes pass through a confirmation
 * dialog, remove data through Preference, and then call LocationChangeListener.onDataChanged.
 */
package com.talletra.weather.free.app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean editMode = false;
    /**
     * Selection is kept by formatted address string, not by position, so it stays valid when rows
     * move. Rows with equal text are selected together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private ItemClickListener clickListener;
    private LocationChangeListener changeListener;

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean editMode,
                           ItemClickListener listener, LocationChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.clickListener = listener;
        this.changeListener = changeListener;
    }

    public List<String> getSelected() {
        return selectedAddresses;
    }

    /**
     * The given list replaces the current one, so later toggles and the clear in setEditMode
     * change the caller's list itself.
     */
    public void setSelected(List<String> selected){
        this.selectedAddresses = selected;
    }

    /**
     * Switching mode always empties the selection and rebinds every row, so icons and highlights
     * match the new mode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        bindItem(holder, position);
    }


    public LocationViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent,
                false);
        return new LocationViewHolder(view);
    }

    public void bindItem(LocationViewHolder holder, final int position) {
        // The background is reset to transparent first because holders are recycled. Otherwise a
        // row could keep the highlight of an address bound to it earlier.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (editMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }


        holder.addressText.setText(addresses.get(position).getFormatted_address());
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    // In edit mode a tap only changes the selection and never reaches the
                    // ItemClickListener.
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    clickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    private void toggleSelection(String selected) {
        if (selectedAddresses.contains(selected)) {
            selectedAddresses.remove(selected);
        } else {
            selectedAddresses.add(selected);
        }
        // All rows rebind so the toggled row's highlight updates.
        notifyDataSetChanged();
    }

    /**
     * The mode is read when the positive button is pressed, not when the dialog opens. In edit
     * mode every selected address is deleted; otherwise only the row at position is.
     */
    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);

        // Add the buttons
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener
                () {
            public void onClick(DialogInterface dialog, int id) {
                if (editMode) {
                    deleteSelected();
                } else {
                    removeAddress(position);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });

        builder.show();
    }

    private void deleteSelected() {
        // Each selected address is removed from storage by its text. The adapter's own addresses
        // list is not changed here, so onDataChanged is the only signal that the stored set
        // shrank.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(this.context, selectedAddresses.get(i));

        }
        selectedAddresses.clear();

        changeListener.onDataChanged();

    }

    private void removeAddress(final int position) {
        // The list and Preference are both cut at the same index, which holds only while their
        // orders match. notifyItemRangeChanged rebinds the rows after the gap so their click
        // handlers capture the new positions. For example, removing index 1 of 4 leaves 3 items
        // and rebinds from index 1.
        addresses.remove(position);
        Preference.removeAddressAt(context, position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, addresses.size());
        changeListener.onDataChanged();
    }


    @Override
    public int getItemCount() {
        return this.addresses.size();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            this.addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            this.deleteIcon = (ImageView) itemView.findViewById(R.id.ivDelete);
            this.container = (LinearLayout) itemView.findViewById(R.id.ll_my_location);

        }
    }

    /**
     * Called after any delete so the owner can react to the changed address data.
     */
    public interface LocationChangeListener {
        void onDataChanged();
    }
}
