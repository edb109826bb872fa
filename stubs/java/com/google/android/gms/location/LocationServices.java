/* Stand-in for Play services' location entry point. */
package com.google.android.gms.location;

public class LocationServices {
    /**
     * A bare Object, whereas Play services' API is an Api instance.
     */
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
