/*
 * Shows the user's saved addresses in a list and lets them switch automatic current-location
 * detection, add an address through SearchLocationActivity, and remove addresses in a delete mode.
 * Each time the list may have changed (a search result or an adapter callback), it is read again
 * from Preference and a new LocationAdapter is built around it. Every change sets
 * addressListChanged, refreshes the widgets and restarts NotificationService when the ongoing
 * notification is on. On leaving, the caller gets RESULT_OK and, if anything changed, the
 * KEY_ADDRESS_LIST_BE_CHANGED extra. Leaving through back or the toolbar is refused while there
 * are no saved addresses and auto-detection is off.
 */
package com.talletra.weather.free.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.c.a.b_2;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.adapters.LocationAdapter;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.service.NotificationService;
import com.talletra.weather.free.app.utils.AdLoader;
import com.talletra.weather.free.app.utils.ScreenUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.ItemClickListener;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends ActivityContextHolder implements LocationAdapter.LocationChangeListener, ItemClickListener {
    Toolbar toolbar;

    private LocationAdapter locationAdapter;
    private LinearLayout bannerLayout,addLocationLayout;
    private ImageView editButton,deleteButton;
    private ToggleButton currentLocationToggle;
    private RecyclerView locationList;
    /**
     * Reloading replaces this list with a new object rather than changing it in place, so each
     * reload also builds a new adapter around it.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private Address selectedAddress;
    /**
     * Set by enterDeleteMode and cleared by the delete button when nothing is selected; every new
     * adapter is built with its current value.
     */
    private boolean deleteMode = false;
    /**
     * addressListChanged is set by the toggle, by a search result and by onDataChanged, and is
     * never cleared here. Once it is true, every result sent back carries the change extra.
     */
    private boolean currentLocationEnabled = false, addressListChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b_2.a(this);
        setContentView(R.layout.activity_history_location);
        // The overlay view is given the height ScreenUtils reports for the status bar.
        LinearLayout statusBar = (LinearLayout) findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
        lp.height = ScreenUtils.getStatusBarHeight(this);
        statusBar.setLayoutParams(lp);
        // initViews must run first because it assigns bannerLayout, which setupBanner passes to
        // AdLoader.
        initViews();
        setupBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    private void setupBanner() {

        AdLoader.loadAd(bannerLayout, WeatherAds.bannerMyLocation);
    }
    private void initViews() {
        // A null list and an empty list are treated the same and both give a new empty list.
        if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0){
            addressList = Preference.getAddressList(this);
        } else {
            addressList = new ArrayList<Address>();
        }

        // Only the first saved address is picked, and only when the list is not empty.
        if (addressList.size() > 0) {
            selectedAddress = addressList.get(0);
        }

        toolbar = (Toolbar)findViewById(R.id.toolbar_edit);
        bannerLayout = (LinearLayout)findViewById(R.id.ll_banner_edit);
        addLocationLayout = (LinearLayout)findViewById(R.id.ll_add_location);
        currentLocationToggle = (ToggleButton)findViewById(R.id.tg_current_location);
        editButton = (ImageView)findViewById(R.id.iv_edit_location);
        deleteButton = (ImageView)findViewById(R.id.iv_delete_location);
        locationList = (RecyclerView)findViewById(R.id.rv_my_location);

        // The activity is passed as the context and as both listeners, so onDataChanged,
        // onAddressSaved and onItemClick are called back here.
        locationAdapter = new LocationAdapter(this, addressList, deleteMode, this,this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false);
        locationList.setLayoutManager(layoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(locationAdapter);
        locationAdapter.notifyDataSetChanged();

        deleteButton.setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The auto-detection setting is stored under KEY_CURRENT_LOCATION. The label is white
        // while it is on and black while it is off.
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());

        // The checked state is set before the listener is attached, so restoring it does not save
        // the preference again or refresh anything.
        currentLocationToggle.setChecked(currentLocationEnabled);
        final TextView autoDetectionText = (TextView)findViewById(R.id.auto_detection_text);
        if (currentLocationEnabled){
            autoDetectionText.setTextColor(Color.WHITE);
        } else {
            autoDetectionText.setTextColor(Color.BLACK);
        }
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching auto-detection counts as a list change, so the caller is told to
                // reload.
                addressListChanged = true;
                if (isChecked) {
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                    currentLocationEnabled = true;
                    autoDetectionText.setTextColor(Color.WHITE);

                } else {
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getActivityContext());
                    currentLocationEnabled = false;
                    autoDetectionText.setTextColor(Color.BLACK);

                }

                // These run after the preference is saved, so the widgets and the notification see
                // the new setting.
                WeatherUtils.refreshWidgets(getActivityContext());
                refreshNotificationService();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterDeleteMode();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no rows selected, a press leaves delete mode and hides this button. With a
                // selection, it hands the delete to the adapter.
                if (locationAdapter != null) {
                    if (locationAdapter.isSelectionEmpty()){
                        deleteMode = false;
                        deleteButton.setVisibility(View.GONE);
                        locationAdapter.setEditMode(false);

                    } else {
                        locationAdapter.confirmDelete(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the only one onActivityResult handles.
                startActivityForResult(intent, 115);
            }
        });

        editButton.setVisibility(View.GONE);
    }

    // Interface ===============================================================================
    @Override
    public synchronized void onAddressSaved() {
        finishWithResult();
    }

    private void finishWithResult() {
        // Leaving needs at least one saved address or auto-detection switched on. For example,
        // with an empty list and the toggle off, the toast is shown and the activity stays open.
        boolean autoDetectLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        if ((Preference.getAddressList(getActivityContext()) != null && Preference.getAddressList(getActivityContext()).size() != 0) || autoDetectLocation ){
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            if (addressListChanged){
                // The key and the value are the same string, so the caller only needs to check
                // that the extra is present.
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
            overridePendingTransition(R.anim.left_to_right_anim,R.anim.right_to_left_anim);
        } else {
            Toast.makeText(getActivityContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search returns another result code and leaves the list untouched.
        if (resultCode == RESULT_OK){
            switch (requestCode) {
                case 115:
                    addressListChanged = true;

                    if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                        addressList = Preference.getAddressList(this);
                    } else {
                        addressList = new ArrayList<Address>();
                    }

                    // The selection is taken from the old adapter and put on the new one, so rows
                    // picked in delete mode stay picked after the rebuild.
                    List selectedItems = new ArrayList<>();
                    if (locationAdapter != null){
                        selectedItems = locationAdapter.getSelected();
                    }
                    locationAdapter = new LocationAdapter(this, addressList, deleteMode, this, this);
                    locationAdapter.setSelected(selectedItems);
                    locationList.setAdapter(locationAdapter);
                    locationAdapter.notifyDataSetChanged();

                    // If the reloaded list is empty, both buttons are hidden.
                    if ((Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0)) {
                        editButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        if (deleteMode) {
                        }
                    }

                    WeatherUtils.refreshWidgets(getActivityContext());

                    refreshNotificationService();
                    break;
            }
        }
    }

    private void refreshNotificationService(){
        // The service is started only when the KEY_NOTIFICATION_ONGOING preference is true.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)){
            startService(new Intent(this, NotificationService.class));
        }
    }
    private void enterDeleteMode(){
        // The guard makes repeated presses do nothing once delete mode is on.
        if (!deleteMode){
            deleteMode = true;
            editButton.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));

            // An existing adapter only has its mode switched. A new one is created only if none
            // exists.
            if (locationAdapter == null){
                locationAdapter = new LocationAdapter(this, addressList, deleteMode, this, this);
                locationList.setAdapter(locationAdapter);
            } else {
                locationAdapter.setEditMode(deleteMode);
            }
            locationAdapter.notifyDataSetChanged();


        }

    }

    @Override
    public void onItemClick(View view, int position, boolean isLongClick) {
        switch (view.getId()){
            // Tapping a row returns that address's formatted text without the empty-list check in
            // finishWithResult. The position indexes addressList, the same list the adapter was
            // built from.
            case R.id.ll_my_location:
                Intent intent = new Intent();
                if (addressListChanged){
                    intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                }
                intent.putExtra("KEY_FORMATTED_ADDRESS", addressList.get(position).getFormatted_address());
                setResult(RESULT_OK, intent);
                finish();
                break;

        }

    }

    @Override
    public void onBackPressed() {
        // finishWithResult finishes the activity, or shows the toast and stays.
        finishWithResult();

    }

    @Override
    public void onDataChanged() {
        // Only in delete mode is the list reloaded from Preference and the adapter rebuilt.
        // Otherwise the emptiness check below uses the list already held.
        if (deleteMode) {

            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                addressList = Preference.getAddressList(this);
            } else {
                addressList = new ArrayList<Address>();
            }

            locationAdapter = new LocationAdapter(this, addressList, deleteMode, this, this);
            locationList.setAdapter(locationAdapter);

        }
        addressListChanged = true;
        // With no addresses left, both the edit and delete buttons are hidden.
        if (addressList.size() == 0) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            if (deleteMode) {
            }
        }

        WeatherUtils.refreshWidgets(getActivityContext());
        refreshNotificationService();
    }

}
