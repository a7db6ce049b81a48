/*
 * Works out the audio connection settings for the device the code runs on. It matches Build.MODEL
 * against lists of device entries and keeps the chosen entry in shared preferences.
 * determineDeviceInfo() tries three sources in order: the entry saved in preferences, the JSON
 * list built into the class, and an asynchronous server lookup. Its result goes into the static
 * theDeviceInfo, which the other methods read. While the server lookup runs, loadingFromServerFlag
 * stays set, and getDeviceInfo() holds its callers on loadingFromServerMontior until the lookup
 * clears the flag. Automatic configuration and resetPreferences() later replace or discard the
 * saved entry, and two optional reports send the device and its settings to the server; init()
 * must run first, because every preference access goes through the Ugi instance it stores.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Describes the audio configuration for a particular device model, and manages finding and saving that information
 * for the device this code is running on.
 */
class DeviceInfo {

    /** Name of this device. */
    public String name;

    /** List of models this entry describes. */
    public List<String> models;

    /** Configuration for this device. */
    public DeviceConfiguration configuration;

    //-----------------------------------------------------------------------------------------------------------------

    // Preference keys.

    private static final String CONNECTED_ONCE_KEY = "connectedOnce";
    /**
     * Set to true only after the server answers the first-connection report with HTTP 200. While
     * it is true, reportConnectedIfFirstConnection() sends nothing. deletePreferences() clears it,
     * so after a reset the report goes out again on the next call.
     */
    private static final String CONNECTION_REPORTED_KEY = "connectionReported";
    /**
     * Holds the chosen DeviceInfo as Gson JSON, written by saveDeviceInfo() and decoded by
     * determineDeviceInfo() on the next start. The key is removed when the current entry is null.
     * A missing key can therefore mean either that nothing was ever determined or that the last
     * source found no entry; the source key tells the two apart.
     */
    private static final String DEVICE_INFO_KEY = "deviceInfo";
    /**
     * Stores infoSource.getInt() of the Ugi.AudioConfigurationSource that produced the saved
     * entry. A missing key reads as 0 and is converted with fromInt() wherever it is read.
     */
    private static final String INFO_SOURCE_KEY = "configSource";
    /**
     * Becomes true once a server reply carrying a device list has been handled, whether or not
     * that list contained this model. After that, determineDeviceInfo() does not ask the server
     * again on later starts. A failed request leaves it unset, and deletePreferences() clears it.
     */
    private static final String LIST_LOADED_FROM_SERVER_KEY = "listLoadedFromServer";

    // For debugging. All must be false except in very specific cases where you know exactly what you're doing.

    private static final boolean DEBUG_LOG = false;
    /**
     * When true, determineDeviceInfo() never schedules loadDevicesFromServer(). A model missing
     * from the compiled-in list then stays without an entry until automatic configuration creates
     * one.
     */
    private static final boolean DEBUG_DONT_LOAD_FROM_SERVER = false;
    /**
     * When true, determineDeviceInfo() skips the compiled-in search for a device with nothing
     * saved. An entry saved earlier with source Local is still looked up in the compiled-in list,
     * because that lookup is not gated by this flag.
     */
    private static final boolean DEBUG_DONT_FIND_LOCAL = false;
    /**
     * When true, reportConnectedIfFirstConnection() ignores the reported flag and posts on every
     * call. The delegate's reporting setting is still honoured, since that test comes first in the
     * same condition.
     */
    private static final boolean DEBUG_ALWAYS_SEND_FIRST_CONNECTION = false;
    /**
     * When true, init() removes the same five keys that deletePreferences() removes, before
     * determining the device, so every start behaves like a first install. These flags are
     * compile-time constants, so while they are false their branches never run.
     */
    private static final boolean DEBUG_REMOVE_PREFERENCES_IN_INIT = false;

    //-----------------------------------------------------------------------------------------------------------------

    // Determining the audio parameters for this device: first the cached entry in our preferences is used.  If there
    // is none, the compiled-in list is searched.  If the device is not in that list either, and the server list has
    // not yet been loaded, the server is asked for an entry for this model.  Anyone who needs the result while that
    // request is running uses getDeviceInfo(), which calls back once it is done.

    /** Hook for logging the preferences state; does nothing in this build. */
    private static void logPreferences(String s) {}

    /**
     * Checks the entry's audio parameters and returns a message naming the first bad value, or
     * null when they pass. An entry with no configuration, or with a configuration that has no
     * audio parameters, passes because there is nothing to check. findDeviceInList() only logs the
     * message, so a failing entry can still be matched and returned.
     */
    private String validate() {
        if (configuration != null) {
            AudioConnectionParams params = configuration.getAudioConnectionParams();
            if (params != null) {

                // Only 44100 and 48000 are accepted. For example, an entry with sampleRate 22050
                // returns "Bad sample rate: 22050", and the samples-per-bit check is not reached.
                int sr = params.getSampleRate();
                if (sr != 44100 && sr != 48000) {
                    return "Bad sample rate: " + sr;
                }

                // Samples per bit must equal one of the nine values tested one by one on the next
                // line. For example, 8, 36 and 72 pass, while 9 or 30 returns "Bad samples/bit: 9"
                // or "Bad samples/bit: 30". A new accepted value has to be added to this chain, or
                // entries that use it will be logged as bad.
                int spb = params.getSamplesPerBit();
                if (spb != 8 && spb != 10 && spb != 12 && spb != 16 && spb != 20 && spb != 24 && spb != 36 && spb != 48 && spb != 72) {
                    return "Bad samples/bit: " + spb;
                }
            }
        }
        // Reached when both checks pass or when there are no parameters to check.
        return null;
    }

