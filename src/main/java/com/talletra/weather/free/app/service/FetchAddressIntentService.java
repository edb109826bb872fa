package com.talletra.weather.free.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.talletra.weather.free.app.utils.GeoPlaceStore;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes the location from the intent and sends the text to the supplied ResultReceiver:
 * code 0 with a name, or 1 with "No address found". Successful lookups are stored keyed by
 * coordinates rounded to four decimals, and that store is the fallback.
 */
public class FetchAddressIntentService extends IntentService {

    protected ResultReceiver resultReceiver;

    /**
     * Default constructor.
     */
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, falls back to the stored place for the location.
     * <p/>
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Location location;
            try {
                // Get the location passed to this service through an extra.
                location = intent.getParcelableExtra("com.talletra.weather.free.app.LOCATION_DATA_EXTRA");
            } catch (Exception e) {
                return;
            }
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                // If the location or receiver extra is missing, the resulting exception ends in
                // the catch blocks below and no result is sent.
                resultReceiver = intent.getParcelableExtra("com.talletra.weather.free.app.RECEIVER");

                List<Address> addresses = null;

                try {
                    // An I/O or argument failure leaves addresses null, which falls through to the
                    // stored-place lookup.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            // Get just a single address.
                            1);
                } catch (IOException | IllegalArgumentException ioException) {
                    // Catch network or other I/O problems.
                }
                // "#.####" keeps at most four decimals and drops trailing zeros, e.g. 21.028511
                // becomes "21.0285" and 105.8 stays "105.8". lookupAddressFromLocation uses the
                // same pattern so its keys match what is saved here.
                DecimalFormat df = new DecimalFormat("#.####");
                Address address;
                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    lookupAddressFromLocation(location);
                    return;
                }
                address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<>();
                ArrayList<String> shortAddressFragments = new ArrayList<>();

                // Fetch the address lines using getAddressLine,
                // join them, and send them to the thread.
                try {
                    // An exception stops collection but keeps the lines gathered so far.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                } catch (Exception e) {
                }
                // The short name is the last two fragments. With two or fewer fragments it is
                // empty text, and that empty text is what gets sent when full addresses are off.
                if (addressFragments.size() > 2) {
                    shortAddressFragments.add(addressFragments.get(addressFragments.size() - 2));
                    shortAddressFragments.add(addressFragments.get(addressFragments.size() - 1));
                }
                String fullAddressName = TextUtils.join(", ", addressFragments);
                String shortAddressName = TextUtils.join(", ", shortAddressFragments);
                if (!WeatherUtils.useFullAddress(this)) {
                    sendResult(0, shortAddressName);
                } else {
                    sendResult(0, fullAddressName);
                }

                // Saved only after the result has been sent.
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(location.getLatitude());
                geoPlace.longitude = df.format(location.getLongitude());
                geoPlace.full_address_name = fullAddressName;
                geoPlace.short_address_name = shortAddressName;
                GeoPlaceStore.saveGeoPlace(this, geoPlace);
            } catch (Exception e) {
                try {
                    lookupAddressFromLocation(location);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Looks up the stored place using the same four-decimal keys as the save above.
     */
    private void lookupAddressFromLocation(Location location){
        DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace geoPlace = GeoPlaceStore.getGeoPlace(this, df.format(location.getLatitude()),df.format(location.getLongitude()));
        if(geoPlace != null){

            if(!WeatherUtils.useFullAddress(this)){
                sendResult(0, geoPlace.short_address_name);
            }
            else{

                sendResult(0, geoPlace.full_address_name);
            }


        }
        else{
            sendResult(1, "No address found");
        }
    }
    /**
     * Sends a resultCode and message to the receiver.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.talletra.weather.free.app.RESULT_DATA_KEY", message);
        // Throws when the intent carried no receiver.
        resultReceiver.send(resultCode, bundle);
    }
}
