/*
 * Turns each edit of the search box into a new result list. Famous cities from the local store
 * that match are added at once. Then, when the device is online, the server's place search adds
 * its hits as they arrive. Both sources go through addResult, which drops names already listed.
 * The adapter holds the same list, so notifyDataSetChanged after each change redraws it. Tapping a
 * row appends that place to the saved places and returns RESULT_OK to the caller.
 */
package com.talletra.weather.free.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.adapters.LocationSearchAdapter;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.Preference;
import com.talletra.weather.free.app.models.FamousCity;
import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.location.Geometry;
import com.talletra.weather.free.app.models.location.Location;
import com.talletra.weather.free.app.models.search.SearchAddress;
import com.talletra.weather.free.app.models.search.SearchAddressEntity;
import com.talletra.weather.free.app.network.ResultCallback;
import com.talletra.weather.free.app.network.UrlBuilder;
import com.talletra.weather.free.app.network.VolleyRequests;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds a place by name among the famous cities and through the server's place search; a picked
 * row is saved as a new address and the screen finishes with RESULT_OK.
 */
public class SearchLocationActivity extends AppCompatActivity implements ItemClickListener {
    /**
     * Shared with the adapter by reference; it is cleared and refilled in place, never replaced,
     * so the adapter always sees the current entries.
     */
    private ArrayList<Address> results = new ArrayList<>();
    private LocationSearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        EditText searchText = (EditText) findViewById(R.id.et_search_location);
        ListView resultList = (ListView) findViewById(R.id.lv_search_location);
        adapter = new LocationSearchAdapter(this, results, this);
        resultList.setAdapter(adapter);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so "  par " searches the same as "par".
                search(s.toString().trim());
            }
        });
    }

    private void search(final String text) {
        results.clear();
        // An empty query leaves the list cleared and sends no request.
        if (!text.isEmpty()) {
            // Locale.US keeps lower-casing the same whatever the device language; the server gets
            // the text as typed, not lower-cased.
            String query = text.toLowerCase(Locale.US);
            List<FamousCity> cities = ApplicationModules.getInstants().getFamousCities(this);
            if (cities != null) {
                for (FamousCity city : cities) {
                    // Substring match on either name, e.g. query "lon" matches any city whose
                    // search or display name contains "lon" in any letter case.
                    if (city.search_name.toLowerCase(Locale.US).contains(query)
                            || city.address_name.toLowerCase(Locale.US).contains(query)) {
                        addResult(city.address_name, city.latitude, city.longitude);
                    }
                }
            }
            if (WeatherUtils.isNetworkConnected(this)) {
                new VolleyRequests().requestGetWithCallback(UrlBuilder.searchUrl(text), "SEARCH_LOCATION", true,
                        new ResultCallback() {
                            @Override
                            public void onResult(boolean success, Object result) {
                                // The success flag isn't read; whatever arrives is handed to the
                                // parser as text.
                                onSearchResult(String.valueOf(result));
                            }
                        });
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void onSearchResult(String json) {
        // Parse failures are swallowed, so a bad reply leaves the local matches in the list as
        // they were.
        try {
            SearchAddress searchAddress = new Gson().fromJson(json, SearchAddress.class);
            // A reply without results adds nothing and skips the redraw.
            if (searchAddress.results == null) {
                return;
            }
            for (SearchAddressEntity entity : searchAddress.results) {
                addResult(entity.address_name, entity.latitude, entity.longitude);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    private void addResult(String name, double lat, double lng) {
        // Linear scan on the display name, so a server hit whose name equals a famous city already
        // listed is dropped and the local entry stays.
        for (Address address : results) {
            if (address.getFormatted_address().equals(name)) {
                return;
            }
        }
        Address address = new Address();
        address.setFormatted_address(name);
        // Only the name and the coordinates are filled in; every other field of the Address keeps
        // its default.
        address.setGeometry(new Geometry(new Location(lat, lng)));
        results.add(address);
    }

    @Override
    public void onItemClick(View view, int position, boolean isLongClick) {
        // position indexes results directly, which matches the rows because the adapter shows this
        // same list.
        Preference.addAddress(this, results.get(position));
        setResult(RESULT_OK);
        finish();
    }
}