    /**
     * Parses the compiled-in JSON text into a DeviceInfoList anew on each call, with no caching.
     * Each caller therefore gets its own freshly built objects. Returns null if Gson reports a
     * syntax error. determineDeviceInfo() calls this at most once per run of its saved-entry path
     * and once per run of its search path.
     */
    private static DeviceInfoList getCompiledInDevices() {
        Gson g = new Gson();
        StringReader r = null;
        try {
            try {
                // The text is a top-level object with version, date and a devices array. Each
                // entry gives a display name, the model strings compared with Build.MODEL, and a
                // configuration. The configuration may set jackOnTop, alwaysHaveAudioFocus,
                // userMessage and audioConnectionParams; the parameters may include sampleRate,
                // samplesPerBit, sendNonSymmetric, and buffer counts, buffer sizes and averaging
                // periods. Gson does not assign keys that are left out. Entry order matters:
                // findDeviceInList() returns the first match, so a model string listed in two
                // entries resolves to the earlier one, and a short model string can prefix-match
                // many longer model names.
                r = new StringReader(
                "{" +
                "\"version\": 56," +
                "\"date\": \"2017-04-18 16:00:00\"," +
                "\"devices\":[" +
                "{\"name\": \"Samsung Galaxy S\",\"models\": [\"SCH-I500\", \"GT-I9000\", \"GT-I9001\", \"GT-I9003\", \"GT-I9010\", \"SCH-I510\", \"SCH-R910\"," +
                "\"SGH-I896\", \"SGH-I897\", \"SGH-N013\", \"SGH-T959\", \"SGH-T959\", \"SGH-I997\"," +
                "\"SHW-M110\", \"SPH-D700\"" +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S2\",\"models\": [\"GT-I9100\", \"GT-I9108\", \"GT-I9210\", \"SGH-N033\", \"SGH-N034\", \"SGH-I727\", \"SGH-I777\"," +
                "\"SGH-I927\", \"SGH-R760\", \"SGH-T989\", \"SHW-M250\", \"SCH-J001\", \"SPH-D710\"," +
                "\"GT-I9100G\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S3\",\"models\": [\"SCH-I535\", \"GT-I9300\", \"GT-I9305\", \"SHW-M440S\", \"SGH-T999\", \"SGH-I747\", \"SC-06D\"," +
                "\"SCH-R530\", \"SPH-L710\"," +
                "\"GT-I9301I\",  \"SAMSUNG-SGH-I747\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S4 (US models)\",\"models\": [\"SCH-I545\", \"SHV-E330\", \"SCH-R970\", \"SCH-R970\", \"GT-I9508\", \"SGH-M919\", \"SCH-I959\"," +
                "\"GT-I9502\", \"GT-I9500\", \"SM-G730\"," +
                "\"GT-I9195\",  \"GT-I9500\",  \"GT-I9190\",  \"SPH-L720\",  \"GT-I9295\",  \"GT-I9192\",  \"SGH-I257\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S4 (EU models)\",\"models\": [\"GT-I9505\", \"GT-I9515\"," +
                "\"SAMSUNG-SGH-I337\", \"GT-I9507\",  \"SGH-I337\",  \"SAMSUNG-SGH-I537\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S5\",\"models\": [\"SM-G900\", \"SAMSUNG-SM-G900\"," +
                "\"SM-G906\",  \"SM-G901\",  \"SAMSUNG-SM-G870\",  \"SM-G903\",  \"SM-G870\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 10.1\",\"models\": [\"SM-P600\", \"SM-P607\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 8.0\",\"models\": [\"GT-N5110\", \"SGH-I467\", \"GT-N5100\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Young\",\"models\": [\"GT-S5360L\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Nexus S\",\"models\": [\"Nexus S\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Nexus\",\"models\": [\"Galaxy Nexus\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Nexus 10 tablet\",\"models\": [\"Nexus 10\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 2\",\"models\": [\"SCH-I605\", \"GT-N7100\",  \"GT-N7105\",  \"SHV-E250L\",  \"SGH-I317M\",  \"SAMSUNG-SGH-I317\",   \"GT-N7005\"     " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Core Prime\",\"models\": [\"SM-G360\",    \"SM-G361\"     " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true, \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 4\",\"models\": [\"SM-N910\", \"SAMSUNG-SM-N910\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 2 7.0\",\"models\": [\"GT-P3110\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 2 10.1\",\"models\": [\"GT-P5110\", \"SCH-I915\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy W\",\"models\": [\"GT-I8150\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy A3\",\"models\": [\"SM-A300\", \"SM-A310\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S5 Mini\",\"models\": [\"SM-G800\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 3\",\"models\": [\"SM-N900\", \"SM-N9005\", \"SAMSUNG-SM-N900\", \"SM-N750\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 4 7.0\",\"models\": [\"SM-T230\", \"SM-T231\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12," +
                "\"sendNonSymmetric\": true" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 8.0\",\"models\": [\"GT-N5110\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Ace S5830\",\"models\": [\"GT-S5830\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 4 8.0\",\"models\": [\"SM-T337V\", \"SM-T335\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S6 edge\",\"models\": [\"SAMSUNG-SM-G925\",  \"SM-G925\",  \"SM-G928\",  \"SAMSUNG-SM-G928A\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note Pro 12.2\",\"models\": [\"SM-P900\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S6\",\"models\": [\"SM-G920\",  \"SAMSUNG-SM-G920\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung S Advance\",\"models\": [\"GT-I9070\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Young 2\",\"models\": [\"SM-G130H\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 3 10.1\",\"models\": [\"GT-P5210\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note\",\"models\": [\"GT-N7000\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy J1\",\"models\": [\"SM-J100\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab S 8.4\",\"models\": [\"SM-T700\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 4 10.1\",\"models\": [\"SM-T537V\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 10.1\",\"models\": [\"GT-N8020\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note Edge\",\"models\": [\"SM-N915\", \"SAMSUNG-SM-N915\",    \"SCL24\"" +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 5\",\"models\": [\"SM-N920\", \"SAMSUNG-SM-N920\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 3 8.0\",\"models\": [\"SM-T310\",  \"SM-T311\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Axiom\",\"models\": [\"SCH-R830\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Grand Prime\",\"models\": [\"SM-G530\", \"SM-G531\", \"SM-S920\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab S 10.5\",\"models\": [\"SM-T807\",  \"SM-T817\",  \"SM-T800\"    " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S3 Mini\",\"models\": [\"SAMSUNG-SM-G730A\",  \"GT-I8190\",  \"GT-I8200N\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Player 4\",\"models\": [\"YP-G1\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Note 5\",\"models\": [\"SM-N920T\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Galaxy Tab S 10.5\",\"models\": [\"SAMSUNG-SM-T807\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Grand Neo\",\"models\": [\"GT-I9060\", \"GT-I9082\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy V\",\"models\": [\"SM-G313HZ\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Ace 4\",\"models\": [\"SM-G313\", \"SM-G357\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 3 Lite 7.0\",\"models\": [\"SM-T110\" " +
                "],\"configuration\": {" +
                "\"alwaysHaveAudioFocus\": true," +
                "\"userMessage\": \"This device (Samsung Galaxy Tab 3 Lite) can take a long time to connect, up to 30 seconds, please be patient.\"," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 24," +
                "\"sendNonSymmetric\": true" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Trend\",\"models\": [\"GT-S7560\", \"GT-S7580\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab A 9.7\",\"models\": [\"SM-T550\", \"SM-P550\"," +
                "\"SM-P555\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy A5\",\"models\": [\"SM-A500\", \"SM-A510\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 4 8.0\",\"models\": [\"SM-T330\", \"SM-T332\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12," +
                "\"sendNonSymmetric\": true" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S6 Active\",\"models\": [\"SAMSUNG-SM-G890\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Avant\",\"models\": [\"SM-G386\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab A 8.0\",\"models\": [\"SM-T350\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Grand 2\",\"models\": [\"SM-G7102\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Galaxy Tab S 8.4\",\"models\": [\"SM-T320\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Galaxy Tab E 9.6\",\"models\": [\"SM-T567\",  \"SM-T560\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Alpha\",\"models\": [\"SM-G850\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Win\",\"models\": [\"GT-S7562\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S Duos\",\"models\": [\"GT-S7562\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S7\",\"models\": [\"SM-G935\", \"SM-G930\", \"SAMSUNG-SM-G930\",   \"SAMSUNG-SM-G891\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung J1 Ace\",\"models\": [\"SM-J110\", \"SM-J111\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Galaxy Tab S2 9.7\",\"models\": [\"SM-T815\",  \"SM-T810\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Galaxy Tab 3 7.0\",\"models\": [\"SM-T210\",  \"SAMSUNG-SM-T217\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sendNonSymmetric\": true," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy J7\",\"models\": [\"SM-J700\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Stardust\",\"models\": [\"SM-S766\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S Duos 3\",\"models\": [\"SM-G316\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy On5\",\"models\": [\"SM-G550\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Grand 3\",\"models\": [\"SM-G720\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Galaxy Tab E 8.0\",\"models\": [\"SM-T377\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab A 7.0\",\"models\": [\"SM-T280\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy J1 Mini\",\"models\": [\"SM-J105\", \"SM-J106\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 10.1\",\"models\": [\"GT-P7510\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Express Prime\",\"models\": [\"SAMSUNG-SM-J320\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy J5\",\"models\": [\"SM-J500\", \"SM-J510\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Ace 3\",\"models\": [\"GT-S7275\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab 7\",\"models\": [\"GT-P6200\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy S7 edge\",\"models\": [\"SAMSUNG-SM-G935A\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Galaxy Tab S2 8.0\",\"models\": [\"SM-T713\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy J3\",\"models\": [\"SM-J327\",    \"SM-J320\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy E5\",\"models\": [\"SM-E500\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy J2 Prime\",\"models\": [\"SM-G532M\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung 920T\",\"models\": [\"920T\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Mega 6.3\",\"models\": [\"GT-I9200\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Xcover 2\",\"models\": [\"GT-S7710\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy E7\",\"models\": [\"SM-E700H\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy J7 Prime\",\"models\": [\"SM-G610M\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab Active\",\"models\": [\"SM-T360\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Samsung Galaxy Tab A 10.1\",\"models\": [\"SM-T580\",   \"SM-P580\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Nexus 4\",\"models\": [\"Nexus 4\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 20" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Nexus 5\",\"models\": [\"Nexus 5\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus L5\",\"models\": [\"LG-E612\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G2\",\"models\": [\"LG-D800\", \"VS980 4G\", \"LG-LS980\",   \"LG-D802\"" +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G Flex\",\"models\": [\"LG-D958\", \"LG-LS995\", \"LG-D955\", \"LG-D959\", \"LG-D950\", \"LG-F340\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus L3 II Dual\",\"models\": [\"LG-E435f\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G Pad\",\"models\": [\"VK810 4G\", \"VK815\", \"LG-V510\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G3\",\"models\": [\"LG-D850\", \"LG-D852\", \"LG-D855\", \"VS985 4G\", \"LGUS990\", \"LG-D722\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus G\",\"models\": [\"LG-E973\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus G Pro\",\"models\": [\"LG-E980\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus Dynamic II\",\"models\": [\"LGL39C\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G3 Vigor\",\"models\": [\"LGLS885\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 24" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Sunset\",\"models\": [\"LGL33L\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G4\",\"models\": [\"LGLS991\", \"VS986\", \"LG-H815\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus Exceed 2\",\"models\": [\"LG-VS450PP\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus Fuel\",\"models\": [\"LGL34C\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Escape 2\",\"models\": [\"LG-H443\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus L9\",\"models\": [\"LG-P760\", \"LG-P778\", \"LG-P768\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Sprint H440\",\"models\": [\"LG H440N\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG GPad F 8.0\",\"models\": [\"LG-V495\", \"LG-V496\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Optimus L90\",\"models\": [\"LG-D415\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Access LTE L31L\",\"models\": [\"LGL31L\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG V10\",\"models\": [\"VS990\", \"LG-H900\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Magna\",\"models\": [\"LG-H520\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG K500\",\"models\": [\"LG-K500\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G Pad 7.0\",\"models\": [\"LG-V410\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Volt\",\"models\": [\"LGLS740\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G Stylo\",\"models\": [\"LGLS770\", \"LG-H631\",   \"LGMS631\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G5\",\"models\": [\"VS987\", \"LG-H830\",   \"LG-H820\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G Pad 8.3\",\"models\": [\"LG-V500\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG K5\",\"models\": [\"LG-X220\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG K10\",\"models\": [\"LG-K430\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG V20\",\"models\": [\"LG-H918\", \"VS995\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG L70\",\"models\": [\"LG-D320\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Rebel\",\"models\": [\"LGL44VL\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG X power\",\"models\": [\"LGLS755\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG K8V\",\"models\": [\"VS500\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Stylo 2 V\",\"models\": [\"VS835\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G2 mini\",\"models\": [\"LG-D620\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG G3\",\"models\": [\"LG-D851\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG X Power\",\"models\": [\"LG-K220\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG K5\",\"models\": [\"LG-X220\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG Aristo\",\"models\": [\"LGMS210\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LG K7\",\"models\": [\"LG-K330\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola TC55\",\"models\": [\"TC55\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola MOTO E\",\"models\": [\"XT1022\", \"XT1021\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola MOTO G\",\"models\": [\"XT1032\", \"XT1039\", \"XT1034\", \"XT1068\", \"XT1031\", \"XT1033\", \"XT1063\", \"XT1040\", \"XT1028\", \"XT1064\", \"XT1045\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola MOTO X\",\"models\": [\"XT1049\", \"XT1096\", \"XT1097\", \"XT1052\", \"XT1058\", \"XT1060\", \"XT1053\",  \"XT1572\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Droid Ultra\",\"models\": [\"XT1080\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Droid Turbo\",\"models\": [\"XT1254\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola XT626\",\"models\": [\"XT626\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Nexus 6\",\"models\": [\"Nexus 6\", \"Nexus6\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto G2\",\"models\": [\"XT1068\", \"XT1072\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Droid\",\"models\": [\"DROID RAZR\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto G3\",\"models\": [\"MotoG3\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Droid RAZR M\",\"models\": [\"XT907\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola MOTO E2\",\"models\": [\"MotoE2\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola ATRIX 2\",\"models\": [\"MB865\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola MOTO X\",\"models\": [\"XT1575\", \"XT1095\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola DROID Turbo 2\",\"models\": [\"XT1585\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Droid RAZR D\",\"models\": [\"XT919\", \"XT915\",  \"XT918\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36   " +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto X Play\",\"models\": [\"XT1563\",  \"XT1562\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Electrify 2\",\"models\": [\"XT881\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Droid Maxx 2\",\"models\": [\"XT1565\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto G Play\",\"models\": [\"Moto G Play\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto Z Play Dual\",\"models\": [\"XT1635\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Xoom\",\"models\": [\"Xoom\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto G5 Plus\",\"models\": [\"Moto G (5) Plus\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto Z Droid\",\"models\": [\"XT1650\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto G4\",\"models\": [\"Moto G (4)\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola Moto M\",\"models\": [\"XT1663\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Motorola RAZR HD\",\"models\": [\"XT925\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Tablet Z\",\"models\": [\"SGP311\" " +
                "],\"configuration\": {" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia U\",\"models\": [\"ST25i\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 24" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia S\",\"models\": [\"LT26i\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z3 Compact\",\"models\": [\"D5833\", \"D5803\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia M\",\"models\": [\"C1905\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z2\",\"models\": [\"D6503\", \"D6543\",   \"SO-03\",    \"D6502\"    " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z1\",\"models\": [\"C6903\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z1 Compact\",\"models\": [\"Xperia Z1 Compact\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Sola\",\"models\": [\"MT27i\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia M2\",\"models\": [\"D2306\", \"D2406\", \"D2303\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia L\",\"models\": [\"C2105\", \"C2104\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z5 Compact\",\"models\": [\"E5823\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia E3 Dual\",\"models\": [\"D2212\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z3\",\"models\": [\"D6603\", \"D6708\"" +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia C\",\"models\": [\"C2305\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia SP\",\"models\": [\"C5303\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia E4 Dual\",\"models\": [\"E2124\", \"E2115\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia M4 Aqua\",\"models\": [\"E2303\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z5\",\"models\": [\"E6653\", \"SO-02\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z\",\"models\": [\"C6602\", \"C6603\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia C5 Ultra Dual\",\"models\": [\"E5563\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia T2 Ultra Dual\",\"models\": [\"D5322\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia X Performance\",\"models\": [\"F8132\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia M4 Aqua\",\"models\": [\"E2306\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z4\",\"models\": [\"SGP712\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia X Performance\",\"models\": [\"F8131\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia C5 Ultra\",\"models\": [\"E5506\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia XA Dual\",\"models\": [\"F3116\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia C4 Dual\",\"models\": [\"E5363\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia XZ\",\"models\": [\"F8331\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sony Xperia Z5\",\"models\": [\"E6853\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC D610x\",\"models\": [\"HTC_D610x\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC M8x\",\"models\": [\"HTC_M8x\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Desire HD\",\"models\": [\"Desire HD\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Desire 500\",\"models\": [\"HTC_Desire_500\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC One X\",\"models\": [\"HTC One X\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC One\",\"models\": [\"HTC One\", \"HTCONE\", \"HTC_0P6B6\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Desire 510\",\"models\": [\"HTC Desire 510\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Droid Incredible 2\",\"models\": [\"ADR6350\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Explorer A310e\",\"models\": [\"HTC Explorer A310e\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC One M8\",\"models\": [\"HTC6525LVW\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Nexus 9\",\"models\": [\"Nexus 9\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Droid DNA\",\"models\": [\"HTC6435LVW\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Desire 526/626\",\"models\": [\"HTC Desire 626\", \"HTCD100LVWPP\", \"0PM92\"         " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC One M9\",\"models\": [\"HTC One M9\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC ThunderBolt 4G\",\"models\": [\"ADR6400L\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC One M9\",\"models\": [\"HTC6535LVW\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"HTC Rezound\",\"models\": [\"HTCD160LVW\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS MemPad 7\",\"models\": [\"K00\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS Google Nexus 7\",\"models\": [\"Nexus 7\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS Zenphone 6\",\"models\": [\"ASUS_T00\", \"ASUS_Z002\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS Zenphone 2\",\"models\": [\"ASUS_Z00AD\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS ZenPad S 8.0\",\"models\": [\"P01MA\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS ZenPhone C\",\"models\": [\"ASUS_Z007\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS MoMO Pad Smart\",\"models\": [\"ME301T\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Asus Zenfone Go\",\"models\": [\"ASUS_Z00\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 20" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Asus ZenPad 10\",\"models\": [\"P023\", \"P00\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 24," +
                "\"sendNonSymmetric\": true" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS Zenfone 3\",\"models\": [\"ASUS_Z017\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ASUS Zenfone Max\",\"models\": [\"ASUS_Z010D\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Foxconn Smart503\",\"models\": [\"Smart503\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi 2013023\",\"models\": [\"2013023\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 72" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Mi 2S\",\"models\": [\"MI 2S\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi 2014817\",\"models\": [\"2014817\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Redmi Note\",\"models\": [\"HM NOTE 1\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Mi Note\",\"models\": [\"MI NOTE LTE\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Mi 4\",\"models\": [\"Mi 4i\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Mi 4c\",\"models\": [\"Mi-4c\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Redmi Note 3\",\"models\": [\"Redmi Note 3\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Hongmi 1S\",\"models\": [\"2014011\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Redmi 3\",\"models\": [\"Redmi 3\", \"MI 3\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi MI 5\",\"models\": [\"MI 5\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Xiaomi Redmi Note 4\",\"models\": [\"Redmi Note 4\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Acer Liquid Z200\",\"models\": [\"Z200\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Acer Iconia Tab 10\",\"models\": [\"A3-A20\", \"B3-A20\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Acer Iconia Tab 7\",\"models\": [\"A1-713\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Honor 6\",\"models\": [\"H60-L04\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Ascend Y300\",\"models\": [\"HUAWEI Y300\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Ascend Y330\",\"models\": [\"HUAWEI Y330\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Ascend Mate 2\",\"models\": [\"MT2L03\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Y320\",\"models\": [\"HUAWEI Y320-U351\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei P8lite\",\"models\": [\"ALE-L21\", \"PRA-LX1\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Honor 4X\",\"models\": [\"Che1-L04\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 72" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Mate S\",\"models\": [\"HUAWEI CRR-L09\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Honor 3X\",\"models\": [\"HUAWEI G750-T00\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Honor 7\",\"models\": [\"PLK-L01\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Honor 5X\",\"models\": [\"KIW-TL00\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Y6 Pro\",\"models\": [\"HUAWEI TIT-U02\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei P9\",\"models\": [\"EVA-L09\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Y5 II\",\"models\": [\"HUAWEI CUN-U29\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 20" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei P9 Lite\",\"models\": [\"HUAWEI VNS-L31\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Ascend Y530\",\"models\": [\"HUAWEI Y530-U00\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Honor 8\",\"models\": [\"FRD-L09\", \"FRD-L02\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Ascend G7\",\"models\": [\"HUAWEI G7-L03\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei Honor 6 Plus\",\"models\": [\"PE-TL10\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Huawei P8\",\"models\": [\"HUAWEI GRA-L09\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,   \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"OnePlus One\",\"models\": [\"A0001\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"OnePlus One\",\"models\": [\"ONE A2003\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"OnePlus One\",\"models\": [\"ONEPLUS A3003\", \"ONEPLUS A3000\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Micromax Bolt\",\"models\": [\"Micromax AQ4501\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Yota Phone 2\",\"models\": [\"YD201\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Alps M8\",\"models\": [\"M8\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ARK Benefit M4\",\"models\": [\"ARK_Benefit_M4\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Смартфон QUMO Quest 354\",\"models\": [\"QUMO_Quest_354\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ZTE Blade L2 Plus\",\"models\": [\"Blade L2 Plus\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ZTE Majesty\",\"models\": [\"Z796C\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ZTE Blade S6\",\"models\": [\"Blade S6\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ZTE Zmax 2\",\"models\": [\"Z958\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"ZTE Speed\",\"models\": [\"N9130\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Archos 50 Helium Plus\",\"models\": [\"Archos 50 Helium Plus\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"SkyWorth Genesis Tablet\",\"models\": [\"GT-7326\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 20" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Avvio 793\",\"models\": [\"Avvio_793\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sharp AQUOS 306SH\",\"models\": [\"306SH\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Infinix X507\",\"models\": [\"Infinix X507\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Sonim XP7700\",\"models\": [\"XP7700\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Blu Studio Energy 2\",\"models\": [\"STUDIO ENERGY 2\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Blu Advance 4.0\",\"models\": [\"BLU ADVANCE 4.0\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Blu Grand HD\",\"models\": [\"BLU GRAND HD\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Blu Dash L2\",\"models\": [\"BLU DASH L2\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"BLU Life XL\",\"models\": [\"BLU LIFE XL\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 24" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"BLU R1 HD\",\"models\": [\"BLU R1 HD\", \"R1 HD\"    " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Elephone P3000S\",\"models\": [\"Elephone_P3000S\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Blackberry Leap\",\"models\": [\"Leap\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Meizu MX5\",\"models\": [\"MX5\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo A7000-a\",\"models\": [\"Lenovo A7000-a\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo Vibe P1\",\"models\": [\"Lenovo P1ma40\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo IdeaTab A2107\",\"models\": [\"IdeaTab A2107A-F\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"userMessage\": \"This device (Lenovo IdeaTab) requires an audio plug adapter. Please contact Acme Readers support at help@readers.example for details.\"," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36," +
                "\"numInputBuffers\": 2," +
                "\"inputBufferSize\": 512," +
                "\"numOutputBuffers\": 2," +
                "\"outputBufferSize\": 512," +
                "\"sampleAveragingPeriod1\": 5," +
                "\"sampleAveragingPeriod2\": 3" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo K900\",\"models\": [\"Lenovo K900_ROW\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo K900\",\"models\": [\"IdeaTabA1000\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo K5 Note\",\"models\": [\"Lenovo A7020a48\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 24" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo ZUK Z1\",\"models\": [\"ZUK Z1\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo Vibe K4 Note\",\"models\": [\"Lenovo A7010a48\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo Vibe K3 Note\",\"models\": [\"Lenovo K50a40\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo Tab 2\",\"models\": [\"Tab2A7-10F\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Lenovo A6000\",\"models\": [\"Lenovo A6000\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Gionee Pioneer P2\",\"models\": [\"P2\" " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Haier Smartfren Andromax AD681H\",\"models\": [\"Smartfren Andromax AD681H\" " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 10" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Spreadtrum mini G900\",\"models\": [\"mini G900\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,\"userMessage\": \"This device (Spreadtrum mini G900) requires an audio plug adapter. Please contact Acme Readers support at help@readers.example for details.\"," +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Panasonic SP01\",\"models\": [\"SP01\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Panasonic Toughpad FZ-X1\",\"models\": [\"FZ-X1\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Kyocera Brigadier\",\"models\": [\"E6782\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Kyocera DuraForce\",\"models\": [\"E6810\",  \"KYOCERA-E6560\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Infocus M2\",\"models\": [\"InFocus M2_3G\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 20" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Vodaphone Smart Speed 6\",\"models\": [\"VF-795\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"CloudFone Excite\",\"models\": [\"ExciteC\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Verizon Ellipsis 7\",\"models\": [\"QMV7\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Quanta Gigaset QV830\",\"models\": [\"Gigaset QV830\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Verizon Ellipsis 10\",\"models\": [\"QTAIR7\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Nvidia SHIELD Tablet\",\"models\": [\"SHIELD Tablet\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Tecno Phantom Z\",\"models\": [\"TECNO-A7\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Cubix Cube 3\",\"models\": [\"CUBIX CUBE 3\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 24" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Google Pixel\",\"models\": [\"Pixel\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Dell Venue7\",\"models\": [\"Venue7 3740\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Alcatel One Touch Pixi 3\",\"models\": [\"4009\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Alcatel Pixi 4\",\"models\": [\"8050\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Alcatel Pop 4\",\"models\": [\"5054\",   \"5056\"   " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LeTV One\",\"models\": [\"x600\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Zebra ET50\",\"models\": [\"ET5X\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 48000," +
                "\"samplesPerBit\": 24" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Amazon Fire Tablet 7\",\"models\": [\"KFFOWI\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Bluebird EF400\",\"models\": [\"EF400\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Bluebird EF500\",\"models\": [\"EF500\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Janam XT2\",\"models\": [\"XT2\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Oppo A33\",\"models\": [\"A33\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"sampleRate\": 44100," +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Yu Yureka\",\"models\": [\"AO5510\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"BQ Aquaris U Plus\",\"models\": [\"Aquaris U Plus\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Alco RCA Viking II\",\"models\": [\"RCT6303W87M7\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 8" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"RCA Voyager 7\",\"models\": [\"RCT6873W42\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Trio AXS 3G\",\"models\": [\"Trio AXS 3G\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": false,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 36" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LANIX Ilium L200\",\"models\": [\"ILIUM L200\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 12" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"LeEco Le Max\",\"models\": [\"Le X820\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 48" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"SKY 5.0\",\"models\": [\"SKY 5.0\"  " +
                "],\"configuration\": {" +
                "\"jackOnTop\": true,  \"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"SMIG\",\"models\": [\"SMIG\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}," +
                "{\"name\": \"Dragon Touch M7\",\"models\": [\"M7\"  " +
                "],\"configuration\": {" +
                "\"audioConnectionParams\" : {" +
                "\"samplesPerBit\": 16" +
                "}" +
                "}" +
                "}]" +
                "}");
                // Gson maps JSON keys by name onto the fields of DeviceInfoList, DeviceInfo and
                // the nested configuration classes. A malformed literal shows up here as
                // JsonSyntaxException, not later when matching.
                return g.fromJson(r, DeviceInfoList.class);
            } catch (JsonSyntaxException e) {
                // Logs the parse failure together with the exception, so the broken literal can be
                // traced from the log.
                Ugi.log("getCompiledInDevices: While parsing", e);
                // A null result means no compiled-in list could be built from the text.
                return null;
            }
        }
        finally {
            // Runs whether parsing returned or threw. The null check covers the case where the
            // reader was never assigned.
            if (r != null) {
                // Closes the reader through the project's helper once parsing is over, on both the
                // success and the failure path.
                Util.silentClose(r);
            }
        }
    }

