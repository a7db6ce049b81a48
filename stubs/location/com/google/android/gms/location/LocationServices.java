/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices
 * (play-services-location). Part of the location stand-in in stubs/location: the fused location
 * API hands on to Android's LocationManager (GPS provider); see FusedLocationProviderApi.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The entry point to the location APIs.
 */
public class LocationServices
{
    /**
     * Added to a GoogleApiClient to use the location APIs.
     */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices()
    {
    }
}
