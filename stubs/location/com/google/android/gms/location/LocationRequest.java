/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest
 * (play-services-location). Part of the location stand-in in stubs/location: it holds the update
 * interval that FusedLocationProviderApi hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

/**
 * How often, and how accurately, locations are wanted.
 */
public class LocationRequest
{
    /**
     * The most accurate locations available; the stand-in always uses the GPS provider.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;

    public LocationRequest()
    {
    }

    public LocationRequest setInterval(long millis)
    {
        // A negative interval is kept as given, unlike Play services, which throws
        // IllegalArgumentException for it.
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    long getInterval()
    {
        return interval;
    }
}
