/*
 * STAND-IN (test code, not part of the product): a simulated audio-jack RFID reader that replaces
 * the missing native library "ugrokitapi" behind com.nordalio.api.Jni and the reader it drives.
 * It is a Robolectric shadow of Jni (registered in src/test/resources/robolectric.properties):
 * Jni's System.loadLibrary becomes a no-op and each native implemented here runs this code;
 * natives that nothing in the project reaches are left out (they return 0, false or null).
 * Results arrive on the main looper, as a real reader's callbacks would, after short simulated
 * delays (tests advance the clock with ShadowLooper idleFor).
 *
 * The simulated reader:
 * - is plugged into the jack when the connection opens (the system headset-plug broadcast), unless
 *   the system property ugi.reader.unplugged is "true"; then handshakes, or runs the automatic
 *   audio configuration when the open connection call has a configuration completion;
 * - inventories the tags of a tag field file (system property ugi.reader.tags, default
 *   stubs/reader/tags.txt; format in SimTag) filtered by EPC list, select, power and filter;
 * - reads, writes, locks, kills, programs and answers custom commands on the tags' memory;
 * - has its own settings: serial number, hardware revision, firmware version (system properties
 *   ugi.reader.serial, ugi.reader.firmware "MAJ.MIN.BUILD"), region, battery and temperature.
 * Its state starts afresh with each new Robolectric application (each test). Tests can drive it
 * with the public static methods below (plug in / unplug, tag field, battery, temperature, region).
 */
package com.nordalio.api;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "com.nordalio.api.Jni", isInAndroidSdk = false)
public class ShadowJni
{
    // Raw connection states as Jni maps them
    private static final int STATE_NOT_CONNECTED = 0;
    private static final int STATE_HANDSHAKING = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 4;

    // Simulated timing, in ms
    private static final int STEP_MS = 50;
    private static final int ACCESS_MS = 20;
    private static final int DEFAULT_ROUND_MS = 100;
    private static final int VISIBILITY_TIMEOUT_MS = 1000;
    private static final int BATTERY_REPORT_MS = 5000;

    // Limits of the simulated reader
    private static final double MIN_POWER = 10.0;
    private static final double MAX_POWER = 27.0;
    private static final int MIN_Q = 0;
    private static final int MAX_Q = 15;
    private static final int MAX_ROUNDS_TO_TOGGLE_AB = 100;
    private static final int MAX_MEMORY_BANK_BYTES = 128;

    // The phone-to-reader audio link needs at least this many samples per bit at 44.1 or 48 kHz
    private static final int MIN_WORKING_SAMPLES_PER_BIT = 12;
    private static final int[][] AUTO_CONFIG_CANDIDATES = { { 48000, 8 }, { 44100, 10 }, { 44100, 12 }, { 48000, 12 }, { 44100, 16 } };

    // Header of EPCs in the SDK's own format: "NL", version 1
    private static final byte[] OWN_EPC_HEADER = { 0x4E, 0x4C, 0x01 };

    private static final String[] INVENTORY_TYPE_NAMES = { null, "Locate distance", "Inventory short range", "Inventory distance", "Locate short range", "Locate very short range", "Single find" };

    /** A region: name, first frequency and step (kHz), number of channels, maximum power (dBm) */
    private static final Object[][] REGIONS = {
        { "FCC", 902750, 500, 50, 27 },
        { "ETSI", 865700, 600, 4, 27 },
        { "Japan", 916800, 1200, 4, 24 },
        { "China", 920625, 250, 16, 27 },
        { "Korea", 917300, 600, 6, 23 },
        { "Australia", 920250, 500, 12, 27 },
        { "NewZealand", 922250, 500, 11, 27 },
        { "Brazil", 915250, 500, 24, 27 },
        { "India", 865100, 600, 4, 27 },
        { "Israel", 915500, 500, 3, 27 },
        { "Malaysia", 919250, 500, 8, 27 },
        { "Singapore", 920250, 500, 8, 27 },
        { "Taiwan", 922250, 500, 12, 27 },
        { "HongKong", 920250, 500, 8, 27 },
        { "SouthAfrica", 915700, 200, 10, 27 },
    };
    // The antenna is resonant here; the reflected power grows away from it
    private static final int ANTENNA_RESONANCE_KHZ = 910000;

    // ---- reader settings ----
    private static int serialNumber;
    private static int hardwareRevision;
    private static int firmwareMajor;
    private static int firmwareMinor;
    private static int firmwareBuild;
    private static String regionName;
    private static int[] regionFrequencies;
    private static boolean userHasSetRegion;
    private static boolean userMustSetRegion;
    private static boolean userCanSetRegion;
    private static int batteryPercent;
    private static boolean externalPower;
    private static boolean charging;
    private static int temperature;
    private static final int TEMPERATURE_THRESHOLD = 60;

    // ---- tags ----
    private static List<SimTag> field;

    // ---- connection ----
    private static boolean connectionOpen;
    private static boolean jackPlugged;
    private static boolean readerPresent;
    private static int connectionState;
    private static int connectAttempt;
    private static int awaitingBeforeAutoConfig;
    private static Object openConnectionInfo;
    private static int[] audioParams;

    // ---- inventory ----
    private static final Map<Long, SimInventory> inventories = new HashMap<>();
    private static SimInventory current;
    private static long nextHandle;

    // ---- other jobs ----
    private static boolean cancelTuning;
    private static boolean cancelUpdate;
    private static boolean firmwareUpdating;
    private static int batteryReportGeneration;
    private static boolean batteryReporting;
    private static long epcSequence;

    static
    {
        reset();
    }

