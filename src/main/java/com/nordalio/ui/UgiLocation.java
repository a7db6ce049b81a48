package com.nordalio.ui;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nordalio.api.Util;

//
// this utility is meant to simplify the interactions with google play's location API.
// most application never want to interact with the location API at the level of individual
// notifications or polling -- an application wants to know when a location of sufficient
// accuracy is available.
// this class checks once per second until the accuracy is good enough or the caller cancels,
// reporting the current wait reason each second.
//
// third-parties are responsible for asking to turn on gps (for example, by putting up a dialog),
// because they have the best sense of the urgency.
//
public class UgiLocation {

    /**
     * A fix counts only when its reported accuracy is strictly below this radius.
     */
    private static final int DESIRED_ACCURACY_METERS = 100;

    /**
     * All state is static, so only one start loop per process is meaningful; a second start resets
     * the flags shared with the first.
     */
    private static boolean doCancel;
    private static GoogleApiClient googleApiClient;
    private static LocationListener locationListener;
    private static Location lastLocation;
    private static boolean calledRequestLocationUpdates;

    public interface StartLocationServicesEachSecond {
        public void exec(String waitreason);
    }

    public interface StartLocationServicesCompletion {
        public void exec(boolean success);
    }

    public static void startLocationServices(Context context, StartLocationServicesCompletion completion, StartLocationServicesEachSecond eachSecond) {
        // Cleared before the loop so a cancel from a previous run doesn't stop this one at once.
        calledRequestLocationUpdates = false;
        doCancel = false;
        // The client and listener are built once and reused; the context of the first call is the
        // one kept.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                }
            };
        }
        start_loop(completion, eachSecond);
    }
    /**
     * Runs once now and then re-posts itself every 1000 ms until a good fix arrives or a cancel is
     * seen.
     */
    private static void start_loop(final StartLocationServicesCompletion completion, final StartLocationServicesEachSecond eachSecond) {
        // Cancel takes effect only at the next tick, so completion(false) can come up to a second
        // after cancelStartLocationServices.
        if (doCancel) {
            if (calledRequestLocationUpdates) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                calledRequestLocationUpdates = false;
            }
            completion.exec(false);
        } else {
            String waitreason = "waiting for location service";
            if (googleApiClient.isConnected()) {
                waitreason = "waiting for valid location";
                // Updates are requested only once per start, on the first tick after the client
                // connects.
                if (!calledRequestLocationUpdates) {
                    calledRequestLocationUpdates = true;
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setInterval(500);
                    locationRequest.setFastestInterval(500);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                }
                // lastLocation survives across starts, so a fix left from an earlier run can
                // complete this one at once.
                Location location = getLocation();
                // The successful path returns without removing updates; callers stop them with
                // stopLocationServices.
                if ((location != null) && (location.getAccuracy() < DESIRED_ACCURACY_METERS)) {
                    completion.exec(true);
                    return;
                } else {
                    if (location != null) {
                        // For example accuracy 250.4 gives "Accuracy: 250M, looking for 100M".
                        waitreason = String.format("Accuracy: %.0fM, looking for %dM", location.getAccuracy(), DESIRED_ACCURACY_METERS);
                    }
                }
            }
            eachSecond.exec(waitreason);
            Util.runOnMainThreadDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    start_loop(completion, eachSecond);
                }
            });
        }
    }

    /**
     * Only sets a flag; the running loop sees it on its next tick.
     */
    public static void cancelStartLocationServices() {
        doCancel = true;
    }

    public static void stopLocationServices() {
        if (calledRequestLocationUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
        }
        calledRequestLocationUpdates = false;
    }

    public static Location getLocation() {
        return lastLocation;
    }

    public static String debugLocationString(Location location) {
        return
            location==null
            ?   "(null)"
            :   String.format("%s: lat: %.4f, long: %.4f, alt: %.0f, acc: %.0f",
                location.getProvider(),
                location.getLatitude(),
                location.getLongitude(),
                location.getAltitude(),
                location.getAccuracy());
    }


}
