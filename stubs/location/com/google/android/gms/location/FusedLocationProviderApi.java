/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
 * (play-services-location), which only works by binding to the Google Play services app. Part of
 * the location stand-in in stubs/location: it hands each request on to Android's LocationManager
 * with the GPS provider, so under Robolectric a location set through ShadowLocationManager
 * reaches the listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests and removes location updates; reached through {@link LocationServices#FusedLocationApi}.
 */
public class FusedLocationProviderApi
{
    /**
     * The Android listener registered for each listener given to requestLocationUpdates.
     */
    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi()
    {
    }

    /**
     * Updates arrive on the main thread, at most once per the request's interval.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
    {
        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        removeLocationUpdates(client, listener);
        registered.put(listener, androidListener);
        // Works whether or not the client is connected, unlike Play services, which throws
        // IllegalStateException when it is not. Updates always come on the main looper rather than
        // the caller's.
        locationManager(client).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, request.getInterval(), 0f, androidListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
    {
        android.location.LocationListener androidListener = registered.remove(listener);
        if (androidListener != null) {
            locationManager(client).removeUpdates(androidListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client)
    {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
