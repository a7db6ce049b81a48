/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener
 * (play-services-location). Part of the location stand-in in stubs/location.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the locations requested with {@link FusedLocationProviderApi#requestLocationUpdates}.
 */
public interface LocationListener
{
    public void onLocationChanged(Location location);
}
