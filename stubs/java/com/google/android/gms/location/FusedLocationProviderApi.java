/*
 * Stand-in for Play services' fused location: answers with Android's last known fix (GPS, then
 * network, then any provider), delivered on the main looper; no fix, no answer.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {

    /**
     * The request is ignored and nothing is returned, whereas Play services honours priority and
     * intervals, returns a PendingResult and keeps delivering fixes.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        LocationManager manager = (LocationManager) client.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> all = manager.getAllProviders();
        List<String> order = new ArrayList<>();
        order.add(LocationManager.GPS_PROVIDER);
        order.add(LocationManager.NETWORK_PROVIDER);
        order.addAll(all);
        Location found = null;
        for (String provider : order) {
            if (all.contains(provider)) {
                found = manager.getLastKnownLocation(provider);
                if (found != null) {
                    break;
                }
            }
        }
        if (found != null) {
            final Location fix = found;
            client.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(fix);
                }
            });
        }
    }
}
