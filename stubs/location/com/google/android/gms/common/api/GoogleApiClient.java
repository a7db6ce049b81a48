/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
 * (play-services-base), which only works by binding to the Google Play services app. Part of the
 * location stand-in in stubs/location: the client connects at once and only keeps the context
 * that LocationServices.FusedLocationApi hands on to Android's LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * A client of the (stand-in) Google Play services APIs.
 */
public class GoogleApiClient
{
    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context)
    {
        this.context = context;
    }

    /**
     * There is no service to bind to, so the client is connected as soon as this returns.
     */
    public void connect()
    {
        connected = true;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * The application context the client was built with.
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * Builds a {@link GoogleApiClient} for a context.
     */
    public static final class Builder
    {
        private final Context context;

        public Builder(Context context)
        {
            // As with the real client, the application context is kept, not the caller's activity.
            Context app = context.getApplicationContext();
            this.context = (app != null) ? app : context;
        }

        /**
         * The stand-in serves every API it has, so the API added is not recorded.
         */
        public Builder addApi(Api<? extends Api.ApiOptions.NoOptions> api)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            // Builds even when no API was added, unlike Play services, which throws
            // IllegalArgumentException from build() in that case.
            return new GoogleApiClient(context);
        }
    }
}
