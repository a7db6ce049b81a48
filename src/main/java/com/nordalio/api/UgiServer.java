/*
 * Sends JSON requests to a remote server through one shared instance, building each URL from a
 * settable base plus a method path. apiGet and apiPost log the request at the current debug level
 * and pass to apiCommonJson, which wraps apiGeneric. apiGeneric hands the request to
 * Util.loadUrlAsync and forwards the raw reply. apiCommonJson turns a 200 reply into an object
 * with Gson and turns anything else into null data. Every method reads the shared serverUrlBase
 * and debugLevel when it runs, including inside the asynchronous callbacks.
 */
package com.nordalio.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 *  <P>This class is part of the internal implementation of the Ugi API.
 */
public class UgiServer
{
    /**
     * Returns the instance built in the static initializer; the constructor is private, so every
     * caller shares one URL base and one debug level.
     */
    public static UgiServer getSingleton()
    {
        return singleton;
    }


    /**
     * Checks compare ordinals with >=, so each level includes the output of every level above it;
     * reordering these constants changes which logs appear.
     */
    public enum DebugLevels
    {
        None,           // No debug output whatsoever
        Error,          // Errors (including server errors) only
        OneLine,        // Additionally the path of each request
        Data,           // Additionally the data sent and received
        Verbose         // Additionally verbose output from the URL loader
    }


    /**
     *  <P>Allows the specification of an alternate URL base to use for testing.</P>
     */
    public void setServerUrlBase(String urlBase)
    {
        // Read only when apiGeneric builds a URL, so requests already started keep the old base.
        this.serverUrlBase = urlBase;
    }


    /**
     *  <p>Sets the debug level. Default is DebugLevels.None.</p>
     */
    public void setDebugLevel(final DebugLevels level)
    {
        // Also read inside completion callbacks, so a change made while a request is in flight
        // affects how its reply is logged.
        this.debugLevel = level;
    }


    //
    //  CONSTRUCTION
    //


    private static final UgiServer singleton;
    static {
        singleton = new UgiServer();
    }


    //
    //  GETTING DATA FROM THE SERVER
    //


    public interface ApiGenericCompletion
    {
        public void exec(byte[] data, int responseCode, String responseMessage);
    }

    public void apiGeneric(
            final String methodPath,
            final String httpMethodName,
            final byte[] data,
            final ApiGenericCompletion completion)
    {
        // The path is appended to the base exactly as given, with no separator added between them.
        Util.loadUrlAsync(
                this.serverUrlBase + methodPath,
                httpMethodName,
                data,
                "application/json; charset=utf-8",
                (this.debugLevel.ordinal() >= DebugLevels.Verbose.ordinal()),
                new Util.LoadUrlCompletion() {
                    public void exec(byte[] result, int responseCode, String responseMessage) {
                        if(UgiServer.this.debugLevel.ordinal() >= DebugLevels.Data.ordinal()) {
                            // A null result is logged as 0 bytes rather than failing.
                            Ugi.log("   RETURN: " + (result == null ? 0 : result.length) + " bytes");
                        }

                        completion.exec(result, responseCode, responseMessage);
                    }
                });
    }

    public interface ApiJsonCompletion<T>
    {
        public void exec(T data, int responseCode);
    }

    public void apiCommonJson(
            final String methodPath,
            final String httpMethodName,
            final byte[] data,
            final Class resultType,
            final ApiJsonCompletion<?> completion)
    {
        // Holding the completion as a raw type lets exec accept the Object that Gson returns,
        // which the wildcard type would reject.
        final ApiJsonCompletion jsonCompletion = completion;

        apiGeneric(methodPath, httpMethodName, data, new ApiGenericCompletion() {
            public void exec(byte[] result, int responseCode, String responseMessage) {
                if (responseCode != 200) {
                    if (UgiServer.this.debugLevel.ordinal() >= DebugLevels.Error.ordinal()) {
                        Ugi.log("   SERVER ERROR: " + responseCode);
                    }

                    // Any status other than 200 reaches the caller as null data along with that
                    // status, so callers must check the code before using the data.
                    jsonCompletion.exec(null, responseCode);
                } else {
                    Gson gson = new Gson();
                    Object deserializedObject = null;
                    // A reply that is not JSON of the target type reaches the caller as null data.
                    try {
                        final ByteArrayInputStream bais = new ByteArrayInputStream(result);
                        final InputStreamReader isr = new InputStreamReader(bais, StandardCharsets.UTF_8);
                        deserializedObject = gson.fromJson(isr, resultType);

                        if (UgiServer.this.debugLevel.ordinal() >= DebugLevels.Data.ordinal()) {
                            Ugi.log("   RETURN: " + gson.toJson(deserializedObject));
                        }

                        jsonCompletion.exec(deserializedObject, responseCode);
                    } catch (JsonSyntaxException e) {
                        Ugi.log("While parsing", e);
                        jsonCompletion.exec(null, responseCode);
                    }
                }
            }
        });
    }

    public void apiGet(
            final String methodPath,
            final Class resultType,
            final ApiJsonCompletion<?> completion)
    {
        if( this.debugLevel.ordinal() >= DebugLevels.OneLine.ordinal() ) {
            Ugi.log("GET: " + methodPath);
        }

        // A GET sends no body, so null is passed as the data.
        apiCommonJson(methodPath, "GET", null, resultType, completion);
    }

    public void apiPost(
            final String methodPath,
            final Object pkg,
            final Class resultType,
            final ApiJsonCompletion<?> completion)
    {
        if( this.debugLevel.ordinal() >= DebugLevels.OneLine.ordinal() ) {
            Ugi.log("PUT: " + methodPath);
        }

        Gson gson = new Gson();
        String json = gson.toJson(pkg);
        if( this.debugLevel.ordinal() >= DebugLevels.Data.ordinal() ) {
            Ugi.log("   PARAMS: " + json);
        }
        // The body is encoded as UTF-8 to match the charset named in the content type that
        // apiGeneric sends.
        byte[] data = json.getBytes(StandardCharsets.UTF_8);

        apiCommonJson(methodPath, "POST", data, resultType, completion);
    }


    /**
     * Form-encodes a string for use in a URL, so "a b&c" becomes "a+b%26c"; if the encoding is not
     * supported, the input is logged and returned unchanged.
     */
    public static String urlEncode(String s)
    {
        try {
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Ugi.log("urlEncode: " + s, ex);
        }

        return s;
    }


    //
    //  PRIVATE BITS
    //


    private String serverUrlBase;
    private DebugLevels debugLevel;
    private UgiServer() {
        // The system property ugi.server.url, when set, replaces the default base;
        // setServerUrlBase can still override either one later.
        this.serverUrlBase = System.getProperty("ugi.server.url", "https://api.rfid-vendor.example");
        this.debugLevel = DebugLevels.None;
    }
}