    /**
     * Returns the first entry in devList whose model list matches Build.MODEL, or null if none
     * does. Two passes run over the entries. The first tests exact, case-sensitive equality and
     * the second tests prefixes, so an exact hit anywhere in the list beats a prefix hit in an
     * earlier entry. The type argument only labels log messages, such as "compiled-in" or
     * "server".
     */
    private static DeviceInfo findDeviceInList(String type, DeviceInfoList devList) {

        // Build.MODEL is the platform's model string for this device. It is compared as it is,
        // with no trimming and no change of case, so "nexus 5" would not equal "Nexus 5".
        String deviceModel = Build.MODEL;

        // First look for an exact model match.
        for (DeviceInfo info : devList.devices) {
            // Validation runs only in the exact pass, on each entry visited before a match.
            // Entries after the match are not checked, and the prefix pass checks none. A failing
            // entry is logged under its name but stays eligible for matching.
            String err = info.validate();
            if (err != null) {
                Ugi.log("Bad device info from " + type + ": " + info.name + ": " + err);
            }

            // For example, with Build.MODEL "GT-I9300" this pass reaches the entry whose models
            // include "GT-I9300" and returns it at once, without visiting later entries.
            for (String model : info.models) {
                if (deviceModel.equals(model)) {
                    return info;
                }
            }
        }

        // Then look for a prefix match, i.e. an entry in the list that is a prefix of the device model.
        for (DeviceInfo info : devList.devices) {
            // Reached only when no entry matched exactly. Each model string is tested as a prefix
            // of Build.MODEL, in entry order. For example, "SM-N910F" has no exact entry in the
            // compiled-in list, so the first entry listing one of its prefixes, the one with
            // "SM-N910", is returned. Because this pass stops at the first hit, a short model
            // string in an early entry takes precedence over a longer, closer one later.
            for (String model : info.models) {
                if (deviceModel.startsWith(model)) {
                    return info;
                }
            }
        }
        // No entry matched in either pass. determineDeviceInfo() then moves on to its next source,
        // while the server completion saves this null as the Server result.
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static class DeviceInfoList {
        public int version;
        public String date;
        /**
         * The entries in list order. findDeviceInList() iterates this directly, and the server's
         * /firmware/devices reply is decoded into the same shape.
         */
        public List<DeviceInfo> devices;
    }

    // The single current instance describing this device.
    private static DeviceInfo theDeviceInfo;

    // The Ugi instance, used for its context and configuration delegate.
    @SuppressLint("StaticFieldLeak")
    private static Ugi ugi;

    /**
     * Called to initialize the device information. Pass 'false' for loadServerIfNeeded to never ask the server
     * for an entry for this device.
     */
    public static void init(Ugi u, boolean loadServerIfNeeded) {
        // Stored in a static field because getPreferences() and the delayed server request read it
        // later. Every preference access depends on this assignment, so init() must run before any
        // other method here that touches preferences.
        ugi = u;

        // Debug-only wipe of the stored keys. It is applied before the lookup below so that the
        // lookup starts from nothing.
        if (DEBUG_REMOVE_PREFERENCES_IN_INIT) {
            SharedPreferences.Editor e = getPreferences().edit();
            e.remove(INFO_SOURCE_KEY);
            e.remove(DEVICE_INFO_KEY);
            e.remove(LIST_LOADED_FROM_SERVER_KEY);
            e.remove(CONNECTION_REPORTED_KEY);
            e.remove(CONNECTED_ONCE_KEY);
            e.apply();

            logPreferences("init() after removing our stuff");
        }

        // Logs the two values the lookup depends on: the model string that is matched against the
        // lists, and the platform API level.
        Ugi.log("Model: " + Build.MODEL + ", API level: " + Build.VERSION.SDK_INT);
        logPreferences("init()");

        // Runs the full search: the saved entry, then the compiled-in list, then the server if
        // loadServerIfNeeded allows it. The server step returns at once and finishes later, so
        // theDeviceInfo may still be null when init() returns; callers that need the final answer
        // use getDeviceInfo().
        determineDeviceInfo(true, loadServerIfNeeded);
    }

    /**
     * Figures out the device information, either by finding it in our preferences, or by looking it up in the
     * compiled-in list, or by asking the server for it.
     *
     * Checking the compiled-in list is done synchronously and a match is saved back to our preferences.
     * Asking the server is asynchronous; see loadDevicesFromServer().
     */
    private static void determineDeviceInfo(boolean alsoUseCompiledInList, boolean alsoUseServerList) {
        // Cleared first so that an entry left from an earlier run, such as one before
        // resetPreferences(), cannot survive when every source comes up empty.
        theDeviceInfo = null;
        // Receives a fresh compiled-in parse each time it is assigned below; nothing is shared
        // between the two lookups.
        DeviceInfoList devList;

        // First see if we were able to find information in our preferences.
        SharedPreferences pr = getPreferences();
        // A missing key gives null, which skips straight to the searches below. This happens, for
        // example, on the first start or right after deletePreferences().
        String savedDeviceInfoJson = pr.getString(DEVICE_INFO_KEY, null);
        // Saved data exists, so this branch settles the entry without asking any new source. The
        // code after it runs only if the entry is still null.
        if (savedDeviceInfoJson != null) {

            // If it came from the compiled-in list, look it up in the compiled-in list again.
            Ugi.AudioConfigurationSource infoSource = Ugi.AudioConfigurationSource.fromInt(pr.getInt(INFO_SOURCE_KEY, 0));
            // For an entry that came from the compiled-in list, the current compiled-in list is
            // consulted first. If the model matches there, that entry is used and the saved JSON
            // is ignored, so changes to the built-in list take effect on the next start. Entries
            // saved from the server or from automatic configuration skip this and are decoded from
            // the saved JSON.
            if (infoSource == Ugi.AudioConfigurationSource.Local) {
                devList = getCompiledInDevices();
                theDeviceInfo = findDeviceInList("compiled-in", devList);
            }

            // If we still don't have info, then unpack it from the saved JSON.
            if (theDeviceInfo == null) {
                Gson g = new Gson();
                // Restores the entry exactly as saveDeviceInfo() wrote it, including parameters
                // set by automatic configuration. It is not saved again, because it already
                // matches what is stored.
                theDeviceInfo = g.fromJson(savedDeviceInfoJson, DeviceInfo.class);
            }
        }

        // Reached when nothing was saved, or when decoding left no entry.
        if (theDeviceInfo == null) {

            // Next, see if this device matches any in our local list, which is compiled-in.
            if (alsoUseCompiledInList && !DEBUG_DONT_FIND_LOCAL) {
                // Searches the compiled-in list for Build.MODEL. A match is saved with source
                // Local a few steps below.
                devList = getCompiledInDevices();
                theDeviceInfo = findDeviceInList("compiled-in", devList);
            }

            // When Jni.isEmulator is set and no list matched, the emulator gets a made-up entry.
            // That entry is saved as Local, so the emulator never triggers a server request.
            if (Jni.isEmulator && theDeviceInfo == null) {
                // Give the emulator a default entry so it is saved as 'Local'.
                theDeviceInfo = new DeviceInfo();
                // Gives the made-up entry a configuration object, so code that reads configuration
                // finds an object rather than null. Its audio parameters are whatever the
                // DeviceConfiguration constructor provides.
                theDeviceInfo.configuration = new DeviceConfiguration();
                theDeviceInfo.models = new ArrayList<String>();
                // Records the running model as the only model of the made-up entry, so the list is
                // not empty and toString() can count it.
                theDeviceInfo.models.add(Build.MODEL);
                // The name carries the creation time from Date.toString(), so separately created
                // entries can be told apart in saved data and reports.
                theDeviceInfo.name = "Emulator " + new Date().toString();
            }

            // If we found the device, save it now.  Otherwise ask the server, unless that has been done before.
            if (theDeviceInfo != null) {
                // Covers both a compiled-in match and the emulator entry. Each is saved with
                // source Local, so the next start takes the Local branch above.
                saveDeviceInfo(Ugi.AudioConfigurationSource.Local);
            } else {
                // The server is asked only when the caller allows it, the list was not fetched
                // before, and the debug switch is off. After one successful fetch, a model absent
                // from the server list stays without an entry until automatic configuration
                // creates one or a reset clears the loaded mark.
                if (alsoUseServerList && !pr.getBoolean(LIST_LOADED_FROM_SERVER_KEY, false) && !DEBUG_DONT_LOAD_FROM_SERVER) {
                    // Set before scheduling, so a getDeviceInfo() call made right after init()
                    // already sees a request in progress and waits for it, instead of reporting a
                    // null entry.
                    loadingFromServerFlag = true;
                    // Returns immediately. The request is posted to the main thread and clears the
                    // flag when it ends.
                    loadDevicesFromServer();
                }
            }
        }
    }

    /**
     * Saves the current device information and its source in our preferences, so we will find it when we start
     * up again.
     */
    private static void saveDeviceInfo(Ugi.AudioConfigurationSource infoSource) {

        // All changes go into one editor and one apply(), so the entry and its source are written
        // together. apply() writes in the background and reports no error to this method.
        SharedPreferences.Editor e = getPreferences().edit();
        // A null entry removes the saved JSON rather than storing a JSON null.
        // determineDeviceInfo() then sees no saved entry and searches again, while the source key
        // still records where the empty result came from.
        if (theDeviceInfo != null) {
            Gson g = new Gson();
            // Serializes the instance fields name, models and configuration, including the nested
            // configuration objects. Gson leaves static fields out, so the class's shared state is
            // not part of the JSON.
            String deviceInfoJson = g.toJson(theDeviceInfo);
            e.putString(DEVICE_INFO_KEY, deviceInfoJson);
        } else {
            e.remove(DEVICE_INFO_KEY);
        }
        // The source is written even when the entry is null. resetPreferences() and
        // getAudioConfigurationSource() read it to decide which source to try next and what to
        // report.
        e.putInt(INFO_SOURCE_KEY, infoSource.getInt()).apply();

        logPreferences("saveDeviceInfo(" + infoSource + ")");
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Asks the server for an entry for this device model, if the configuration delegate allows it.  The result is
     * saved, and the list is marked as loaded from the server.  In every case, anyone waiting in getDeviceInfo()
     * is released afterwards.
     */
    private static void loadDevicesFromServer() {

        // Run shortly afterwards on the main thread.
        Util.runOnMainThreadDelayed(10L, new Runnable() {
            // Runs after a 10 ms delay on the main thread, through the project's helper, not
            // inside determineDeviceInfo().
            @Override
            public void run() {

                // The delegate can forbid server lookups for unknown devices. In that case the
                // else branch only releases waiters, and the loaded mark stays unset, so a later
                // start asks the server again if the delegate then allows it.
                if (ugi.getConfigurationDelegate().getCheckServerForUnknownDevices()) {
                    // Build.MODEL goes through UgiServer.urlEncode() because model strings can
                    // contain spaces and punctuation, such as "Moto G (4)", which would otherwise
                    // break the query string.
                    String endPoint = "/firmware/devices?platform=android&model=" + UgiServer.urlEncode(Build.MODEL);

                    // The reply is requested as a DeviceInfoList, the same shape as the
                    // compiled-in literal. The completion below treats a null list as a failed
                    // request.
                    UgiServer.getSingleton().apiGet(
                            endPoint,
                            DeviceInfoList.class,
                            new UgiServer.ApiJsonCompletion<DeviceInfoList>() {
                                @Override
                                public void exec(DeviceInfoList devList, int code) {

                                    // A null list counts as a failure. Nothing is saved and the
                                    // loaded mark stays unset, so the next start with no saved
                                    // entry asks the server again.
                                    if (devList == null) {
                                        Ugi.log("Cannot load device list from server: " + code);
                                    } else {

                                        // Searches the server's list with the same
                                        // exact-then-prefix rules. The result replaces
                                        // theDeviceInfo even when it is null, which clears any
                                        // earlier value.
                                        theDeviceInfo = findDeviceInList("server", devList);

                                        // Remember that the server was asked, so it is not asked again.
                                        getPreferences().edit().putBoolean(LIST_LOADED_FROM_SERVER_KEY, true).apply();

                                        // Saved with source Server even when no entry matched. In
                                        // that case the JSON key is removed while the source reads
                                        // Server, which steers the next resetPreferences() toward
                                        // automatic configuration.
                                        saveDeviceInfo(Ugi.AudioConfigurationSource.Server);

                                        // Calls into the native layer only when a list arrived,
                                        // after the new entry has been stored and saved.
                                        Jni.updateRotation();
                                    }

                                    // The flag is cleared and waiters are notified under the
                                    // monitor that getDeviceInfo() waits on. This runs after both
                                    // success and failure, so a failed request leaves no waiter
                                    // blocked.
                                    synchronized (loadingFromServerMontior) {
                                        loadingFromServerFlag = false;
                                        loadingFromServerMontior.notifyAll();
                                    }
                                }
                            }
                    );
                } else {
                    // The same release as in the completion. It is needed because no request runs
                    // here, and nothing else would clear the flag that determineDeviceInfo() set.
                    synchronized (loadingFromServerMontior) {
                        loadingFromServerFlag = false;
                        loadingFromServerMontior.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Returns the information determined for the current device, or null if there is none.
     */
    public static DeviceInfo getDeviceInfoAfterLoaded() {
        // Reads the shared entry without waiting. While a server request is pending it returns
        // null or the value from before the request; getDeviceInfo() waits instead.
        return theDeviceInfo;
    }

    //-----------------------------------------------------------------------------------------------------------------

    // Set while the server is being asked for this device's entry; waiters are notified when it is cleared.

    private final static Object loadingFromServerMontior = new Object();
    /**
     * Set by determineDeviceInfo() before the server step, and cleared under
     * loadingFromServerMontior when that step ends. getDeviceInfo() reads it to decide whether to
     * wait.
     */
    private static boolean loadingFromServerFlag = false;

    /**
     * Callback for getDeviceInfo(). loadedFromServer is true when the call had to wait for a
     * server request, not necessarily when the entry came from the server. The entry passed may be
     * null.
     */
    public interface GetDeviceInfoCompletion {
        void exec(DeviceInfo deviceInfo, boolean loadedFromServer);
    }

    /**
     * Passes the device information to the completion: right away if the server is not being asked, otherwise
     * on the main thread once the server request has finished.  Returns true if it had to wait.
     */
    public static boolean getDeviceInfo(final GetDeviceInfoCompletion completion) {
        // Becomes the return value. True means the completion will run later on the main thread,
        // not inside this call.
        boolean waited = false;

        // With no request pending, the completion runs on the calling thread before
        // getDeviceInfo() returns, with loadedFromServer false.
        if (!loadingFromServerFlag) {
            completion.exec(theDeviceInfo, false);
        } else {

            // Wait in the background until the server request is done, then call back on the main thread.
            Util.runInBackground(
                    new Runnable() {
                        public void run() {
                            // Loops until the flag is clear, so a wakeup with the flag still set,
                            // or an interrupted wait, leads to another wait.
                            do {
                                try {
                                    synchronized (loadingFromServerMontior) {
                                        // Not when the request ended before this thread got here
                                        if (loadingFromServerFlag) {
                                            // wait() releases the monitor so the server completion
                                            // can take it, clear the flag and call notifyAll().
                                            // Because the flag is checked under the same monitor,
                                            // a notify that happened before this thread arrived is
                                            // not missed; the thread skips the wait instead.
                                            loadingFromServerMontior.wait();
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    // The interruption is logged and absorbed. The loop condition
                                    // decides whether to keep waiting.
                                    Ugi.log("Interrupted while waiting in getDeviceInfo");
                                }
                            } while (loadingFromServerFlag);

                            // Posts the callback to the main thread, so a caller that had to wait
                            // receives its result there and not on the background thread.
                            Util.runOnMainThread(new Runnable() {
                                public void run() {
                                    // Reads theDeviceInfo when the posted task runs, after the
                                    // server step has set it. The value may be null if the server
                                    // had no entry, the request failed, or the delegate blocked
                                    // it.
                                    completion.exec(theDeviceInfo, true);
                                }
                            });
                        }
                    }
            );
            // Set right after scheduling. The background task may still be waiting when the method
            // returns.
            waited = true;
        }
        return waited;
    }


    /**
     * Stores the audio parameters found by automatic configuration for this device, and reports the result to
     * the server if reporting is enabled.
     */
    public static void setAudioConfigurationFromAutoConfig(Ugi ugi, boolean success, AudioConnectionParams params, int elapsedSeconds) {

        // Without parameters, use the defaults.
        if (params == null) {
            // A fresh AudioConnectionParams with its constructor defaults stands in for missing
            // parameters, so the entry gets parameters in every case.
            params = new AudioConnectionParams();
        }

        // If we never found this device, create an entry for it.
        if (theDeviceInfo == null) {
            // No source found an entry, so a new one is created for this model, with a default
            // configuration to receive the parameters.
            theDeviceInfo = new DeviceInfo();
            theDeviceInfo.configuration = new DeviceConfiguration();
            theDeviceInfo.models = new ArrayList<String>();
            theDeviceInfo.models.add(Build.MODEL);
            // The name starts with "Unknown" and carries the creation time, marking an entry that
            // no list supplied.
            theDeviceInfo.name = "Unknown " + new Date().toString();
        }

        // Replaces only the audio parameters. Other configuration values, such as jackOnTop from a
        // list entry, stay as they were.
        theDeviceInfo.configuration.setAudioConnectionParams(params);

        // Saved with source AutoConfig. The next start therefore decodes this JSON directly
        // instead of searching the lists, and the next resetPreferences() returns to the full
        // search.
        saveDeviceInfo(Ugi.AudioConfigurationSource.AutoConfig);

        // Reported after saving, so the report's deviceInfo includes the new parameters. The
        // report uses the ugi parameter, while preference access still uses the static field set
        // by init().
        reportAutoConfig(ugi, success, elapsedSeconds);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    // Report sent to the server after automatic configuration.

    private static class AutoConfigReport {
        /**
         * The sample rate of a freshly constructed AudioConnectionParams, sent alongside whatever
         * rate deviceInfo holds.
         */
        int defaultSampleRate;
        /**
         * Volume outcome flags, copied from Jni when the report is built, together with
         * volumeAtMaximum and successSettingVolume below.
         */
        boolean failedSettingVolume;
        /**
         * Firmware version of the connected reader, joined as major.minor.build.
         */
        String firmwareVersion;
        /**
         * Platform build identifiers from android.os.Build: DEVICE, BRAND, PRODUCT and
         * MANUFACTURER.
         */
        String androidDevice;
        String androidBrand;

        String androidProduct;
        String androidManufacturer;
        String sdkVersion;
        /**
         * Reader hardware revision. The serial number that follows stays 0 unless the delegate
         * allows sending it.
         */
        int hardwareRevision;
        int serialNumber;

        /**
         * The shared entry as it stands after automatic configuration.
         */
        DeviceInfo deviceInfo;
        /**
         * Time the report was built.
         */
        Date date;

        boolean volumeAtMaximum;
        boolean successSettingVolume;

        boolean success;
        /**
         * Platform API level from Build.VERSION.SDK_INT, then the elapsedSeconds passed in by the
         * caller.
         */
        int apiLevel;
        int elapsedSeconds;
    }

    /**
     * Builds and posts the automatic-configuration report when the delegate allows reports. Each
     * call posts once, and the reply is ignored, so a failed post is not retried.
     */
    private static void reportAutoConfig(Ugi ugi, boolean success, int elapsedSeconds) {

        // If reporting is turned off, there is nothing to do.
        if (!ugi.getConfigurationDelegate().getSendFirstConnectionAndAutomaticConfigurationReports()) {

            // Logs that the report was skipped by configuration.
            Ugi.log("Automatic configuration report not sent");
            return;
        }

        AutoConfigReport message = new AutoConfigReport();

        // Builds a new AudioConnectionParams only to read its default sample rate.
        message.defaultSampleRate = new AudioConnectionParams().getSampleRate();

        message.androidManufacturer = Build.MANUFACTURER;
        message.androidProduct = Build.PRODUCT;
        message.androidBrand = Build.BRAND;
        message.androidDevice = Build.DEVICE;

        // The report refers to the shared entry itself, not a copy.
        message.deviceInfo = theDeviceInfo;

        message.success = success;
        message.apiLevel = Build.VERSION.SDK_INT;

        // Joins the three Ugi getters with dots. For example, major 1, minor 2 and build 30 give
        // "1.2.30"; the firmware line below builds its string the same way.
        message.sdkVersion = ugi.getSdkVersionMajor() + "." + ugi.getSdkVersionMinor() + "." + ugi.getSdkVersionBuild();

        message.firmwareVersion = ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
        message.hardwareRevision = ugi.getReaderHardwareRevision();

        message.date = new Date();
        message.elapsedSeconds = elapsedSeconds;

        message.volumeAtMaximum = Jni.volumeAtMaximum;
        message.failedSettingVolume = Jni.failedSettingVolume;
        message.successSettingVolume = Jni.successSettingVolume;

        // The serial number is only sent if the configuration delegate allows it.
        if (ugi.getConfigurationDelegate().getSendGrokkerSerialNumber()) {
            // When the delegate does not allow it, serialNumber keeps the int default of 0.
            message.serialNumber = ugi.getReaderSerialNumber();
        }

        // Posts to /firmware/deviceAutoConfig and asks for a string reply.
        UgiServer.getSingleton().apiPost("/firmware/deviceAutoConfig", message, String.class, new UgiServer.ApiJsonCompletion<String>() {
            @Override
            public void exec(String returned, int code) {
                // Neither the reply nor the status code is used.
                return;
            }
        });
    }

    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    // Report sent to the server on the first connection.

    private static class FirstConnectionReport {
        String model;
        /**
         * Source of the audio settings in use, as the Ugi instance reports it.
         */
        Ugi.AudioConfigurationSource audioConfigurationSource;

        /**
         * Stays 0 unless the delegate allows sending the reader serial number.
         */
        int serialNumber;
        boolean volumeAtMaximum;
        boolean failedSettingVolume;
        boolean successSettingVolume;

        int apiLevel;
        String androidManufacturer;
        String androidProduct;
        String androidBrand;
        String androidDevice;

        String sdkVersion;
        String firmwareVersion;
        int hardwareRevision;

        Date date;
        /**
         * The shared entry at the time of the report, which may be null.
         */
        DeviceInfo deviceInfo;
    }

    /**
     * True once setConnectedOnce() has run since the last preference wipe; false on a fresh
     * install or after deletePreferences().
     */
    public static boolean getConnectedOnce() {
        return getPreferences().getBoolean(CONNECTED_ONCE_KEY, false);
    }

    /**
     * Records a connection. The flag survives restarts until deletePreferences() clears it,
     * directly or through resetPreferences().
     */
    public static void setConnectedOnce() {
         getPreferences().edit().putBoolean(CONNECTED_ONCE_KEY, true).apply();
    }

    /**
     * Reports the first connection to the server, if reporting is enabled.  Once the server has accepted the
     * report, it is not sent again.
     */
    public static void reportConnectedIfFirstConnection(Ugi ugi) {

        // Returns early when the delegate disables reports, or when an earlier report was
        // accepted. The debug switch can override only the second condition.
        if (!ugi.getConfigurationDelegate().getSendFirstConnectionAndAutomaticConfigurationReports() ||
            ((getPreferences().getBoolean(CONNECTION_REPORTED_KEY, false) &&
            !DEBUG_ALWAYS_SEND_FIRST_CONNECTION))) {
            return;
        }

        // Collects the model, the settings source, volume results, platform build data, SDK and
        // firmware versions and the current entry into one object for the post.
        FirstConnectionReport message = new FirstConnectionReport();
        message.model = Build.MODEL;
        // Taken from the Ugi instance, not from the stored source key that
        // getAudioConfigurationSource() reads.
        message.audioConfigurationSource = ugi.getAudioConfigurationSource();

        message.volumeAtMaximum = Jni.volumeAtMaximum;
        message.failedSettingVolume = Jni.failedSettingVolume;
        message.successSettingVolume = Jni.successSettingVolume;

        message.apiLevel = Build.VERSION.SDK_INT;
        message.androidManufacturer = Build.MANUFACTURER;
        message.androidProduct = Build.PRODUCT;
        message.androidBrand = Build.BRAND;
        message.androidDevice = Build.DEVICE;

        message.sdkVersion = ugi.getSdkVersionMajor() + "." + ugi.getSdkVersionMinor() + "." + ugi.getSdkVersionBuild();
        message.firmwareVersion = ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
        message.hardwareRevision = ugi.getReaderHardwareRevision();

        message.date = new Date();
        message.deviceInfo = theDeviceInfo;

        // The serial number is only sent if the configuration delegate allows it.
        if (ugi.getConfigurationDelegate().getSendGrokkerSerialNumber()) {
            // The serial number is set only when allowed; otherwise it stays 0.
            message.serialNumber = ugi.getReaderSerialNumber();
        }

        // Posts to /firmware/deviceFirstConnection. Calls made before the first accepted reply
        // each send their own report.
        UgiServer.getSingleton().apiPost("/firmware/deviceFirstConnection", message, String.class,
                new UgiServer.ApiJsonCompletion<String>() {
                    @Override
                    public void exec(String returned, int code) {

                        // Only HTTP 200 marks the report as sent. Any other code, including other
                        // 2xx codes, leaves the flag unset, so the next call tries again.
                        if (code == 200) {
                            getPreferences().edit().putBoolean(CONNECTION_REPORTED_KEY, true).apply();
                        }
                    }
                }
        );
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static void deletePreferences() {

        // Removes every key this class stores, in one editor.
        SharedPreferences.Editor e = getPreferences().edit();

        // The entry and its source are both removed, so determineDeviceInfo() finds nothing saved
        // and the source reads as 0.
        e.remove(DEVICE_INFO_KEY);
        // Removing the loaded mark lets the server be asked again.
        e.remove(LIST_LOADED_FROM_SERVER_KEY);
        e.remove(INFO_SOURCE_KEY);
        // Clearing these lets the first-connection report and the connected-once flag start over.
        e.remove(CONNECTION_REPORTED_KEY);
        e.remove(CONNECTED_ONCE_KEY);

        // apply() writes in the background, but reads through the same SharedPreferences object
        // see the removals at once. That is what the determineDeviceInfo() call after it in
        // resetPreferences() depends on.
        e.apply();
    }

    // Forgets everything saved and determines the device information again, moving on to the next source:
    // local -> server, server -> auto-config, auto-config -> local.

    public static void resetPreferences(Ugi ugi) {

        // Remember where the current information came from: 'Local', 'Server' or 'AutoConfig'.

        int infoSourceRaw = getPreferences().getInt(INFO_SOURCE_KEY, 0);
        // The source must be read before deletePreferences() erases it. A missing key reads as 0.
        Ugi.AudioConfigurationSource infoSource = Ugi.AudioConfigurationSource.fromInt(infoSourceRaw);

        // After this, determineDeviceInfo() sees no saved entry and no loaded mark, so the
        // arguments below alone decide which sources are tried.
        deletePreferences();

        // From Local, the next source is the server. For a model in the compiled-in list, the
        // reset skips that list and schedules the server request, and the completion saves
        // whatever the server matched with source Server. On an emulator with no server match, the
        // made-up entry is saved as Local again.
        if (infoSource == Ugi.AudioConfigurationSource.Local) {

            // Bit 0x1000 of the logging status gates these state messages.
            if ((ugi.getLoggingStatus() & 0x1000) != 0) {
                Ugi.log("STATE: resetPreferences: moving from local to server");
            }

            // Skip the compiled-in list and ask the server.
            determineDeviceInfo(false, true);

        } else if (infoSource == Ugi.AudioConfigurationSource.Server) {

            // From Server, the next source is automatic configuration. With both lists disabled
            // and nothing saved, theDeviceInfo stays null on a real device and no source is
            // stored, until setAudioConfigurationFromAutoConfig() creates and saves an entry.
            if ((ugi.getLoggingStatus() & 0x1000) != 0) {
                Ugi.log("STATE: resetPreferences: moving from server to auto-config");
            }

            // Use neither list, which leaves the device to automatic configuration.
            determineDeviceInfo(false, false);

        } else {

            // Any other source, including AutoConfig, restarts the full search with both lists, as
            // on a first start.
            if ((ugi.getLoggingStatus() & 0x1000) != 0) {
                Ugi.log("STATE: resetPreferences: moving from auto-config to local");
            }

            determineDeviceInfo(true, true);
        }
    }

    /**
     * Returns the source of the saved device information.
     */
    public static Ugi.AudioConfigurationSource getAudioConfigurationSource() {
        // Reads the stored source from preferences on each call. It reads 0 when nothing is
        // stored, as after deletePreferences().
        int infoSourceRaw = getPreferences().getInt(INFO_SOURCE_KEY, 0);
        return Ugi.AudioConfigurationSource.fromInt(infoSourceRaw);
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Returns our preferences, using the context of the Ugi instance passed to init().
     */
    private static SharedPreferences getPreferences() {
        // One named, app-private preference file holds all keys. It requires init() to have set
        // ugi first.
        return ugi.getContext().getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE);
    }

    @Override
    public String toString() {
        // Shows the model count rather than the models themselves. models must be non-null here.
        return "name: " + name + ", " + models.size() + " models, " + configuration;
    }
}
