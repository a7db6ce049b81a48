package com.nordalio.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The singleton at the centre of the API. It owns the connection to the reader, the active
 * inventory and the listeners, and hands user interaction to its {@link UgiConfigurationDelegate}.
 * Create it once with {@link #createSingleton(Context)}, then use {@link #getSingleton()}.
 */
public class Ugi
{
    //
    //  SINGLETON, LOGGING, RESOURCES
    //

    static Ugi singleton;

    /**
     * Bit mask of the extra logging to write (for example 0x100 audio, 0x1000 device info state,
     * 0x2000 inventory, 0x4000 tags, 0x8000 battery). 0 writes none of it.
     */
    static int loggingStatus = 0;

    private static final String LOG_TAG = "Ugi";

    // Version of this API, reported to the server with the first connection and auto-config
    private static final int SDK_VERSION_MAJOR = 1;
    private static final int SDK_VERSION_MINOR = 0;
    private static final int SDK_VERSION_BUILD = 0;

    // Preference key of the audio jack location chosen by the user (same file as DeviceInfo's)
    private static final String PREFERENCES_NAME = "com.nordalio.discovergrok";
    private static final String AUDIO_JACK_LOCATION_KEY = "audioJackLocation";

    // Paths on the API's web server (UgiServer)
    private static final String REGIONS_PATH = "/firmware/regions";
    private static final String FIRMWARE_UPDATES_PATH = "/firmware/updates?platform=android";
    private static final String FIRMWARE_UPDATE_FILE_PATH = "/firmware/updateFile?name=";

    public static void log(String s)
    {
        Log.i(LOG_TAG, s);
    }

    public static void log(String s, Throwable t)
    {
        Log.e(LOG_TAG, s, t);
    }

    /**
     * Returns a string resource, read through the context the singleton was created with.
     */
    public static String getString(int resId)
    {
        // Throws NullPointerException if createSingleton has not been called yet. The same applies
        // to isTablet.
        return singleton.context.getString(resId);
    }

    /**
     * True on devices with a large or extra large screen.
     */
    public static boolean isTablet()
    {
        int size = singleton.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size values are ordered small, normal, large, xlarge, so this is true for large and
        // xlarge and false for an undefined size.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Ugi getSingleton()
    {
        return singleton;
    }

    /**
     * Creates the singleton. Must be called on the main thread, normally from
     * Application.onCreate, before any other use of the API.
     */
    public static void createSingleton(Context context)
    {
        // The field is set before start(), so code reached from start() through getSingleton(),
        // getString() or isTablet() already finds this instance.
        singleton = new Ugi(context);
        singleton.start();
    }

    //
    //  CONSTRUCTION
    //

    private final Context context;
    private UgiConfigurationDelegate configurationDelegate;

    private Ugi(Context context)
    {
        this.context = context;
    }

    private void start()
    {
        // The main thread handler first: everything after this may post to it.
        Util.init();
        Jni.init(this);

        // The delegate must be in place before DeviceInfo, which asks it about the server.
        configurationDelegate = new UgiDefaultConfigurationUi();
        configurationDelegate.setUgi(this);

        DeviceInfo.init(this, true);
        // The saved choice is applied at every start. It is Default when the user never chose one.
        Jni.overrideJackLocation(getAudioJackLocationPreference());
    }

    public Context getContext()
    {
        return context;
    }

    public int getLoggingStatus()
    {
        return loggingStatus;
    }

    public UgiConfigurationDelegate getConfigurationDelegate()
    {
        return configurationDelegate;
    }

    //
    //  CONNECTION
    //

    public enum ConnectionStates
    {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        INCOMPATIBLE_READER
    }

    public enum OngoingOperations
    {
        INACTIVE,
        INVENTORY,
        FIRMWARE_UPDATE,
        OTHER
    }

    public interface ConnectionStateListener
    {
        void connectionStateChanged(ConnectionStates connectionState);
    }

    private ConnectionStates connectionState = ConnectionStates.NOT_CONNECTED;
    /**
     * Duplicates are kept. A listener added twice is called twice, and each remove takes out one
     * entry.
     */
    private final ArrayList<ConnectionStateListener> connectionStateListeners = new ArrayList<ConnectionStateListener>();

    public boolean isConnected()
    {
        return connectionState == ConnectionStates.CONNECTED;
    }

    public void addConnectionStateListener(ConnectionStateListener listener)
    {
        connectionStateListeners.add(listener);
    }

    public void removeConnectionStateListener(ConnectionStateListener listener)
    {
        connectionStateListeners.remove(listener);
    }

    /**
     * Opens the connection to the reader. Needs the record audio permission; when it has not been
     * granted the delegate asks for it (once an activity is up) and the connection is opened
     * afterwards.
     */
    public void openConnection()
    {
        // From now on Jni hands every plug and unplug of the jack on to the native side
        Jni.requestAudioFocus();

        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            openConnectionWithPermission();
        }
        else
        {
            // Without the permission, nothing opens until the delegate is ready and runs the
            // permission runnable. If that runnable never runs, no connection is opened.
            configurationDelegate.waitUntilReady(new Runnable() { public void run()
            {
                configurationDelegate.permissionNeeded(new Runnable() { public void run()
                {
                    openConnectionWithPermission();
                }});
            }});
        }
    }

    private void openConnectionWithPermission()
    {
        // Known audio parameters for this device are used as they are; without any, the reader
        // is found through automatic configuration.
        DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() { public void exec(DeviceInfo deviceInfo, boolean loadedFromServer)
        {
            // With no known parameters, the native connection is opened with null params and
            // automatic configuration.
            if (deviceInfo != null)
                openNativeConnection(deviceInfo.configuration.getAudioConnectionParams(), false);
            else
                openNativeConnection(null, true);
        }});
    }

    /**
     * Forgets the saved audio configuration of this device (DeviceInfo moves on to its next
     * source) and connects again, with automatic configuration if the parameters don't work.
     */
    public void forceAudioReconfiguration()
    {
        DeviceInfo.resetPreferences(this);
        DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() { public void exec(DeviceInfo deviceInfo, boolean loadedFromServer)
        {
            // Always uses automatic configuration here, passing the parameters DeviceInfo returns
            // now, or null.
            openNativeConnection(deviceInfo != null ? deviceInfo.configuration.getAudioConnectionParams() : null, true);
        }});
    }

    /**
     * Opens the native connection. With autoConfig, the native side reports automatic
     * configuration progress and its result, which is saved in DeviceInfo.
     */
    private void openNativeConnection(AudioConnectionParams params, boolean autoConfig)
    {
        Jni.OpenConnectionConfigurationProgressCompletion progressCompletion = null;
        Jni.OpenConnectionConfigurationCompletion configurationCompletion = null;
        // Without automatic configuration, both completions stay null and the native side gets
        // neither.
        if (autoConfig)
        {
            progressCompletion = new Jni.OpenConnectionConfigurationProgressCompletion() {
                public void exec(final boolean isPluggedIn, final AudioConnectionParams outParams, final int configNum, final int progressForConfig, final int totalForConfig)
                {
                    configurationDelegate.waitUntilReady(new Runnable() { public void run()
                    {
                        configurationDelegate.autoConfigurationProgress(isPluggedIn, outParams, configNum, progressForConfig, totalForConfig);
                    }});
                }
            };
            configurationCompletion = new Jni.OpenConnectionConfigurationCompletion() {
                public void exec(final boolean success, final AudioConnectionParams outParams, final int totalSeconds)
                {
                    // DeviceInfo is updated at once; only the delegate call waits for the delegate
                    // to be ready. The result is therefore kept even if no activity ever shows it.
                    DeviceInfo.setAudioConfigurationFromAutoConfig(Ugi.this, success, outParams, totalSeconds);
                    configurationDelegate.waitUntilReady(new Runnable() { public void run()
                    {
                        configurationDelegate.autoConfigurationCompleted(success, outParams, totalSeconds);
                    }});
                }
            };
        }

        Jni.CallCommandOpenConnection(false, params, this, progressCompletion, configurationCompletion);
    }

    /**
     * Called on the main thread by Jni for each connection state the native side reports.
     */
    void jniConnectionStateChanged(ConnectionStates newState)
    {
        // True only on the change into CONNECTED. Repeated CONNECTED reports neither report the
        // first connection again nor start another firmware check.
        boolean justConnected = (newState == ConnectionStates.CONNECTED && connectionState != ConnectionStates.CONNECTED);
        connectionState = newState;
        if ((loggingStatus & 0x100) != 0) log("jniConnectionStateChanged: " + newState);

        if (justConnected)
        {
            DeviceInfo.reportConnectedIfFirstConnection(this);
            startAutomaticFirmwareCheck();
        }

        // A copy, so a listener may add another one
        for (ConnectionStateListener listener : new ArrayList<ConnectionStateListener>(connectionStateListeners))
            listener.connectionStateChanged(newState);
    }

    public interface ReportConnectionStateAndBatteryInfoPeriodicallyCallback
    {
        void exec(ConnectionStates connectionState, OngoingOperations ongoingOperation, boolean batteryInformationIsValid, boolean externalPowerIsConnected, boolean isCharging, boolean canScan, boolean canGetBatteryWhileScanning, boolean temperatureAtOrAboveThreshold, boolean temperatureWithin5DegreesOfThreshold, boolean temperatureWithin10DegreesOfThreshold, boolean temperatureWithin20DegreesOfThreshold, int averagedBatteryPercentage, String statusDescription);
    }

    /**
     * Calls the callback now and then periodically with the connection state and battery
     * information. Returns the handle to pass to endReportConnectionStateAndBatteryInfoPeriodically.
     */
    public Object reportConnectionStateAndBatteryInfoPeriodically(ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback)
    {
        return Jni.reportConnectionStateAndBatteryInfoPeriodically(callback);
    }

    public void endReportConnectionStateAndBatteryInfoPeriodically(Object handle)
    {
        Jni.endReportConnectionStateAndBatteryInfoPeriodically(handle);
    }

    //
    //  ACTIVITIES
    //

    private static class RotationFlags
    {
        final boolean handleRotation;
        final boolean allowRotationOnTablet;

        RotationFlags(boolean handleRotation, boolean allowRotationOnTablet)
        {
            this.handleRotation = handleRotation;
            this.allowRotationOnTablet = allowRotationOnTablet;
        }
    }

    /**
     * Holds each activity from activityOnCreate until activityOnDestroy, so every create call
     * needs its matching destroy call.
     */
    private final HashMap<Activity, RotationFlags> activityRotationFlags = new HashMap<Activity, RotationFlags>();
    private final ArrayList<Runnable> waitingForFirstActivity = new ArrayList<Runnable>();

    public void activityOnCreate(Activity activity, boolean handleRotation, boolean allowRotationOnTablet)
    {
        activityRotationFlags.put(activity, new RotationFlags(handleRotation, allowRotationOnTablet));
    }

    public void activityOnDestroy(Activity activity)
    {
        Jni.activityOnDestroy(activity);
        activityRotationFlags.remove(activity);
    }

    public void activityOnResume(Activity activity)
    {
        RotationFlags flags = activityRotationFlags.get(activity);
        // An activity that was not registered through activityOnCreate, or was already destroyed,
        // gets false for both rotation flags.
        Jni.activityOnResume(activity, flags != null && flags.handleRotation, flags != null && flags.allowRotationOnTablet);

        // Posted, so they run after the activity has finished resuming (and set up its UI)
        for (Runnable r : waitingForFirstActivity)
            Util.runOnMainThread(r);
        waitingForFirstActivity.clear();
    }

    public void activityOnPause(Activity activity)
    {
        Jni.activityOnPause(activity);
    }

    /**
     * Runs the runnable on the main thread once an activity is in the foreground: soon if one is
     * now, otherwise when the next one resumes.
     */
    void waitForFirstActivity(Runnable r)
    {
        if (Jni.getCurrentActivity() != null)
            Util.runOnMainThread(r);
        else
            waitingForFirstActivity.add(r);
    }

    //
    //  INVENTORY
    //

    // Read from the native thread too (UgiInventory)
    private volatile UgiInventory activeInventory;
    private final ArrayList<Runnable> inventoryStateListeners = new ArrayList<Runnable>();

    /**
     * Starts an inventory with the given delegate and configuration; it is the active inventory
     * until it stops.
     */
    public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration)
    {
        UgiInventory inventory = new UgiInventory(this, configuration, delegate);
        // Made active before the reader is asked to start, so anything that reads the active
        // inventory during the start already sees this one.
        activeInventory = inventory;
        if (!inventory.startInventory(null, false))
        {
            // The reader did not start it, so it is not active after all
            clearActiveInventory();
            // Listeners hear about the failed start here. The inventory is still returned, but it
            // is no longer active.
            sendInventoryStateChanged();
        }
        return inventory;
    }

    public UgiInventory getActiveInventory()
    {
        return activeInventory;
    }

    void clearActiveInventory()
    {
        activeInventory = null;
    }

    /**
     * Adds a runnable that is run whenever the inventory state changes. Returns the handle to pass
     * to removeInventoryStateListener.
     */
    public Object addInventoryStateListener(Runnable listener)
    {
        inventoryStateListeners.add(listener);
        // The listener itself is the handle. Adding the same runnable twice makes it run twice per
        // change, and each remove takes out only one of the two.
        return listener;
    }

    public void removeInventoryStateListener(Object handle)
    {
        inventoryStateListeners.remove(handle);
    }

    void sendInventoryStateChanged()
    {
        // A copy, so a listener may remove itself
        for (Runnable listener : new ArrayList<Runnable>(inventoryStateListeners))
            listener.run();
    }

    //
    //  READER AND API INFORMATION
    //

    public int getReaderSerialNumber()
    {
        return Jni.GetReaderSerialNumber();
    }

    public int getReaderHardwareRevision()
    {
        return Jni.GetReaderHardwareRevision();
    }

    public int getFirmwareVersionMajor()
    {
        return Jni.GetSoftwareVersionMajor();
    }

    public int getFirmwareVersionMinor()
    {
        return Jni.GetSoftwareVersionMinor();
    }

    public int getFirmwareVersionBuild()
    {
        return Jni.GetSoftwareVersionBuild();
    }

    public int getSdkVersionMajor()
    {
        return SDK_VERSION_MAJOR;
    }

    public int getSdkVersionMinor()
    {
        return SDK_VERSION_MINOR;
    }

    public int getSdkVersionBuild()
    {
        return SDK_VERSION_BUILD;
    }

    //
    //  AUDIO CONFIGURATION
    //

    /**
     * Where the reader's audio jack is; Default takes it from the device information. The int
     * values are the order of the choices the user gets: Auto, Top, Bottom.
     */
    public enum AudioJackLocation
    {
        Default,
        Top,
        Bottom;

        public int getInt()
        {
            return ordinal();
        }

        public static AudioJackLocation fromInt(int i)
        {
            // The int is the ordinal and is saved in the preferences. New values must go at the
            // end, because reordering changes the meaning of saved choices. An int out of range,
            // for example 3 or -1, reads as Default.
            return (i >= 0 && i < values().length) ? values()[i] : Default;
        }
    }

    /**
     * Where the audio configuration of this device came from. The int values are saved in the
     * preferences; 0 (Local) is the value when nothing is saved.
     */
    public enum AudioConfigurationSource
    {
        Local,
        Server,
        AutoConfig;

        public int getInt()
        {
            return ordinal();
        }

        public static AudioConfigurationSource fromInt(int i)
        {
            // Saved by ordinal too, with the same rule about order. An int out of range reads as
            // Local, the same as nothing saved.
            return (i >= 0 && i < values().length) ? values()[i] : Local;
        }
    }

    public AudioConfigurationSource getAudioConfigurationSource()
    {
        return DeviceInfo.getAudioConfigurationSource();
    }

    public AudioJackLocation getAudioJackLocationPreference()
    {
        // Reads as Default when nothing is saved.
        int i = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(AUDIO_JACK_LOCATION_KEY, AudioJackLocation.Default.getInt());
        return AudioJackLocation.fromInt(i);
    }

    /**
     * Saves the audio jack location and applies it (screen orientation).
     */
    public void setAudioJackLocation(AudioJackLocation location)
    {
        // apply() updates the preferences in memory at once and writes the file in the background.
        // getAudioJackLocationPreference therefore sees the new value right away.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(AUDIO_JACK_LOCATION_KEY, location.getInt()).apply();
        Jni.overrideJackLocation(location);
    }

    /**
     * Lets the user choose where the audio jack is.
     */
    public void invokeAudioJackLocation()
    {
        configurationDelegate.promptAudioJackLocation();
    }

    /**
     * Offers the user to configure the audio connection again.
     */
    public void invokeAudioReconfiguration()
    {
        configurationDelegate.promptAudioReconfiguration();
    }

    //
    //  REGION
    //

    public static class RegionEntry
    {
        public String name;
        public int region;
        public int revisionNumber;
        public int frequencyBand;
        public int maxTimePerFrequency;
        public int minMsPerInventoryRound;
        public boolean listenBeforeTalkDefault;
        public boolean listenBeforeTalkAllowOverride;
        public int listenBeforeTalkMS;
        public int listenBeforeTalkThreshhold;
        public int maxPower;
        public int[] frequencies;
    }

    public interface SetRegionCompletion
    {
        void exec(boolean success);
    }

    public interface TuneAntennaOneFrequencyTunedCompletion
    {
        /**
         * Return true to cancel the tuning.
         */
        boolean exec(int frequency, int reflectedPower, int numTuned, int numTotal);
    }

    public interface TuneAntennaCompletion
    {
        void exec(boolean success);
    }

    public void tuneAntenna(TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, TuneAntennaCompletion completion)
    {
        Jni.tuneAntenna(oneFrequencyTunedCompletion, completion);
    }

    public boolean getUserCanSetRegion()
    {
        return Jni.CommandUserCanSetRegion();
    }

    public boolean getUserMustSetRegion()
    {
        return Jni.CommandUserMustSetRegion();
    }

    /**
     * The name to show for a region. There are no translations of region names, so this is the
     * name itself.
     */
    public String getLocalizedRegionName(String regionName)
    {
        return regionName;
    }

    /**
     * Lets the user set the reader's region: loads the region names from the server, lets the
     * user choose one, sets it and tunes the antenna.
     */
    public void invokeSetRegion()
    {
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingRegions);
        UgiServer.getSingleton().apiGet(REGIONS_PATH, String[].class, new UgiServer.ApiJsonCompletion<String[]>() {
            @Override
            public void exec(String[] regionNames, int responseCode)
            {
                configurationDelegate.finishBackgroundAction();
                // An empty list is handled like a failed load. The retry calls invokeSetRegion
                // again, which starts a new background action.
                if (regionNames == null || regionNames.length == 0)
                {
                    log("Cannot load regions from server: " + responseCode);
                    configurationDelegate.notifyLoadRegionFailureWithCompletion(new Runnable() { public void run()
                    {
                        invokeSetRegion();
                    }});
                }
                else
                {
                    // The current region is selected at first, if it is in the list
                    int selectedIndex = Arrays.asList(regionNames).indexOf(Jni.GetRegionName());
                    configurationDelegate.chooseRegionFromRegions(regionNames, selectedIndex, new UgiConfigurationDelegate.ChooseRegionCompletion() {
                        @Override
                        public void exec(String regionName)
                        {
                            setRegion(regionName);
                        }
                    });
                }
            }
        });
    }

    private void setRegion(final String regionName)
    {
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.SettingRegion);
        Jni.setRegionByName(this, regionName, new SetRegionCompletion() { public void exec(final boolean success)
        {
            // May be called on a background thread
            Util.runOnMainThread(new Runnable() { public void run()
            {
                configurationDelegate.finishBackgroundAction();
                if (success)
                {
                    configurationDelegate.notifySetRegionSuccess(getLocalizedRegionName(regionName), new Runnable() { public void run()
                    {
                        configurationDelegate.afterSetRegionSuccess();
                    }});
                }
                else
                {
                    configurationDelegate.notifySetRegionFailure(getLocalizedRegionName(regionName), new Runnable() { public void run()
                    {
                        // The retry sets the same region again; the user is not asked to choose
                        // again.
                        setRegion(regionName);
                    }});
                }
            }});
        }});
    }

    //
    //  FIRMWARE UPDATE
    //

    /**
     * Compatibility of a firmware update file with the connected reader, as found by the native
     * FirmwareCheckCompatibility; TABLE is indexed by its code.
     */
    public enum CompatibilityValues
    {
        INVALID,                // 0: not a firmware update file
        INCOMPATIBLE,           // 1: can't be used with this reader
        OLDER_VERSION,          // 2: older than the reader's firmware
        SAME_VERSION,           // 3: the reader's firmware version
        NEWER_VERSION;          // 4: newer than the reader's firmware

        /**
         * TABLE[code] must line up with the native codes 0 to 4 shown above, so the constants must
         * not be reordered. Indexing it with a code outside 0..4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final CompatibilityValues[] TABLE = values();
    }

    /**
     * Results of a firmware update (and of starting one), by native code.
     */
    public enum FirmwareUpdateReturnValues
    {
        OK,                     // 0
        FAILED,                 // 1
        CANCELLED,              // 2
        BATTERY_TOO_LOW,        // 3
        INVALID_FILE,           // 4
        NOT_CONNECTED;          // 5

        public static FirmwareUpdateReturnValues fromInt(int i)
        {
            // Any code this enum does not know counts as a failure: 6 or -1 both give FAILED.
            return (i >= 0 && i < values().length) ? values()[i] : FAILED;
        }
    }

    public interface FirmwareUpdateDelegate
    {
        /**
         * Return true to cancel the update.
         */
        boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean loaderNotLoaded);
        void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, int seconds);
    }

    public interface LoadUpdatesFromChannelCompletion
    {
        /**
         * infos is null when the list could not be loaded.
         */
        void exec(ArrayList<UgiFirmwareUpdateInfo> infos);
    }

    /**
     * Set by the app when serial number lists of updates may also match by version (see
     * UgiFirmwareUpdateInfo.updateCompatibility).
     */
    String requiredFirmwareVersion;

    // State of the automatic firmware update check, also written by AutomaticCheckCallback
    ArrayList<UgiFirmwareUpdateInfo> automaticCheckInfos;
    long automaticCheckInternalId;
    Date automaticCheckNextLoad;
    /**
     * Volatile because startAutomaticFirmwareCheck reads it without the lock while the background
     * runnable waits on it.
     */
    volatile boolean automaticCheckLoading;
    final Lock automaticCheckLock = new ReentrantLock();
    final Condition automaticCheckCondition = automaticCheckLock.newCondition();

    // One update file entry of the server's update list
    private static class FirmwareUpdateEntry
    {
        String name;
        int protocol;
        String compatibility;
        String notes;
        ArrayList<Integer> readerSerialNumbers;
    }

    /**
     * Loads the list of firmware updates from the server; the completion runs on the main thread.
     */
    private void loadUpdatesFromChannel(final LoadUpdatesFromChannelCompletion completion)
    {
        UgiServer.getSingleton().apiGet(FIRMWARE_UPDATES_PATH, FirmwareUpdateEntry[].class, new UgiServer.ApiJsonCompletion<FirmwareUpdateEntry[]>() {
            @Override
            public void exec(FirmwareUpdateEntry[] entries, int responseCode)
            {
                // infos stays null only when the request failed. An empty array from the server
                // gives an empty list, which counts as loaded.
                ArrayList<UgiFirmwareUpdateInfo> infos = null;
                if (entries == null)
                    log("Cannot load firmware updates from server: " + responseCode);
                else
                {
                    infos = new ArrayList<UgiFirmwareUpdateInfo>();
                    for (FirmwareUpdateEntry e : entries)
                        infos.add(new UgiFirmwareUpdateInfo(Ugi.this, e.name, e.protocol, e.compatibility, e.notes, e.readerSerialNumbers));
                }
                completion.exec(infos);
            }
        });
    }

    /**
     * Run on a background thread: starts loading the update list and waits until
     * AutomaticCheckCallback has handled it, so only one load runs at a time.
     */
    static class AutomaticCheckRunnable implements Runnable
    {
        final Ugi ugi;

        AutomaticCheckRunnable(Ugi ugi)
        {
            this.ugi = ugi;
        }

        @Override
        public void run()
        {
            // The lock is taken before the load starts, and awaitUninterruptibly releases it while
            // waiting, so the completion can take it in the meantime. The wait ends only once
            // automaticCheckLoading is false; whoever clears it must signal
            // automaticCheckCondition while holding automaticCheckLock, or this thread waits
            // forever. An interrupt does not end the wait.
            ugi.automaticCheckLock.lock();
            try
            {
                ugi.loadUpdatesFromChannel(new AutomaticCheckCallback(this));
                // A loop rather than a single wait, because a wakeup can come before the flag has
                // been cleared.
                while (ugi.automaticCheckLoading)
                    ugi.automaticCheckCondition.awaitUninterruptibly();
            }
            finally
            {
                ugi.automaticCheckLock.unlock();
            }
        }
    }

    /**
     * On connection: offers a firmware update if there is one for this reader. The update list is
     * loaded once (again 5 minutes after a failed load); for another reader the compatibility of
     * the loaded updates is worked out again.
     */
    private void startAutomaticFirmwareCheck()
    {
        // A connection while a load is running starts nothing more.
        if (!configurationDelegate.getDoAutomaticFirmwareUpdate() || automaticCheckLoading)
            return;

        if (automaticCheckInfos != null)
        {
            long internalId = Jni.GetReaderInternalId();
            // Compatibility depends on the connected reader, so it is worked out again only when a
            // reader with another internal id connects. Setting the id to 0 after an update forces
            // this for the same reader.
            if (internalId != automaticCheckInternalId)
            {
                for (UgiFirmwareUpdateInfo info : automaticCheckInfos)
                    info.updateCompatibility();
                automaticCheckInternalId = internalId;
            }
            doFirmwareGrokkerCheck();
        }
        else if (automaticCheckNextLoad == null || !new Date().before(automaticCheckNextLoad))
        {
            // Set before the work is posted, so a reconnect in the meantime returns at the check
            // above instead of starting a second load.
            automaticCheckLoading = true;
            Util.runInBackground(new AutomaticCheckRunnable(this));
        }
    }

    /**
     * Offers the newest update that is newer than the connected reader's firmware, if any.
     */
    void doFirmwareGrokkerCheck()
    {
        if (!isConnected() || !configurationDelegate.getDoAutomaticFirmwareUpdate() || automaticCheckInfos == null)
            return;

        UgiFirmwareUpdateInfo newest = null;
        for (UgiFirmwareUpdateInfo info : automaticCheckInfos)
        {
            // The comparison is strictly greater, so of two updates with the same version, the one
            // listed first is offered.
            if (info.getCompatibilityValue() == CompatibilityValues.NEWER_VERSION && (newest == null || compareVersions(info, newest) > 0))
                newest = info;
        }

        if (newest != null)
        {
            final UgiFirmwareUpdateInfo update = newest;
            configurationDelegate.waitUntilReady(new Runnable() { public void run()
            {
                configurationDelegate.promptForFirmwareUpdate(update, new Runnable() { public void run()
                {
                    loadAndUpdateFirmware(update);
                }}, null, null);
            }});
        }
    }

    private static int compareVersions(UgiFirmwareUpdateInfo a, UgiFirmwareUpdateInfo b)
    {
        // Compares numerically, field by field. For 2.10.0 against 2.3.1 the minors give 10 - 3 =
        // 7 > 0, so 2.10.0 is newer; a string comparison would have picked 2.3.1.
        if (a.getSoftwareVersionMajor() != b.getSoftwareVersionMajor())
            return a.getSoftwareVersionMajor() - b.getSoftwareVersionMajor();
        if (a.getSoftwareVersionMinor() != b.getSoftwareVersionMinor())
            return a.getSoftwareVersionMinor() - b.getSoftwareVersionMinor();
        return a.getSoftwareVersionBuild() - b.getSoftwareVersionBuild();
    }

    private void loadAndUpdateFirmware(final UgiFirmwareUpdateInfo update)
    {
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingFirmwareUpdate);
        UgiServer.getSingleton().apiGeneric(FIRMWARE_UPDATE_FILE_PATH + UgiServer.urlEncode(update.getName()), "GET", null, new UgiServer.ApiGenericCompletion() {
            @Override
            public void exec(byte[] data, int responseCode, String responseMessage)
            {
                configurationDelegate.finishBackgroundAction();
                // A response other than 200 counts as a failure even when it has a body.
                if (data == null || responseCode != 200)
                {
                    log("Cannot load firmware update " + update.getName() + ": " + responseCode);
                    configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(new Runnable() { public void run()
                    {
                        configurationDelegate.afterFirmwareUpdate(false);
                    }});
                }
                else
                    updateFirmware(update, new String(data, StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Sends the update file to the reader, showing the progress and then the result.
     */
    private void updateFirmware(final UgiFirmwareUpdateInfo update, final String data)
    {
        // Set by the progress alert's cancel button, handed to the native side with the next progress
        final boolean[] cancelRequested = { false };
        // cancelRequested is a one-element array because the anonymous classes below can read a
        // local variable but not assign it. The cancel runnable sets it, and the next progress
        // report returns it, so a cancel takes effect only at the next progress callback.
        int result = Jni.firmwareUpdate(update.getName(), data, false, false, new FirmwareUpdateDelegate() {
            // Once the loader is on the reader, a failed update must be tried again
            private boolean loaderLoaded = false;

            @Override
            public boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean loaderNotLoaded)
            {
                // This follows the latest progress report, so it tells whether the loader was on
                // the reader when the update ended.
                loaderLoaded = !loaderNotLoaded;
                configurationDelegate.updateFirmwareUpdateProgress(amountDone, amountTotal, loaderNotLoaded);
                return cancelRequested[0];
            }

            @Override
            public void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, int seconds)
            {
                if (result == FirmwareUpdateReturnValues.OK)
                {
                    // The reader's firmware changed: work out the compatibility again next time
                    automaticCheckInternalId = 0;
                    configurationDelegate.notifyFirmwareUpdateSuccess(seconds, new Runnable() { public void run()
                    {
                        configurationDelegate.afterFirmwareUpdate(true);
                    }});
                }
                else if (result == FirmwareUpdateReturnValues.CANCELLED && !loaderLoaded)
                {
                    configurationDelegate.abortFirmwareUpdateInteraction();
                    configurationDelegate.afterFirmwareUpdate(false);
                }
                else
                {
                    configurationDelegate.notifyFirmwareUpdateFailure(loaderLoaded, result, new Runnable() { public void run()
                    {
                        // The retry sends the same file again without loading it from the server.
                        updateFirmware(update, data);
                    }}, new Runnable() { public void run()
                    {
                        configurationDelegate.afterFirmwareUpdate(false);
                    }});
                }
            }
        });

        // The start result is a native code. Any code this enum does not know maps to FAILED and
        // is handled as an error here.
        if (FirmwareUpdateReturnValues.fromInt(result) != FirmwareUpdateReturnValues.OK)
        {
            log("Cannot start firmware update " + update.getName() + ": " + result);
            configurationDelegate.notifyFirmwareUpdateErrorStartingUpdate(new Runnable() { public void run()
            {
                configurationDelegate.afterFirmwareUpdate(false);
            }});
        }
        else
        {
            // Shown once the update runs; its progress reaches the main thread after this
            configurationDelegate.displayFirmwareUpdateProgress(new Runnable() { public void run()
            {
                cancelRequested[0] = true;
            }});
        }
    }

    //
    //  VALUES FILLED BY JNI
    //

    public static class SpeakerTone
    {
        private final int frequency;
        private final int durationMsec;

        public SpeakerTone(int frequency, int durationMsec)
        {
            this.frequency = frequency;
            this.durationMsec = durationMsec;
        }

        public int getFrequency()       { return frequency; }
        public int getDurationMsec()    { return durationMsec; }
    }

    public static class GeigerCounterSound
    {
        public int frequency;
        public int durationMsec;
        public double clickRate;
        public int maxClicksPerSecond;
        public int historyDepthMsec;
    }

    public static class DiagnosticData
    {
        public double byteProtocolSkewFactor;
        public int byteProtocolBytesSent;
        public int byteProtocolBytesReceived;
        public int byteProtocolSubsequentReadTimeouts;
        public int packetProtocolPacketsSent;
        public int packetProtocolPacketsReceived;
        public int packetProtocolSendFailures;
        public int packetProtocolSendRetries;
        public int packetProtocolSendTimeouts;
        public int packetProtocolInvalidPackets;
        public int packetProtocolInternalCrcMismatches;
        public int packetProtocolCrcMismatches;
        public int rawInventoryRounds;
        public int rawTagFinds;
        public int inventoryUnique;
        public int inventoryForgotten;
        public int inventoryForgottenNotAcknowledged;
        public int inventoryForgottenNotSent;
    }

    public static class BatteryInfo
    {
        public boolean canScan;
        public boolean externalPowerIsConnected;
        public boolean isCharging;
        public boolean temperatureAtOrAboveThreshold;
        public boolean temperatureWithin5DegreesOfThreshold;
        public boolean temperatureWithin10DegreesOfThreshold;
        public boolean temperatureWithin20DegreesOfThreshold;
        public int minutesRemaining;
        public int percentRemaining;
        public double voltage;
    }

    public interface DebugBattTempCompletion
    {
        void exec(boolean success);
    }

    /**
     * Results of a connection test, by native code (TABLE index).
     */
    public enum TestConnectionResults
    {
        SUCCESS,
        FAILED,
        CANCELLED;

        /**
         * Indexed like CompatibilityValues.TABLE, so the order must match the native codes 0 to 2.
         */
        public static final TestConnectionResults[] TABLE = values();
    }

    public interface TestConnectionProgressCompletion
    {
        void exec(int state, int numErrors, int numRetries);
    }

    public interface TestConnectionCompletion
    {
        void exec(TestConnectionResults result, int numErrors, int numRetries);
    }
}