    /** Puts the simulated reader back to its defaults; Robolectric runs it after each test */
    @Resetter
    public static void reset()
    {
        serialNumber = Integer.parseInt(System.getProperty("ugi.reader.serial", "4711"));
        hardwareRevision = 3;
        int[] fw = parseVersion(System.getProperty("ugi.reader.firmware", "1.10.2"));
        firmwareMajor = fw[0];
        firmwareMinor = fw[1];
        firmwareBuild = fw[2];
        setRegionInternal(0);
        userHasSetRegion = true;
        userMustSetRegion = false;
        userCanSetRegion = true;
        batteryPercent = 80;
        externalPower = false;
        charging = false;
        temperature = 30;

        field = null;

        connectionOpen = false;
        jackPlugged = false;
        readerPresent = false;
        connectionState = STATE_NOT_CONNECTED;
        connectAttempt = 0;
        awaitingBeforeAutoConfig = 0;
        openConnectionInfo = null;
        audioParams = new int[] { MIN_WORKING_SAMPLES_PER_BIT, 44100, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        inventories.clear();
        current = null;
        nextHandle = 0;

        cancelTuning = false;
        cancelUpdate = false;
        firmwareUpdating = false;
        batteryReportGeneration++;
        batteryReporting = false;
        epcSequence = 0;
    }

    // Robolectric gives each test a new application; the reader starts afresh with it
    private static Object application;

    private static void checkApplication()
    {
        Object app = RuntimeEnvironment.getApplication();
        if (app != application)
        {
            reset();
            application = app;
            // Jni's Java side keeps the battery report registrations of earlier tests' views (their
            // activities are never destroyed), so it asks no more: the new reader reports for them
            if (jniHasBatteryReportCallbacks())
                BatteryReportInfoPeriodically();
        }
    }

    private static boolean jniHasBatteryReportCallbacks()
    {
        try
        {
            java.lang.reflect.Field f = Jni.class.getDeclaredField("reportBatteryInfoCallbacks");
            f.setAccessible(true);
            return !((List<?>)f.get(null)).isEmpty();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ==== Static controls for tests ====

    /** Plugs the reader into the jack: the system headset-plug broadcast with a microphone */
    public static void plugIn()
    {
        checkApplication();
        sendPlugBroadcast(true);
    }

    /** Pulls the reader out of the jack */
    public static void unplug()
    {
        checkApplication();
        sendPlugBroadcast(false);
    }

    /** Replaces the tag field with the tags of a file */
    public static void loadTagField(String path)
    {
        checkApplication();
        field = readTagFile(path);
    }

    /** Adds a tag to the field, given as a line of the tag field file */
    public static void addTag(String line)
    {
        checkApplication();
        tags().add(SimTag.parse(line));
    }

    /** EPCs (hex) of the tags in the field that are alive */
    public static List<String> tagEpcs()
    {
        checkApplication();
        List<String> epcs = new ArrayList<>();
        for (SimTag tag : tags())
            if (!tag.killed)
                epcs.add(SimTag.hex(tag.epc));
        return epcs;
    }

    /** A copy of a memory bank (0 Reserved, 1 EPC, 2 TID, 3 User) of a tag in the field, or null */
    public static byte[] tagMemory(String epcHex, int bank)
    {
        checkApplication();
        SimTag tag = findTag(SimTag.hex(epcHex));
        return tag != null && !tag.killed ? tag.bank(bank).clone() : null;
    }

    public static void setBattery(int percent, boolean externalPowerConnected, boolean isCharging)
    {
        checkApplication();
        batteryPercent = percent;
        externalPower = externalPowerConnected;
        charging = isCharging;
    }

    public static void setTemperature(int celsius)
    {
        checkApplication();
        temperature = celsius;
    }

    public static String getRegion()
    {
        checkApplication();
        return regionName;
    }

    public static void setRegionProvisioning(boolean hasSet, boolean mustSet, boolean canSet)
    {
        checkApplication();
        userHasSetRegion = hasSet;
        userMustSetRegion = mustSet;
        userCanSetRegion = canSet;
    }

    // ==== Plumbing ====

    private static Handler handler()
    {
        return new Handler(Looper.getMainLooper());
    }

    private static void post(Runnable r)
    {
        handler().post(r);
    }

    private static void postDelayed(Runnable r, long ms)
    {
        handler().postDelayed(r, ms);
    }

    private static int[] parseVersion(String s)
    {
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(s);
        if (!m.find())
            return null;
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
    }

    private static int compareVersions(int[] a, int[] b)
    {
        for (int i = 0; i < 3; i++)
            if (a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        return 0;
    }

    private static List<SimTag> readTagFile(String path)
    {
        List<SimTag> tags = new ArrayList<>();
        try
        {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8))
            {
                SimTag tag = SimTag.parse(line);
                if (tag != null)
                    tags.add(tag);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("reader stand-in: can't read the tag field file " + path, e);
        }
        return tags;
    }

    private static List<SimTag> tags()
    {
        if (field == null)
            field = readTagFile(System.getProperty("ugi.reader.tags", "stubs/reader/tags.txt"));
        return field;
    }

    private static SimTag findTag(byte[] epc)
    {
        if (epc == null)
            return null;
        for (SimTag tag : tags())
            if (!tag.killed && tag.hasEpc(epc))
                return tag;
        return null;
    }

    // ==== Jack, connection and automatic audio configuration ====

    private static void sendPlugBroadcast(boolean plugged)
    {
        jackPlugged = plugged;
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setWiredHeadsetOn(plugged);
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", plugged ? 1 : 0);
        intent.putExtra("microphone", plugged ? 1 : 0);
        intent.putExtra("name", "Grokker");
        context.sendStickyBroadcast(intent);
    }

    @Implementation
    protected static void CommandOpenConnection(boolean resuming, int samplesPerBit, int sampleRate, int sampleAveragingPeriod1, int sampleAveragingPeriod2, boolean sendNonSymmetric, int debugType, int debugSampleCount, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, Object callbackObject)
    {
        checkApplication();
        connectionOpen = true;
        openConnectionInfo = callbackObject;
        int[] requested = { samplesPerBit, sampleRate, sampleAveragingPeriod1, sampleAveragingPeriod2, sendNonSymmetric ? 1 : 0, debugType, debugSampleCount, numInputBuffers, inputBufferSize, numOutputBuffers, outputBufferSize };
        if (sampleRate != 0)
            audioParams = requested;

        if (!jackPlugged)
        {
            if (!"true".equals(System.getProperty("ugi.reader.unplugged")))
                sendPlugBroadcast(true);
        }
        else if (readerPresent)
        {
            // Opened again while the reader is in: connect again with the new parameters
            startConnect();
        }
    }

    @Implementation
    protected static void ByteProtocolHelperHandleReaderConnected(boolean isPluggedIn)
    {
        checkApplication();
        readerPresent = isPluggedIn;
        if (isPluggedIn)
        {
            if (connectionOpen && connectionState != STATE_CONNECTED)
                startConnect();
        }
        else
            disconnect();
    }

    private static void startConnect()
    {
        final int attempt = ++connectAttempt;
        post(new Runnable() { public void run()
        {
            if (attempt != connectAttempt)
                return;
            awaitingBeforeAutoConfig = attempt;
            // Java answers with BeforeAutoConfigAfterConnectCallback, at once or once the volume is up
            Jni.beforeAutoConfigAfterConnect();
        }});
    }

    @Implementation
    protected static void BeforeAutoConfigAfterConnectCallback(boolean abortBeforeAutoconfigAfterConnect)
    {
        checkApplication();
        final int attempt = awaitingBeforeAutoConfig;
        awaitingBeforeAutoConfig = 0;
        // A plug or unplug came in meanwhile: this attempt is dropped, the new event starts its own
        if (attempt == 0 || attempt != connectAttempt || abortBeforeAutoconfigAfterConnect)
            return;

        post(new Runnable() { public void run()
        {
            if (attempt != connectAttempt)
                return;
            setConnectionState(STATE_HANDSHAKING);
            postDelayed(new Runnable() { public void run()
            {
                if (attempt != connectAttempt)
                    return;
                setConnectionState(STATE_CONNECTING);
                if (openConnectionInfo != null)
                {
                    autoConfigStep(attempt, openConnectionInfo, autoConfigCandidates(), 0, 1, SystemClock.uptimeMillis());
                }
                else if (audioWorks(audioParams))
                    postDelayed(new Runnable() { public void run()
                    {
                        if (attempt == connectAttempt)
                            connected();
                    }}, STEP_MS);
                else
                    setConnectionState(STATE_NOT_CONNECTED);
            }}, STEP_MS);
        }});
    }

    private static boolean audioWorks(int[] params)
    {
        return (params[1] == 44100 || params[1] == 48000) && params[0] >= MIN_WORKING_SAMPLES_PER_BIT;
    }

    // The current parameters first, then the reader's candidates
    private static List<int[]> autoConfigCandidates()
    {
        List<int[]> list = new ArrayList<>();
        list.add(audioParams.clone());
        for (int[] c : AUTO_CONFIG_CANDIDATES)
        {
            int[] p = audioParams.clone();
            p[0] = c[1];
            p[1] = c[0];
            p[2] = 0;
            p[3] = 0;
            if (p[0] != audioParams[0] || p[1] != audioParams[1])
                list.add(p);
        }
        return list;
    }

    // Tries candidate `index` (trial `trial` of 3): a working one succeeds at its first trial
    private static void autoConfigStep(final int attempt, final Object info, final List<int[]> candidates, final int index, final int trial, final long startTime)
    {
        postDelayed(new Runnable() { public void run()
        {
            if (attempt != connectAttempt)
                return;
            if (index >= candidates.size())
            {
                Jni.openConnectionProgressCallback(true, audioParams.clone(), index, 0, 3, info);
                Jni.openConnectionCallback(false, audioParams.clone(), elapsedSeconds(startTime), info);
                setConnectionState(STATE_NOT_CONNECTED);
                return;
            }
            int[] params = candidates.get(index);
            Jni.openConnectionProgressCallback(true, params.clone(), index + 1, trial, 3, info);
            if (audioWorks(params))
            {
                audioParams = params.clone();
                Jni.openConnectionProgressCallback(false, params.clone(), index + 1, 3, 3, info);
                Jni.openConnectionCallback(true, params.clone(), elapsedSeconds(startTime), info);
                connected();
            }
            else if (trial < 3)
                autoConfigStep(attempt, info, candidates, index, trial + 1, startTime);
            else
                autoConfigStep(attempt, info, candidates, index + 1, 1, startTime);
        }}, STEP_MS);
    }

    private static int elapsedSeconds(long startTime)
    {
        return (int)((SystemClock.uptimeMillis() - startTime) / 1000);
    }

    private static void setConnectionState(int state)
    {
        connectionState = state;
        Jni.connectionStateCallback(state);
    }

    private static void connected()
    {
        setConnectionState(STATE_CONNECTED);
        // An inventory cut off by the lost connection carries on
        for (SimInventory inv : new ArrayList<>(inventories.values()))
            if (inv.lost && !inv.ended)
            {
                inv.lost = false;
                if (!inv.paused)
                {
                    Jni.stateCallback(true, 0, false, inv.inventory);
                    scheduleRound(inv, 0);
                    scheduleHistory(inv, inv.generation);
                }
            }
    }

    private static void disconnect()
    {
        connectAttempt++;
        awaitingBeforeAutoConfig = 0;
        if (connectionState != STATE_NOT_CONNECTED)
        {
            connectionState = STATE_NOT_CONNECTED;
            post(new Runnable() { public void run()
            {
                Jni.connectionStateCallback(STATE_NOT_CONNECTED);
                for (SimInventory inv : new ArrayList<>(inventories.values()))
                    if (!inv.ended && !inv.stopping && !inv.lost)
                    {
                        inv.lost = true;
                        inv.generation++;
                        Jni.stateCallback(false, 99, false, inv.inventory);
                    }
            }});
        }
    }


    // ==== Reader identity ====

    @Implementation
    protected static int GetSoftwareVersionMajor()
    {
        checkApplication();
        return firmwareMajor;
    }

    @Implementation
    protected static int GetSoftwareVersionMinor()
    {
        checkApplication();
        return firmwareMinor;
    }

    @Implementation
    protected static int GetSoftwareVersionBuild()
    {
        checkApplication();
        return firmwareBuild;
    }

    @Implementation
    protected static long GetReaderInternalId()
    {
        checkApplication();
        return 0x55470000L << 32 | serialNumber;
    }

    @Implementation
    protected static int GetReaderSerialNumber()
    {
        checkApplication();
        return serialNumber;
    }

    @Implementation
    protected static int GetReaderHardwareRevision()
    {
        checkApplication();
        return hardwareRevision;
    }

    // ==== Region and antenna tuning ====

    private static int regionIndex(String name)
    {
        if (name != null)
            for (int i = 0; i < REGIONS.length; i++)
                if (((String)REGIONS[i][0]).equalsIgnoreCase(name))
                    return i;
        return -1;
    }

    private static void setRegionInternal(int index)
    {
        Object[] r = REGIONS[index];
        regionName = (String)r[0];
        int first = (Integer)r[1];
        int step = (Integer)r[2];
        regionFrequencies = new int[(Integer)r[3]];
        for (int i = 0; i < regionFrequencies.length; i++)
            regionFrequencies[i] = first + i * step;
    }

    @Implementation
    protected static String GetRegionName()
    {
        checkApplication();
        return regionName;
    }

    @Implementation
    protected static synchronized boolean CommandSetRegionByName(String name)
    {
        checkApplication();
        int index = regionIndex(name);
        if (index < 0 || connectionState != STATE_CONNECTED)
            return false;
        setRegionInternal(index);
        return true;
    }

    @Implementation
    protected static boolean CommandProvisionSetUserHasSetRegion(boolean flag)
    {
        checkApplication();
        userHasSetRegion = flag;
        return true;
    }

    @Implementation
    protected static boolean CommandUserMustSetRegion()
    {
        checkApplication();
        return userMustSetRegion && !userHasSetRegion;
    }

    @Implementation
    protected static boolean CommandUserCanSetRegion()
    {
        checkApplication();
        return userCanSetRegion;
    }

    @Implementation
    protected static void SetCancelTuning(boolean cancel)
    {
        checkApplication();
        cancelTuning = cancel;
    }

    @Implementation
    protected static void CommandTuneAntenna(final Object info)
    {
        checkApplication();
        cancelTuning = false;
        // Up to 8 of the region's channels, spread over the band
        int[] all = regionFrequencies;
        int n = Math.min(8, all.length);
        final int[] frequencies = new int[n];
        for (int i = 0; i < n; i++)
            frequencies[i] = all[n == 1 ? 0 : i * (all.length - 1) / (n - 1)];
        tuneStep(info, frequencies, 0);
    }

    private static void tuneStep(final Object info, final int[] frequencies, final int i)
    {
        postDelayed(new Runnable() { public void run()
        {
            if (connectionState != STATE_CONNECTED || cancelTuning)
                Jni.tuneCompletedCallback(false, info);
            else if (i >= frequencies.length)
                Jni.tuneCompletedCallback(true, info);
            else
            {
                int reflectedPower = Math.abs(frequencies[i] - ANTENNA_RESONANCE_KHZ) / 1000;
                Jni.tuneOneFrequencyCallback(frequencies[i], reflectedPower, i + 1, frequencies.length, info);
                tuneStep(info, frequencies, i + 1);
            }
        }}, STEP_MS);
    }

    // ==== Firmware ====

    /** Compatibility data: version=MAJ.MIN.BUILD;requires=MAJ.MIN.BUILD;date=MM-dd-yyyy */
    @Implementation
    protected static Object[] FirmwareCheckCompatibility(String binary, String compatibilityData)
    {
        checkApplication();
        Map<String, String> values = new HashMap<>();
        if (compatibilityData != null)
            for (String part : compatibilityData.split(";"))
            {
                int eq = part.indexOf('=');
                if (eq > 0)
                    values.put(part.substring(0, eq).trim().toLowerCase(Locale.US), part.substring(eq + 1).trim());
            }
        int[] version = values.containsKey("version") ? parseVersion(values.get("version")) : null;
        int[] requires = values.containsKey("requires") ? parseVersion(values.get("requires")) : null;
        String date = values.get("date");
        if (version == null || requires == null || date == null)
            return new Object[] { Ugi.CompatibilityValues.INVALID.ordinal(), 0, 0, 0, 0, 0, 0, 0, null };

        int[] reader = { firmwareMajor, firmwareMinor, firmwareBuild };
        Ugi.CompatibilityValues value;
        if (compareVersions(reader, requires) < 0)
            value = Ugi.CompatibilityValues.INCOMPATIBLE;
        else
        {
            int c = compareVersions(version, reader);
            value = c > 0 ? Ugi.CompatibilityValues.NEWER_VERSION : c == 0 ? Ugi.CompatibilityValues.SAME_VERSION : Ugi.CompatibilityValues.OLDER_VERSION;
        }
        return new Object[] { value.ordinal(), 0, version[0], version[1], version[2], requires[0], requires[1], requires[2], date };
    }

    @Implementation
    protected static void SetCancelUpdate(boolean cancel)
    {
        checkApplication();
        cancelUpdate = cancel;
    }

    /**
     * Loads an update: its version comes from "version=" in the data or from the file name. The
     * return value is the start result (a Ugi.FirmwareUpdateReturnValues code, OK when it runs).
     */
    @Implementation
    protected static int FirmwareUpdate(String fileName, String data, boolean allowDowngrade, boolean sameVersion, final Object delegate)
    {
        checkApplication();
        int[] version = null;
        if (data != null)
        {
            Matcher m = Pattern.compile("version=(\\d+\\.\\d+\\.\\d+)").matcher(data);
            if (m.find())
                version = parseVersion(m.group(1));
        }
        if (version == null && fileName != null)
            version = parseVersion(fileName);

        Ugi.FirmwareUpdateReturnValues startError = null;
        if (connectionState != STATE_CONNECTED)
            startError = Ugi.FirmwareUpdateReturnValues.NOT_CONNECTED;
        else if (firmwareUpdating)
            startError = Ugi.FirmwareUpdateReturnValues.FAILED;
        else if (version == null || data == null || data.isEmpty())
            startError = Ugi.FirmwareUpdateReturnValues.INVALID_FILE;
        else if (!externalPower && batteryPercent < 20)
            startError = Ugi.FirmwareUpdateReturnValues.BATTERY_TOO_LOW;
        else
        {
            // Not the same or an older version, unless asked for
            int c = compareVersions(version, new int[] { firmwareMajor, firmwareMinor, firmwareBuild });
            if ((c < 0 && !allowDowngrade) || (c == 0 && !sameVersion))
                startError = Ugi.FirmwareUpdateReturnValues.FAILED;
        }
        if (startError != null)
            return startError.ordinal();

        firmwareUpdating = true;
        cancelUpdate = false;
        // The loader goes first (2 blocks), then the image, one block per record line (":...")
        int records = 0;
        for (String line : data.split("\n"))
            if (line.trim().startsWith(":"))
                records++;
        firmwareStep(delegate, version, 0, 2 + Math.max(1, records), SystemClock.uptimeMillis());
        return Ugi.FirmwareUpdateReturnValues.OK.ordinal();
    }

    private static void firmwareStep(final Object delegate, final int[] version, final int done, final int total, final long startTime)
    {
        postDelayed(new Runnable() { public void run()
        {
            if (connectionState != STATE_CONNECTED || cancelUpdate)
            {
                firmwareUpdating = false;
                Jni.fuCompletedCallback((cancelUpdate ? Ugi.FirmwareUpdateReturnValues.CANCELLED : Ugi.FirmwareUpdateReturnValues.NOT_CONNECTED).ordinal(), elapsedSeconds(startTime), delegate);
            }
            else if (done < total)
            {
                Jni.fuProgressCallback(done + 1, total, done + 1 >= 2, delegate);
                firmwareStep(delegate, version, done + 1, total, startTime);
            }
            else
            {
                firmwareUpdating = false;
                firmwareMajor = version[0];
                firmwareMinor = version[1];
                firmwareBuild = version[2];
                Jni.fuCompletedCallback(Ugi.FirmwareUpdateReturnValues.OK.ordinal(), elapsedSeconds(startTime), delegate);
            }
        }}, STEP_MS);
    }

    // ==== Battery ====

    private static boolean canScan()
    {
        return (externalPower || batteryPercent >= 5) && temperature < TEMPERATURE_THRESHOLD;
    }

    private static int[] batteryInfo()
    {
        boolean discharging = !externalPower;
        return new int[] {
            canScan() ? 1 : 0,
            externalPower ? 1 : 0,
            externalPower && charging ? 1 : 0,
            temperature >= TEMPERATURE_THRESHOLD ? 1 : 0,
            temperature >= TEMPERATURE_THRESHOLD - 5 ? 1 : 0,
            temperature >= TEMPERATURE_THRESHOLD - 10 ? 1 : 0,
            temperature >= TEMPERATURE_THRESHOLD - 20 ? 1 : 0,
            discharging ? batteryPercent * 3 : 0,
            batteryPercent,
            3300 + batteryPercent * 9
        };
    }

    @Implementation
    protected static void BatteryReportInfoPeriodically()
    {
        checkApplication();
        batteryReporting = true;
        final int generation = ++batteryReportGeneration;
        postDelayed(new Runnable() { public void run()
        {
            if (generation != batteryReportGeneration || !batteryReporting)
                return;
            reportBattery();
            postDelayed(this, BATTERY_REPORT_MS);
        }}, BATTERY_REPORT_MS);
    }

    @Implementation
    protected static void BatteryEndReportInfoPeriodically()
    {
        checkApplication();
        batteryReporting = false;
        batteryReportGeneration++;
    }

    @Implementation
    protected static void BatteryForceReportInfoNow()
    {
        checkApplication();
        post(new Runnable() { public void run()
        {
            reportBattery();
        }});
    }

    private static void reportBattery()
    {
        boolean connected = connectionState == STATE_CONNECTED;
        boolean scanning = current != null && isRunning(current);
        int ongoing = firmwareUpdating ? 2 : scanning ? 1 : 0;
        int[] b = batteryInfo();
        String description;
        if (connectionState == STATE_NOT_CONNECTED)
            description = Jni.localize(0);
        else if (!connected)
            description = Jni.localize(1);
        else if (firmwareUpdating)
            description = Jni.localize(9);
        else if (scanning)
            description = Jni.localize(8);
        else if (b[3] != 0)
            description = Jni.localize(4);
        else if (externalPower)
            description = Jni.localize(charging ? 2 : 3);
        else
            description = percentText();
        Jni.reportBatteryInfoCallback(connectionState, ongoing, connected, externalPower, b[2] != 0, b[0] != 0, true, b[3] != 0, b[4] != 0, b[5] != 0, b[6] != 0, batteryPercent, description);
    }

    private static String percentText()
    {
        String s = Jni.localize(12);
        try
        {
            return s.contains("%") ? String.format(Locale.getDefault(), s, batteryPercent) : s + " " + batteryPercent + "%";
        }
        catch (RuntimeException e)
        {
            return s + " " + batteryPercent + "%";
        }
    }

    // ==== RFID configuration presets ====

    /** Presets 1..6 in the layout of Jni.rfidConfigurationFromInventoryType, no select mask */
    @Implementation
    protected static double[] RfidConfigurationGetInventoryDefaults(int inventoryType)
    {
        checkApplication();
        double[] v = new double[41];
        boolean locate = inventoryType == 1 || inventoryType == 4 || inventoryType == 5;
        double maxPower = inventoryType == 2 ? 20 : inventoryType == 4 ? 18 : inventoryType == 5 ? 14 : MAX_POWER;
        v[0] = maxPower;                            // initialPowerLevel
        v[1] = Math.max(MIN_POWER, maxPower - 8);   // minPowerLevel
        v[2] = maxPower;                            // maxPowerLevel
        v[3] = locate ? 2 : 4;                      // initialQValue
        v[4] = MIN_Q;                               // minQValue
        v[5] = 10;                                  // maxQValue
        v[6] = locate ? 0 : 1;                      // session
        v[7] = 4;                                   // roundsWithNoFindsToToggleAB
        v[8] = 0;                                   // sensitivity
        v[9] = maxPower;                            // powerLevelWrite
        v[10] = 0;                                  // sensitivityWrite
        v[11] = 0;                                  // setListenBeforeTalk
        v[12] = 0;                                  // listenBeforeTalk
        v[13] = 0;                                  // maxRoundsPerSecond
        // [14..19] TID, user, reserved bytes: none
        v[20] = 1;                                  // continual
        v[21] = locate ? 1 : 0;                     // reportRssi
        v[22] = 0;                                  // detailedPerReadData
        v[23] = locate ? 1 : 0;                     // reportSubsequentFinds
        v[24] = 0;                                  // forceTari25
        v[25] = 0;                                  // delayAfterSelect
        v[26] = locate ? 1 : 2;                     // soundType: geiger counter / first find
        v[27] = 1.0;                                // volume
        v[28] = 500;                                // historyIntervalMSec
        v[29] = 20;                                 // historyDepth
        v[30] = 0;                                  // selectMaskBitLength: no preset select
        v[31] = 0;
        v[32] = SimTag.BANK_EPC;                    // selectBank
        v[33] = 0;                                  // detailedPerReadNumReads
        v[34] = SimTag.BANK_USER;
        v[35] = 0;
        v[36] = SimTag.BANK_USER;
        v[37] = 0;
        v[38] = inventoryType == 6 ? 1 : 0;         // singleFindMode
        v[39] = 0;                                  // singleFindContinueInventory
        v[40] = inventoryType == 6 ? 2 : 0;         // singleFindRampPowerMode
        return v;
    }

    @Implementation
    protected static double[] RfidConfigurationGetInventoryLimits()
    {
        checkApplication();
        return new double[] { MIN_POWER, MAX_POWER, MIN_Q, MAX_Q, MAX_ROUNDS_TO_TOGGLE_AB, MAX_MEMORY_BANK_BYTES };
    }

    @Implementation
    protected static String RfidConfigurationGetInventoryTypeName(int inventoryType)
    {
        checkApplication();
        return inventoryType > 0 && inventoryType < INVENTORY_TYPE_NAMES.length ? INVENTORY_TYPE_NAMES[inventoryType] : null;
    }

    @Implementation
    protected static int RfidConfigurationGetNumInventoryTypes()
    {
        checkApplication();
        return INVENTORY_TYPE_NAMES.length - 1;
    }

    // ==== Inventory ====

    private static final class SeenTag
    {
        long firstReadTime;
        int totalReads;
        long lastRead;
        boolean visible;
        int[] history;
        int readsInInterval;
        byte[] epc;
        byte[] tid;
        byte[] user;
        byte[] reserved;
    }

    private static final class SimInventory
    {
        long handle;
        double[] config;
        byte[][] epcs;
        boolean epcsAreIgnoreList;
        boolean respondsToFilterLowLevel;
        boolean respondsToHistoryInterval;
        Object inventory;
        boolean paused;
        boolean stopping;
        boolean lost;
        boolean ended;
        int rounds;
        int generation;
        String singleFoundEpc;
        final Map<String, SeenTag> seen = new LinkedHashMap<>();
    }

    private static boolean isRunning(SimInventory inv)
    {
        return !inv.ended && !inv.stopping && !inv.paused && !inv.lost && connectionState == STATE_CONNECTED;
    }

    @Implementation
    protected static long InventoryStart(byte[][] epcs, boolean epcsAreIgnoreList, double[] config, boolean respondsToFilterLowLevel, boolean respondsToHistoryInterval, Object inventory)
    {
        checkApplication();
        if (firmwareUpdating || (current != null && !current.ended && !current.stopping))
            return 0;

        final SimInventory inv = new SimInventory();
        inv.handle = ++nextHandle;
        inv.config = config.clone();
        inv.epcs = epcs;
        inv.epcsAreIgnoreList = epcsAreIgnoreList;
        inv.respondsToFilterLowLevel = respondsToFilterLowLevel;
        inv.respondsToHistoryInterval = respondsToHistoryInterval;
        inv.inventory = inventory;
        // Started without a reader, it waits as a lost one does and runs once the reader connects
        inv.lost = connectionState != STATE_CONNECTED;
        inventories.put(inv.handle, inv);
        current = inv;

        final int failure = !canScan() ? (temperature >= TEMPERATURE_THRESHOLD ? 8 : 7) : (userMustSetRegion && !userHasSetRegion) ? 10 : 0;
        post(new Runnable() { public void run()
        {
            if (inv.ended || inv.stopping || inv.lost)
                return;
            if (failure != 0)
            {
                endInventory(inv, failure);
                return;
            }
            Jni.enableDisableIdleTimeout(true);
            Jni.stateCallback(true, 0, false, inv.inventory);
            scheduleRound(inv, 0);
            scheduleHistory(inv, inv.generation);
        }});
        return inv.handle;
    }

    private static void endInventory(SimInventory inv, int result)
    {
        inv.ended = true;
        inv.generation++;
        Jni.enableDisableIdleTimeout(false);
        Jni.stateCallback(false, result, false, inv.inventory);
        Jni.releaseStateCallback(1, inv.handle, inv.rounds, inv.handle, inv.inventory);
    }

    @Implementation
    protected static void ReleaseStateCallbackCallback(long cp, long inventoryState, long callbackObject)
    {
        checkApplication();
        SimInventory inv = inventories.remove(inventoryState);
        if (inv == current)
            current = null;
    }

    @Implementation
    protected static boolean InventoryStop(long inventoryState)
    {
        checkApplication();
        final SimInventory inv = inventories.get(inventoryState);
        if (inv == null || inv.ended || inv.stopping)
            return false;
        if (inv.lost)
        {
            // Nothing runs on the reader any more: stopped at once, the state is released
            inv.ended = true;
            Jni.releaseStateCallback(1, inv.handle, inv.rounds, inv.handle, inv.inventory);
            return false;
        }
        inv.stopping = true;
        inv.generation++;
        postDelayed(new Runnable() { public void run()
        {
            endInventory(inv, 0);
        }}, ACCESS_MS);
        return true;
    }

    @Implementation
    protected static void InventoryStopTemporarily(long inventoryState)
    {
        checkApplication();
        final SimInventory inv = inventories.get(inventoryState);
        if (inv == null || inv.ended || inv.stopping || inv.paused)
            return;
        inv.paused = true;
        inv.generation++;
        post(new Runnable() { public void run()
        {
            Jni.stateCallback(false, 0, true, inv.inventory);
        }});
    }

    @Implementation
    protected static void InventoryRestartAfterTemporarilyStop(long inventoryState, double[] config)
    {
        checkApplication();
        final SimInventory inv = inventories.get(inventoryState);
        if (inv == null || inv.ended || inv.stopping)
            return;
        if (config != null)
            inv.config = config.clone();
        if (!inv.paused)
            return;
        inv.paused = false;
        inv.generation++;
        if (inv.lost)
            return;
        final int generation = inv.generation;
        post(new Runnable() { public void run()
        {
            if (generation != inv.generation)
                return;
            Jni.stateCallback(true, 0, false, inv.inventory);
            scheduleRound(inv, 0);
            scheduleHistory(inv, generation);
        }});
    }

    @Implementation
    protected static boolean InventoryIsStoppedTemporarily(long inventoryState)
    {
        checkApplication();
        SimInventory inv = inventories.get(inventoryState);
        return inv != null && inv.paused && !inv.ended;
    }

    @Implementation
    protected static boolean InventoryGetIsRunning()
    {
        checkApplication();
        return current != null && isRunning(current);
    }

    @Implementation
    protected static int InventoryGetNumberOfInventoryCycles(long inventoryState)
    {
        checkApplication();
        SimInventory inv = inventories.get(inventoryState);
        return inv != null ? inv.rounds : 0;
    }

    private static int roundMs(SimInventory inv)
    {
        int perSecond = (int)inv.config[13];
        return perSecond > 0 ? Math.max(20, 1000 / perSecond) : DEFAULT_ROUND_MS;
    }

    private static void scheduleRound(final SimInventory inv, long delay)
    {
        final int generation = inv.generation;
        postDelayed(new Runnable() { public void run()
        {
            if (generation != inv.generation || !isRunning(inv))
                return;
            round(inv);
            if (generation == inv.generation && isRunning(inv))
                postDelayed(this, roundMs(inv));
        }}, delay);
    }

    private static void scheduleHistory(final SimInventory inv, final int generation)
    {
        final int interval = (int)inv.config[28];
        if (interval <= 0)
            return;
        postDelayed(new Runnable() { public void run()
        {
            if (generation != inv.generation || !isRunning(inv))
                return;
            int depth = (int)inv.config[29];
            int visible = 0;
            for (SeenTag s : inv.seen.values())
            {
                if (depth > 0)
                {
                    if (s.history == null || s.history.length != depth)
                        s.history = new int[depth];
                    System.arraycopy(s.history, 0, s.history, 1, depth - 1);
                    s.history[0] = s.readsInInterval;
                }
                s.readsInInterval = 0;
                if (s.visible)
                    visible++;
            }
            if (inv.respondsToHistoryInterval)
                Jni.historyCallback(visible, inv.inventory);
            postDelayed(this, interval);
        }}, interval);
    }

    private static boolean inEpcList(SimInventory inv, SimTag tag)
    {
        if (inv.epcs == null)
            return true;
        boolean listed = false;
        for (byte[] e : inv.epcs)
            if (tag.hasEpc(e))
                listed = true;
        return listed != inv.epcsAreIgnoreList;
    }

    private static boolean selected(SimInventory inv, SimTag tag)
    {
        double[] c = inv.config;
        if (c.length < 42 || c[41] == 0)
            return true;
        int bitLength = (int)c[30];
        byte[] mask = new byte[(bitLength + 7) / 8];
        for (int i = 0; i < mask.length && 42 + i < c.length; i++)
            mask[i] = (byte)(int)c[42 + i];
        return tag.matchesSelect((int)c[32], (int)c[31], bitLength, mask);
    }

    private static double writePower(SimInventory inv)
    {
        return inv.config[9] > 0 ? inv.config[9] : inv.config[2];
    }

    private static void round(SimInventory inv)
    {
        inv.rounds++;
        long now = System.currentTimeMillis();
        boolean singleFind = inv.config[38] != 0;

        for (SimTag tag : new ArrayList<>(tags()))
        {
            if (tag.killed || tag.minPower > inv.config[2] || !inEpcList(inv, tag) || !selected(inv, tag))
                continue;
            String key = SimTag.hex(tag.epc);
            if (singleFind && inv.singleFoundEpc != null && !inv.singleFoundEpc.equals(key))
                continue;
            if (inv.respondsToFilterLowLevel && Jni.filterLowLevelCallback(tag.epc.clone(), inv.inventory))
                continue;

            SeenTag s = inv.seen.get(key);
            if (s == null)
            {
                s = new SeenTag();
                s.firstReadTime = now;
                s.totalReads = 1;
                s.lastRead = now;
                s.visible = true;
                s.readsInInterval = 1;
                inv.seen.put(key, s);
                report(inv, tag, s, true, true, 1, now);
                if (singleFind)
                {
                    inv.singleFoundEpc = key;
                    if (inv.config[39] == 0)
                    {
                        inv.stopping = true;
                        endInventory(inv, 0);
                        return;
                    }
                }
            }
            else
            {
                s.totalReads++;
                s.lastRead = now;
                s.readsInInterval++;
                boolean becameVisible = !s.visible;
                s.visible = true;
                if (becameVisible || inv.config[23] != 0)
                    report(inv, tag, s, false, becameVisible, 1, now);
            }
        }

        // A continual inventory tells when a tag is no longer seen
        if (inv.config[20] != 0)
            for (Map.Entry<String, SeenTag> e : inv.seen.entrySet())
            {
                SeenTag s = e.getValue();
                if (s.visible && now - s.lastRead > VISIBILITY_TIMEOUT_MS)
                {
                    s.visible = false;
                    report(inv, null, s, false, true, 0, now);
                }
            }
    }

    private static void report(SimInventory inv, SimTag tag, SeenTag s, boolean firstRead, boolean visibilityChanged, int numReads, long now)
    {
        double[] c = inv.config;
        // A tag no longer seen (tag == null) is reported with what was last read from it
        if (tag != null)
        {
            s.epc = tag.epc.clone();
            s.tid = tag.reportBytes(SimTag.BANK_TID, (int)c[14], (int)c[15]);
            s.user = tag.reportBytes(SimTag.BANK_USER, (int)c[16], (int)c[17]);
            s.reserved = tag.reportBytes(SimTag.BANK_RESERVED, (int)c[18], (int)c[19]);
        }
        double minPower = tag != null ? tag.minPower : 0;

        // The closer the tag (the lower the power it needs), the stronger its reply
        double rssiI = 0, rssiQ = 0;
        if (c[21] != 0 && numReads > 0)
        {
            rssiI = Math.min(-30.0, -70.0 + 2.0 * (c[2] - minPower));
            rssiQ = rssiI - 2.0;
        }

        int frequency = regionFrequencies[inv.rounds % regionFrequencies.length] * 1000;
        double[] details = null;
        if (c[22] != 0 && numReads > 0 && tag != null)
        {
            int numWords = (int)c[33];
            details = new double[6 * numReads];
            for (int i = 0; i < numReads; i++)
            {
                details[i * 6] = now;
                details[i * 6 + 1] = frequency;
                details[i * 6 + 2] = rssiI;
                details[i * 6 + 3] = rssiQ;
                details[i * 6 + 4] = numWords >= 1 ? tag.wordAt((int)c[34], (int)c[35]) : 0;
                details[i * 6 + 5] = numWords >= 2 ? tag.wordAt((int)c[36], (int)c[37]) : 0;
            }
        }

        int[] history = null;
        int depth = (int)c[29];
        if (depth > 0)
        {
            history = new int[depth];
            if (s.history != null)
                System.arraycopy(s.history, 0, history, 0, Math.min(depth, s.history.length));
            history[0] += s.readsInInterval;
        }

        Jni.tagChangedCallback(firstRead, visibilityChanged, numReads, s.epc.clone(), s.tid, s.user, s.reserved, s.firstReadTime, s.totalReads, s.lastRead, rssiI, rssiQ, s.visible, history, details, inv.inventory);
    }

    // ==== Tag access ====

    // The tag an access goes to, or a result code (as a negative number minus one) if it can't
    private static Object accessTarget(long inventoryState, byte[] epc)
    {
        SimInventory inv = inventories.get(inventoryState);
        if (inv == null || inv.ended || inv.stopping)
            return SimTag.INVENTORY_STOPPED;
        if (connectionState != STATE_CONNECTED)
            return SimTag.GENERAL_ERROR;
        SimTag tag = findTag(epc);
        if (tag == null || tag.minPower > writePower(inv))
            return SimTag.TAG_NOT_FOUND;
        return tag;
    }

    @Implementation
    protected static void InventoryReadTag(long inventoryState, final byte[] epc, final int bank, final int offset, final int minNumBytes, final int maxNumBytes, final int accessPassword, final Object callbackObject)
    {
        checkApplication();
        final Object target = accessTarget(inventoryState, epc);
        postDelayed(new Runnable() { public void run()
        {
            if (target instanceof SimTag)
            {
                SimTag.ReadResult r = ((SimTag)target).read(bank, offset, minNumBytes, maxNumBytes, accessPassword);
                Jni.tagReadCallback(epc, r.data, r.code, callbackObject);
            }
            else
                Jni.tagReadCallback(epc, null, (Integer)target, callbackObject);
        }}, ACCESS_MS);
    }

    @Implementation
    protected static void InventoryWriteTag(long inventoryState, final byte[] epc, final int bank, final int offset, final byte[] data, byte[] previousData, final int accessPassword, final Object callbackObject)
    {
        checkApplication();
        final Object target = accessTarget(inventoryState, epc);
        postDelayed(new Runnable() { public void run()
        {
            int code = target instanceof SimTag ? ((SimTag)target).write(bank, offset, data, accessPassword) : (Integer)target;
            Jni.tagAccessedCallback(epc, code, callbackObject);
        }}, ACCESS_MS);
    }

    /** whichLocks carries the mask-and-action bits, whatAction the access password (see Jni's caller) */
    @Implementation
    protected static void InventoryLockUnlockTag(long inventoryState, final byte[] epc, final int whichLocks, final int whatAction, final Object callbackObject)
    {
        checkApplication();
        final Object target = accessTarget(inventoryState, epc);
        postDelayed(new Runnable() { public void run()
        {
            int code = target instanceof SimTag ? ((SimTag)target).lock(whichLocks, whatAction) : (Integer)target;
            Jni.tagAccessedCallback(epc, code, callbackObject);
        }}, ACCESS_MS);
    }

    @Implementation
    protected static void InventoryKillTag(long inventoryState, final byte[] epc, final int accessPassword, final Object callbackObject)
    {
        checkApplication();
        final Object target = accessTarget(inventoryState, epc);
        postDelayed(new Runnable() { public void run()
        {
            int code = target instanceof SimTag ? ((SimTag)target).kill(accessPassword) : (Integer)target;
            Jni.tagAccessedCallback(epc, code, callbackObject);
        }}, ACCESS_MS);
    }

    @Implementation
    protected static void InventoryProgramTag(long inventoryState, final byte[] oldEpc, final byte[] newEpc, final int accessPassword, final Object callbackObject)
    {
        checkApplication();
        final SimInventory inv = inventories.get(inventoryState);
        Object t = accessTarget(inventoryState, oldEpc);
        // Only a tag this inventory has found can be programmed
        if (t instanceof SimTag && !inv.seen.containsKey(SimTag.hex(oldEpc)))
            t = SimTag.TAG_NOT_FOUND;
        final Object target = t;
        postDelayed(new Runnable() { public void run()
        {
            int code = target instanceof SimTag ? ((SimTag)target).program(newEpc, accessPassword) : (Integer)target;
            if (code == SimTag.OK)
            {
                SeenTag s = inv.seen.remove(SimTag.hex(oldEpc));
                if (s != null)
                    inv.seen.put(SimTag.hex(newEpc), s);
            }
            Jni.tagProgrammedCallback(oldEpc, newEpc, code, callbackObject);
        }}, ACCESS_MS);
    }

    /** commandNumber carries the command's bit count, customCommandData the command (see Jni's caller) */
    @Implementation
    protected static void InventoryCustomCommandTag(long inventoryState, final byte[] epc, final int commandNumber, final byte[] customCommandData, int responseSize, int accessPassword, int receiveTimeout, final Object callbackObject)
    {
        checkApplication();
        final Object target = accessTarget(inventoryState, epc);
        postDelayed(new Runnable() { public void run()
        {
            if (target instanceof SimTag)
            {
                byte[][] reply = ((SimTag)target).customCommand(customCommandData, commandNumber);
                Jni.tagCustomCommandCallback(epc, reply[0][0] != 0, reply[1], SimTag.OK, callbackObject);
            }
            else
                Jni.tagCustomCommandCallback(epc, false, null, (Integer)target, callbackObject);
        }}, ACCESS_MS);
    }

    @Implementation
    protected static void InventoryChangePower(long inventoryState, final double initialPowerLevel, final double minPowerLevel, final double maxPowerLevel, final Object callbackObject)
    {
        checkApplication();
        final SimInventory inv = inventories.get(inventoryState);
        final boolean success = inv != null && !inv.ended && connectionState == STATE_CONNECTED
                && minPowerLevel >= MIN_POWER && maxPowerLevel <= MAX_POWER && minPowerLevel <= initialPowerLevel && initialPowerLevel <= maxPowerLevel;
        postDelayed(new Runnable() { public void run()
        {
            if (success)
            {
                inv.config[0] = initialPowerLevel;
                inv.config[1] = minPowerLevel;
                inv.config[2] = maxPowerLevel;
            }
            Jni.changePowerCallback(success, callbackObject);
        }}, ACCESS_MS);
    }

    @Implementation
    protected static void InventoryGetBatteryInfo(long inventoryState, final Object callbackObject)
    {
        checkApplication();
        postDelayed(new Runnable() { public void run()
        {
            Jni.getBatteryInfoCallback(connectionState == STATE_CONNECTED ? batteryInfo() : null, callbackObject);
        }}, ACCESS_MS);
    }

    // ==== EPC utilities ====

    @Implementation
    protected static String UtilEpcToTagUri(byte[] epc)
    {
        checkApplication();
        return "urn:epc:raw:" + (epc.length * 8) + ".x" + SimTag.hex(epc);
    }

    /** 12 bytes: the "NL" v1 header, the reader's serial number (3 bytes), a 6-byte sequence */
    @Implementation
    protected static byte[] UtilGetNewNordaLioEpc()
    {
        checkApplication();
        long sequence = (System.currentTimeMillis() << 8) + (epcSequence++ & 0xFF);
        byte[] epc = new byte[12];
        System.arraycopy(OWN_EPC_HEADER, 0, epc, 0, 3);
        epc[3] = (byte)(serialNumber >> 16);
        epc[4] = (byte)(serialNumber >> 8);
        epc[5] = (byte)serialNumber;
        for (int i = 0; i < 6; i++)
            epc[11 - i] = (byte)(sequence >> (8 * i));
        return epc;
    }

    @Implementation
    protected static boolean UtilIsNordaLioEpc(byte[] epc)
    {
        checkApplication();
        return epc != null && epc.length == 12 && epc[0] == OWN_EPC_HEADER[0] && epc[1] == OWN_EPC_HEADER[1] && epc[2] == OWN_EPC_HEADER[2];
    }

    /** The maker named by the TID of the tag with this EPC, when its EPC is still the factory one */
    @Implementation
    protected static String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] epc)
    {
        checkApplication();
        SimTag tag = findTag(epc);
        return tag != null && tag.isUnprogrammed() ? tag.tidMakerName() : null;
    }
}
