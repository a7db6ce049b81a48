/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base),
 * which only works by binding to the Google Play services app. Part of the location stand-in in
 * stubs/location: it names an API that GoogleApiClient.Builder.addApi takes
 * (LocationServices.API), and nothing more.
 */
package com.google.android.gms.common.api;

/**
 * Names one API a {@link GoogleApiClient} is built with.
 */
public final class Api<O extends Api.ApiOptions>
{
    /**
     * Options an API is added with.
     */
    public interface ApiOptions
    {
        /**
         * Options of an API that takes none.
         */
        public interface NoOptions extends ApiOptions
        {
        }
    }

    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
