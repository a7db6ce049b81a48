/*
 * Bridges Java code and the native library loaded when the class initializes. Static native
 * methods carry commands down to the library. Public static callbacks that native code invokes
 * repackage their arguments, and most of them hand the results to the UI thread through
 * Util.runOnMainThread. The class also owns the audio side of the reader link: a headset-plug
 * receiver and an audio-focus listener update shared static flags. Those flags drive
 * setOrResetVolume, which pushes the music stream to maximum and later restores it, and
 * setRotation, which chooses portrait or reverse portrait. init must run before anything that
 * touches audioManager or ugi, and the connect handshake waits on the volume latch before native
 * code may continue.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * All members are static, so every caller shares one set of audio, activity and callback state for
 * the whole process.
 */
@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
class Jni
{
    // beforeAutoConfigAfterConnect clears this flag and every headset broadcast sets it. Its value
    // at the moment the volume latch releases is handed to native code, so a plug or unplug during
    // that wait is reported as an abort.
    private static boolean abortBeforeAutoConfigAfterConnect;
    // Obtained in init from the context's AUDIO_SERVICE. Every volume and focus call in this class
    // reads it, so none of them may run before init.
    static AudioManager audioManager;
    // Set when the stream is found already at maximum. Like the two flags below, it is set here
    // and never cleared within this class.
    static boolean volumeAtMaximum = false;
    // Set when the stream still reads below maximum right after a flag-free attempt to raise it to
    // maximum.
    static boolean failedSettingVolume = false;
    // Set when the flag-free attempt to raise the volume reads back as maximum.
    static boolean successSettingVolume = false;
    // Maps localize keys, by position, to string resource IDs. The order of the entries therefore
    // fixes which key yields which battery or connection text.
    private static int[] localizeStrings;
    // True from requestAudioFocus until abandonAudioFocus. It records that the client wants focus
    // even while focus is lost, so the listener and activityOnResume know to ask for it again.
    private static boolean inRequestAudioFocus = false;
    // Taken from the "state" extra of the last headset-plug broadcast. It is true for any plugged
    // headset, with or without a microphone.
    private static boolean isHeadsetPluggedIn = false;
    // True only when the last broadcast reported both a plug and a microphone. This, not
    // isHeadsetPluggedIn, gates volume control and isPluggedIn.
    private static boolean isWiredHeadsetOn = false;
    // Changed only inside handleFocusChange. It is forced true whenever the device configuration
    // says focus is always held.
    private static boolean haveAudioFocus = false;
    // A one-way latch: once true it is never reset. Later waits therefore run their completion at
    // once.
    private static boolean volumeSetSuccessfully = false;
    // Holds a single pending completion. A second wait registered before the latch opens replaces
    // the first one.
    private static Runnable waitingForVolumeSetSuccessfullyObj = null;
    // True while savedVolume holds the user's volume from before it was raised. The restore branch
    // consumes it and clears it.
    private static boolean volumeIsSaved = false;
    // Captured only on the first raise, so repeated calls never overwrite the user's original
    // level with a partly raised one.
    private static int savedVolume;
    // Makes the FLAG_SHOW_UI attempt happen at most once. Every later failure while not connected
    // goes to notifyCantSetVolume instead.
    private static boolean haveTriedSettingVolumeWithShowUI = false;
    // Generation counter for polling chains. Each new chain pre-increments it, so an older chain
    // sees a mismatch on its next tick and stops.
    private static int pollForFullVolumeCounter = 0;
    // Serves both as the registered headset-plug receiver and as the audio-focus listener. Focus
    // requests and abandons must pass this same object.
    private static ActionHeadsetPlugListener actionHeadsetPlugListener;
    // Default means the jack position comes from the device configuration. Top and Bottom override
    // it in setRotation.
    private static Ugi.AudioJackLocation jackLocationOverride = Ugi.AudioJackLocation.Default;
    // Set by init and used for the context, the connection check and the configuration delegate.
    @SuppressLint("StaticFieldLeak") private static Ugi ugi;
    // The activity last passed to activityOnResume. It is cleared only by a pause or destroy of
    // that same activity.
    @SuppressLint("StaticFieldLeak") private static Activity currentActivity;
    // Copied from the last activityOnResume or activityUpdateHandleScreenRotation. When false,
    // setRotation changes nothing.
    private static boolean currentHandleRotation;
    // When true and Ugi.isTablet() reports a tablet, setRotation leaves the orientation alone.
    private static boolean currentAllowRotationOnTablet;

    // Set by the static initializer from Build.PRODUCT. When true, headset and wired-headset
    // checks are treated as satisfied.
    static boolean isEmulator;
    // Raw codes that native code passes to connectionStateCallback. Any code other than these four
    // maps to CONNECTED.
    private static final int RAW_CONNECTION_STATE_NOT_CONNECTED = 0;
    private static final int RAW_CONNECTION_STATE_HANDSHAKING = 1;
    private static final int RAW_CONNECTION_STATE_CONNECTING = 2;
    private static final int RAW_CONNECTION_STATE_INCOMPATIBLE_READER = 3;

    public static final int HOST_TEST_RAW = 0;
    public static final int HOST_TEST_BYTE = 1;
    public static final int HOST_TEST_READER = 2;

    // Subscribers to periodic battery and connection reports. Native periodic reporting runs while
    // this list is non-empty. The same callback object also serves as the token that the caller
    // hands back to stop.
    static private ArrayList<Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback> reportBatteryInfoCallbacks = new ArrayList<Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback>();

    // Receives the per-frequency callback's answer after each tuning step; true asks native code
    // to cancel tuning.
    private native static void SetCancelTuning(boolean cancel);
    private native static void SetCancelUpdate(boolean cancel);
    private native static boolean SetBatteryOrTemperature(boolean isBattery, int adjustment);
    private native static void CommandSetGeigerCounterSound(int frequency, int durationMsec, double clickRate, int maxClicksPerSecond, int historyDepthMsec);
    private native static double[] CommandGetGeigerCounterSound();
    private native static void CommandSetFoundItemSound(int[] data);
    private native static int[] CommandGetFoundItemSound();
    private native static void CommandSetFoundLastItemSound(int[] data);
    private native static int[] CommandGetFoundLastItemSound();

    public static native void	ByteProtocolInit();
    public static native void	ByteProtocolExit();
    public static native void	ByteProtocolSetDebug(boolean debug);
    public static native boolean ByteProtocolGetDebug();
    public static native void	ByteProtocolSetErrorDebug(boolean debug);
    public static native boolean ByteProtocolGetErrorDebug();
    public static native void	ByteProtocolSetStateDebug(boolean debug);
    public static native boolean ByteProtocolGetStateDebug();
    public static native void	ByteProtocolHelperHandleReaderConnected(boolean isPluggedIn);
    public static native int[]	ByteProtocolGetConfigurationParams();

    public static native void	PacketProtocolSetDebug(boolean debug);

    public static native void	PlatformSpecificSetDebug(boolean debug);
    public static native boolean PlatformSpecificGetDebug();

    // The class cannot initialize without the native library. Emulator detection also happens
    // here, before any instance code runs.
    static
    {
        try
        {
            System.loadLibrary("ugrokitapi");

            String product = Build.PRODUCT;
            // A product name beginning with "sdk_" or ending with "_sdk" marks an emulator, which
            // then passes every headset check.
            if (product.startsWith("sdk_") || product.endsWith("_sdk"))
            {
                Ugi.log("Emulator detected: Build.PRODUCT = " + product);
                isEmulator = true;
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            Ugi.log("Loading library: ", e);
            // Rethrowing makes class initialization fail, so no native method can be called
            // against a missing library.
            throw e;
        }

        // Positions 0 to 12 must match the keys that native code passes to localize.
        localizeStrings = new int[]
        {
            R.string.UgiBatteryStateNotConnected,
            R.string.UgiBatteryStateConnecting,
            R.string.UgiBatteryStateCharging,
            R.string.UgiBatteryStateFullyCharged,
            R.string.UgiBatteryStateTemperatureTooHot,
            R.string.UgiBatteryStateTemperatureWithin5,
            R.string.UgiBatteryStateTemperatureWithin10,
            R.string.UgiBatteryStateTemperatureWithin20,
            R.string.UgiBatteryStateScanning,
            R.string.UgiBatteryStateFirmwareUpdate,
            R.string.UgiBatteryStateBusy,
            R.string.UgiBatteryStateConnected,
            R.string.UgiBatteryStateBatteryPercent,
        };
    }

    // Must be called before any volume, focus or rotation work, because it sets ugi, audioManager
    // and the shared listener.
    public static void init(Ugi ugi)
    {
        Jni.ugi = ugi;

        actionHeadsetPlugListener = new ActionHeadsetPlugListener();
        audioManager = (AudioManager)ugi.getContext().getSystemService(Context.AUDIO_SERVICE);
        // From here on, every plug or unplug of a headset runs
        // ActionHeadsetPlugListener.onReceive.
        ugi.getContext().registerReceiver(actionHeadsetPlugListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    // Undoes init. If focus is still requested it also abandons focus, which signals a loss when
    // focus is held and so lets setOrResetVolume restore a saved volume.
    public static void exit()
    {
        ugi.getContext().unregisterReceiver(actionHeadsetPlugListener);
        actionHeadsetPlugListener = null;

        // The listener is unregistered first, but abandonAudioFocus still passes the field, which
        // is null by then.
        if (inRequestAudioFocus)
            abandonAudioFocus();
    }

    // Renames whichever thread calls it.
    static void setThreadName(String name)
    {
        Thread.currentThread().setName(name);
    }

    // Keeps the screen on (disable true) or lets it time out again (disable false) by changing
    // FLAG_KEEP_SCREEN_ON on the current activity's window. Window changes must run on the UI
    // thread.
    static void enableDisableIdleTimeout(final boolean disable)
    {
        if (currentActivity != null)
        {
            currentActivity.runOnUiThread(new Runnable(){ public void run()
            {
                // Checked again inside the runnable because the activity can be paused, and the
                // field cleared, between posting and running.
                if (currentActivity != null)
                {
                    Window window = currentActivity.getWindow();
                    if (window != null)
                    {
                        if (disable)
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }});
        }
    }

    static void loggingCallback(String message)
    {
        Ugi.log(message);
    }

    // Returns the string for a key inside the table. A key at or past its end yields a placeholder
    // instead, so key 20 gives "[localize:20]".
    public static String localize(int key)
    {
        return key < localizeStrings.length ? Ugi.getString(localizeStrings[key]) : "[localize:" + key + "]";
    }

    // A single object handles both headset broadcasts and focus changes. Both paths recompute
    // volume and report the connection state to native code when focus is wanted.
    private static class ActionHeadsetPlugListener extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any plug change during the volume wait before auto-configuration makes that
            // handshake report an abort.
            abortBeforeAutoConfigAfterConnect = true;

            // A "state" extra of 1 means plugged in. A missing extra counts as 0, that is
            // unplugged, and the microphone extra is only consulted when plugged in.
            isHeadsetPluggedIn = intent.getIntExtra("state", 0) == 1;
            isWiredHeadsetOn = isHeadsetPluggedIn && intent.getIntExtra("microphone", 0) == 1;

            // Recomputed before the focus request below, so volume follows the new plug state even
            // when focus is not wanted.
            setOrResetVolume();
            setRotation(currentActivity);

            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) Ugi.log("ActionHeadsetPlugListener: isHeadsetPluggedIn = " + isHeadsetPluggedIn + ", isWiredHeadsetOn = " + isWiredHeadsetOn + ", inRequestAudioFocus = " + inRequestAudioFocus + ", haveAudioFocus = " + haveAudioFocus);
            // Only when the client has asked for focus: native code learns the new connection
            // state, and lost focus is requested again.
            if (inRequestAudioFocus)
            {
                if (!haveAudioFocus)
                {
                    requestAudioFocus();
                    if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                        Ugi.log("ActionHeadsetPlugListener: called requestAudioFocus(), haveAudioFocus = " + haveAudioFocus);
                }

                // Passes false for forOrientation, so the reader counts as connected only with
                // focus held and a microphone headset (or the emulator).
                ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
            }
        }

        /**
         * When focus is wanted and has been permanently lost, asks for it again at once. It then
         * handles either the original change or the request's result, and notifies native code.
         */
        public void onAudioFocusChange(int focusChange)
        {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) Ugi.log("onAudioFocusChange: focusChange = " + focusChange);

            // Another app may have taken our focus, so try to get it back.
            if (inRequestAudioFocus && focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) Ugi.log("onAudioFocusChange: calling audioManager.requestAudioFocus() ti try to gain the focus back");
                // The request result replaces the focus-change code. A granted request
                // (AUDIOFOCUS_REQUEST_GRANTED) has the same value, 1, as AUDIOFOCUS_GAIN, so
                // handleFocusChange treats it as a gain.
                focusChange = audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            handleFocusChange(focusChange);

            if (inRequestAudioFocus)
                ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
        }
    }

    // Ignores the microphone and focus. The emulator always reports true.
    public static boolean isHeadsetPluggedIn()
    {
        return isEmulator || isHeadsetPluggedIn;
    }

    // forOrientation true skips the focus check. For example, with a microphone headset but no
    // focus, isPluggedIn(true) is true and isPluggedIn(false) is false; with no microphone headset
    // both are false, except on the emulator.
    static boolean isPluggedIn(boolean forOrientation)
    {
        return (haveAudioFocus || forOrientation) && (isEmulator || isWiredHeadsetOn);
    }

    // Turns any focus code into a yes or no: only AUDIOFOCUS_GAIN, or an always-have-focus device
    // configuration, counts as holding focus. Volume is recomputed only when that answer changes,
    // so repeated codes do nothing but log.
    private static void handleFocusChange(int focusChange)
    {
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
        // Before the device information has loaded, getDeviceInfoAfterLoaded can return null,
        // which counts as not forcing focus.
        boolean alwaysHaveAudioFocus = deviceInfo != null && deviceInfo.configuration.isAlwaysHaveAudioFocus();
        boolean newHaveAudioFocus = alwaysHaveAudioFocus || focusChange == AudioManager.AUDIOFOCUS_GAIN;
        if (newHaveAudioFocus != haveAudioFocus)
        {
            haveAudioFocus = newHaveAudioFocus;
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) Ugi.log("handleFocusChange: haveAudioFocus = " + haveAudioFocus + " (" + focusChange + ")" + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
            setOrResetVolume();
        }
        else if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
            Ugi.log("handleFocusChange: ignoring redundant haveAudioFocus = " + haveAudioFocus + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
    }

    // Marks focus as wanted before asking, so later losses and resumes know to retry. Repeat calls
    // are allowed and simply request again.
    public static void requestAudioFocus()
    {
        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) Ugi.log("requestAudioFocus (previously " + inRequestAudioFocus + ")");
        inRequestAudioFocus = true;

        // The synchronous result is fed to handleFocusChange. A granted request
        // (AUDIOFOCUS_REQUEST_GRANTED, value 1) reads as AUDIOFOCUS_GAIN, and a failed one as no
        // focus.
        int result = audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        handleFocusChange(result); // Apply the request result directly instead of waiting for a focus change callback.
    }

    // On a device configured to always have focus, the signalled loss leaves haveAudioFocus true,
    // so the raised volume is not restored here.
    public static void abandonAudioFocus()
    {
        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) Ugi.log("abandonAudioFocus: haveAudioFocus = " + haveAudioFocus + " (previously " + inRequestAudioFocus + ")");
        if (haveAudioFocus)
            handleFocusChange(AudioManager.AUDIOFOCUS_LOSS); // Signal the loss ourselves.

        // Cleared after the signalled loss, so focus callbacks arriving later no longer try to win
        // focus back.
        inRequestAudioFocus = false;
        audioManager.abandonAudioFocus(actionHeadsetPlugListener);
    }

    // Runs the completion now if the latch is open, otherwise parks it for
    // setVolumeSetSuccessfully. Only one completion can be parked at a time.
    private static void waitForVolumeSetSuccessfully(Runnable completion)
    {
        if (volumeSetSuccessfully)
            completion.run();
        else
            waitingForVolumeSetSuccessfullyObj = completion;
    }

    // The latch is set before the parked completion runs, so a completion that waits again runs
    // immediately instead of being parked.
    private static void setVolumeSetSuccessfully()
    {
        volumeSetSuccessfully = true;

        if (waitingForVolumeSetSuccessfullyObj != null)
        {
            waitingForVolumeSetSuccessfullyObj.run();
            // Cleared after running, so the completion runs at most once.
            waitingForVolumeSetSuccessfullyObj = null;
        }
    }

    // With a microphone headset (or the emulator) and focus held, raises the music stream to
    // maximum on the main thread; otherwise restores any saved volume. Failing to reach maximum
    // escalates in steps: accept it if already connected, then try once with the system slider,
    // then ask the delegate to notify the user.
    private static void setOrResetVolume()
    {
        // The headset check uses the broadcast-derived flag, not audioManager, so it reflects the
        // last plug event seen.
        if ((isEmulator || isWiredHeadsetOn) && haveAudioFocus)
        {
            Util.runOnMainThread(new Runnable(){ public void run()
            {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Nothing is saved or changed when the volume is already at maximum, so a later
                // restore has nothing to undo.
                if (currentVolume == maxVolume)
                {
                    volumeAtMaximum = true;
                    setVolumeSetSuccessfully();
                    if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                        Ugi.log("setOrResetVolume: volume is already at max (" + currentVolume + "), doing nothing");
                }
                else
                {
                    // Saving only when nothing is saved keeps the first pre-raise level. For
                    // example, if the user was at 5 of 15 and a raise fails, a retry still
                    // restores 5.
                    if (!volumeIsSaved)
                    {
                        savedVolume = currentVolume;
                        volumeIsSaved = true;
                        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                            Ugi.log("setOrResetVolume: saving volume: " + savedVolume);
                    }

                    // Flag 0 changes the volume without showing any system UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0 /* flags */);
                    // Read back because the stream may not reach the requested level; equality
                    // with the maximum decides success.
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume == maxVolume)
                    {
                        successSettingVolume = true;
                        setVolumeSetSuccessfully();
                        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                            Ugi.log("setOrResetVolume: set volume to max (without SHOW_UI): " + currentVolume);
                    }
                    else // Volume still is not max, even though we set it to max.
                    {
                        failedSettingVolume = true;
                        // Once connected, reaching maximum is not required, and the latch opens so
                        // any waiting handshake continues.
                        if (ugi.isConnected())
                        {
                            setVolumeSetSuccessfully(); // Already connected, so proceed without notifying the user.
                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                                Ugi.log("setOrResetVolume: volume is not max, but connected, so not notifying the user");
                        }
                        else if (!haveTriedSettingVolumeWithShowUI)
                        {
                            haveTriedSettingVolumeWithShowUI = true;
                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                                Ugi.log("setOrResetVolume: volume is not max and not connected, trying FLAG_SHOW_UI");
                            // Setting the volume with FLAG_SHOW_UI shows the system volume slider.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

                            // The pre-increment starts a new polling generation and stops any
                            // older chain. Passing true keeps re-applying the maximum while
                            // polling.
                            pollForFullVolume(++pollForFullVolumeCounter, true);
                        }
                        else
                        {
                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                                Ugi.log("setOrResetVolume: volume is not max and not connected, notifying the user");
                            // The delegate receives a retry runnable that reruns this method.
                            // Polling starts as well, so reaching maximum by other means also
                            // cancels the notice.
                            ugi.getConfigurationDelegate().notifyCantSetVolume(new Runnable() { public void run()
                            {
                                setOrResetVolume();
                            }});
                            pollForFullVolume(++pollForFullVolumeCounter, false);
                        }
                    }
                }
            }});
        }
        else if (volumeIsSaved)
        {
            // Runs when focus was lost or the microphone headset went away, and only if a volume
            // was saved. Clearing the flag lets the next raise save a fresh level.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0 /* flags */);
            volumeIsSaved = false;
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                Ugi.log("setOrResetVolume: restored volume to: " + savedVolume + " -- " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    // Every 100 ms, on the main thread, checks whether the music stream has reached maximum. It
    // stops when a newer chain has started, when audioManager reports no wired headset, or when
    // maximum is reached; reaching it cancels the user notice and reruns setOrResetVolume, which
    // then takes its at-maximum path.
    private static void pollForFullVolume(final int counter, final boolean tryToSetUsingShowUI)
    {
        // A chain started with counter 3 stops once another raise has bumped the counter to 4.
        if (counter == pollForFullVolumeCounter)
        {
            Util.runOnMainThreadDelayed(100, new Runnable(){ public void run()
            {
                // Asks audioManager directly rather than using the broadcast flag.
                if (!audioManager.isWiredHeadsetOn())
                {
                    if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                        Ugi.log("pollForFullVolume(" + counter + "): isWiredHeadsetOn = false, aborting");
                }
                else
                {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume == maxVolume)
                    {
                        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                            Ugi.log("pollForFullVolume(" + counter + "): found full volume");

                        ugi.getConfigurationDelegate().cancelNotifyCantSetVolume();
                        setOrResetVolume();
                    }
                    else
                    {
                        if (tryToSetUsingShowUI) // If using the slider dialog, keep re-applying the maximum volume.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                        // Reuses the same counter, so the chain keeps going until the counter
                        // changes, the headset is gone, or maximum is reached.
                        pollForFullVolume(counter, tryToSetUsingShowUI);
                    }
                }
            }});
        }
        else
        {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                Ugi.log("pollForFullVolume(" + counter + "): counter changed, exiting");
        }
    }

    // Returns null between a pause or destroy of the current activity and the next resume.
    static Activity getCurrentActivity()
    {
        return currentActivity;
    }

    // Requests portrait or reverse portrait when rotation handling is on, an activity is current,
    // and the device either is not a tablet or tablets may not rotate freely. Reverse portrait is
    // chosen only when the jack counts as on top and a headset, with or without microphone, is
    // plugged in or the emulator is running.
    private static void setRotation(Activity currentActivity)
    {
        if (currentActivity != null && currentHandleRotation && (!currentAllowRotationOnTablet || !Ugi.isTablet()))
        {
            int desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (currentHandleRotation)
            {
                boolean testingBottom = false;
                // Top forces true and Bottom forces false. Default asks the device configuration
                // and counts unloaded device information as false.
                switch (jackLocationOverride)
                {
                    case Bottom:
                        testingBottom = false;
                        break;

                    case Top:
                        testingBottom = true;
                        break;

                    default:
                    {
                        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
                        testingBottom = deviceInfo != null && deviceInfo.configuration.isJackOnTop();
                        break;
                    }
                }

                // For example, with Top set and a headset plugged in, the result is
                // REVERSE_PORTRAIT; after unplugging, the next broadcast sets PORTRAIT again.
                if (testingBottom && (isEmulator || isHeadsetPluggedIn))
                    desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }

            currentActivity.setRequestedOrientation(desiredOrientation);
        }
    }

    // Takes effect at once on the current activity, and on later headset events.
    public static void overrideJackLocation(Ugi.AudioJackLocation override)
    {
        jackLocationOverride = override;
        setRotation(currentActivity);
    }

    public static void updateRotation()
    {
        setRotation(currentActivity);
    }

    // Must be called from each activity's onResume: it makes the activity current, applies its
    // rotation settings and, if focus is wanted but lost, requests it again and reports the
    // connection state to native code.
    public static void activityOnResume(Activity activity, boolean handleScreenRotation, boolean allowRotationOnTablet)
    {
        currentActivity = activity;
        currentHandleRotation = handleScreenRotation;
        currentAllowRotationOnTablet = allowRotationOnTablet;
        setRotation(activity);

        // Focus lost while the activity was paused is regained here, and native code is told the
        // resulting connection state.
        if (inRequestAudioFocus && !haveAudioFocus)
        {
            requestAudioFocus();

            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0)
                Ugi.log("activityOnResume: called requestAudioFocus(), haveAudioFocus = " + haveAudioFocus);
            ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
        }
    }

    // Clears the current activity only when the paused one is the current one. A late pause from
    // an older activity does not clear a newer, already resumed one.
    public static void activityOnPause(Activity activity)
    {
        if (currentActivity != null && currentActivity.equals(activity))
            currentActivity = null;
    }

    // Same rule as activityOnPause, for destroy.
    public static void activityOnDestroy(Activity activity)
    {
        if (currentActivity != null && currentActivity.equals(activity))
            currentActivity = null;
    }

    // Ignored unless the activity is the current one, compared by identity. Turning handling off
    // hands orientation back to the sensor.
    public static void activityUpdateHandleScreenRotation(Activity activity, boolean handleScreenRotation, boolean allowRotationOnTablet)
    {
        if (activity == currentActivity)
        {
            currentHandleRotation = handleScreenRotation;
            currentAllowRotationOnTablet = allowRotationOnTablet;
            if (currentHandleRotation)
                setRotation(activity);
            else
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    // Reads seven ints from native code in a fixed order. The sixth is an index into
    // DebugConnectionTypes.table, not a value.
    public static AudioConnectionParams getByteProtocolGetConfigurationParams()
    {
        int[] values = ByteProtocolGetConfigurationParams();
        AudioConnectionParams config = new AudioConnectionParams();
        config.setSamplesPerBit(values[0]);
        config.setSampleRate(values[1]);
        config.setSampleAveragingPeriod1(values[2]);
        config.setSampleAveragingPeriod2(values[3]);
        config.setSendNonSymmetric(values[4] != 0);
        config.setDebugType(AudioConnectionParams.DebugConnectionTypes.table[values[5]]);
        config.setDebugSampleCount(values[6]);

        return config;
    }

    // The state is converted on the calling thread and delivered to ugi on the main thread.
    // DeviceInfo.setConnectedOnce runs on the calling thread for every report, NOT_CONNECTED
    // included.
    public static void connectionStateCallback(int rawConnectionState)
    {
        final Ugi.ConnectionStates connectionState = connectionStateInternalToExternal(rawConnectionState);
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            ugi.jniConnectionStateChanged(connectionState);
        }});
        DeviceInfo.setConnectedOnce();
    }

    public static native String GetCompileDateTime();
    public static native int GetSoftwareVersionMajor();
    public static native int GetSoftwareVersionMinor();
    public static native int GetSoftwareVersionBuild();
    public static native long GetReaderInternalId();
    public static native boolean GetSoftwareIsReader();
    public static native int GetReaderSerialNumber();
    public static native int GetReaderHardwareRevision();
    public static native int GetReaderHardwareType();
    public static native boolean GetDeviceInitializedSuccessfully();

    public static native double GetMaxPower();
    public static native int GetMaxSensitivity();
    public static native int GetMaxTonesInSound();
    public static native int GetNumVolumeLevels();
    public static native int GetSupportedProtocolVersion();
    public static native int GetRequiredProtocolVersion();
    public static native int GetReaderProtocolVersion();
    public static native boolean GetHasBattery();
    public static native boolean GetHasExternalPower();
    public static native int GetBatteryCapacitymAh();
    public static native int GetBatteryCapacity();
    public static native String GetRegionName();
    public static native int GetRegionIndex();
    public native static int GetRegionIndexForName(String regionName);
    public static native boolean CommandSetRegionByName(String regionName);
    public static native boolean CommandReaderNeedsAuthentication();
    public static native boolean CommandReaderHasPassword();
    public static native int CommandAuthenticate(String password);
    public static native int CommandSetPassword(String password);
    public static native boolean ValidateRegionEntry(int[] regionValues, String name);
    public static native String GetReaderHardwareTypeName();
    public static native boolean CommandProvisionSetUserHasSetRegion(boolean flag);
    public static native boolean CommandUserMustSetRegion();
    public static native boolean CommandUserCanSetRegion();
    public static native boolean UserHasSetRegion();
    public static native int CommandReset();
    public static native boolean CommandSetRegion(int[] regionValues);
    public static native boolean CommandGetEnforceRegionSetting();
    public native static void CommandOpenConnection(boolean resuming, int samplesPerBit, int sampleRate, int sampleAveragingPeriod1, int sampleAveragingPeriod2, boolean sendNonSymmetric, int debugType, int debugSampleCount, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, Object callbackObject);
    public native static void CommandCloseConnection(boolean close);
    public native static void CommandSetDebug(boolean debug);
    public native static int[] CommandGetAntennaTuning();
    private native static void CommandTuneAntenna(Object info);
    public native static void CommandTestConnection(int samplesPerBit, int sampleRate, int sampleAveragingPeriod1, int sampleAveragingPeriod2, boolean sendNonSymmetric, int debugType, int debugSampleCount, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, int numEchos, Object callbackObject);

    // Receives each step of connection configuration: which configuration is being tried and how
    // far it has got.
    public interface OpenConnectionConfigurationProgressCompletion
    {
        void exec(boolean isPluggedIn, AudioConnectionParams outParams, int configNum, int progressForConfig, int totalForConfig);
    }

    // Receives the final configuration result, the parameters and the total time in seconds.
    public interface OpenConnectionConfigurationCompletion
    {
        void exec(boolean success, AudioConnectionParams outParams, int totalSeconds);
    }

    // Passed to native code as the callback object and handed back in
    // openConnectionProgressCallback and openConnectionCallback.
    private static class OpenConnectionInfo
    {
        Ugi ugi;
        OpenConnectionConfigurationProgressCompletion progressCompletion;
        OpenConnectionConfigurationCompletion configurationCompletion;
    }

    // Passed to native code as the callback object for a connection test and handed back in both
    // test callbacks.
    private static class TestConnectionInfo
    {
        Ugi.TestConnectionProgressCompletion progressCompletion;
        Ugi.TestConnectionCompletion completion;
    }

    // Returns null when native code returns null. Otherwise the five doubles are, in order,
    // frequency, duration, click rate, maximum clicks per second and history depth, with the int
    // fields truncated from doubles.
    public static Ugi.GeigerCounterSound getGeigerCounterSound()
    {
        double[] arr = CommandGetGeigerCounterSound();
        Ugi.GeigerCounterSound sound;
        if (arr == null)
            sound = null;
        else
        {
            sound = new Ugi.GeigerCounterSound();
            sound.frequency = (int)arr[0];
            sound.durationMsec = (int)arr[1];
            sound.clickRate = arr[2];
            sound.maxClicksPerSecond = (int)arr[3];
            sound.historyDepthMsec = (int)arr[4];
        }

        return sound;
    }

    // Passes the fields in the same order that getGeigerCounterSound reads them.
    public static void setGeigerCounterSound(Ugi.GeigerCounterSound sound)
    {
        CommandSetGeigerCounterSound(sound.frequency, sound.durationMsec, sound.clickRate, sound.maxClicksPerSecond, sound.historyDepthMsec);
    }

    // Reads the array as frequency and duration pairs. For example, {440, 100, 880, 50} yields two
    // tones; an odd last element is dropped by the integer division.
    private static Ugi.SpeakerTone[] getSoundCommon(int[] arr)
    {
        Ugi.SpeakerTone[] tones = new Ugi.SpeakerTone[arr.length / 2];
        for (int i = 0; i < tones.length; i++)
            tones[i] = new Ugi.SpeakerTone(arr[i * 2], arr[i * 2 + 1]);

        return tones;
    }

    // Packs each tone as frequency and duration and appends a zero pair. For example, two tones
    // give a six-int array ending 0, 0, and no tones give just {0, 0}.
    private static int[] setSoundCommon(Ugi.SpeakerTone[] tones)
    {
        int[] arr = new int[(tones.length + 1) * 2];
        for (int i = 0; i < tones.length; i++)
        {
            arr[i * 2] = tones[i].getFrequency();
            arr[i * 2 + 1] = tones[i].getDurationMsec();
        }

        // The last two entries are null-terminators.
        arr[tones.length * 2] = 0;
        arr[tones.length * 2 + 1] = 0;

        return arr;
    }

    public static Ugi.SpeakerTone[] getFoundItemSound()
    {
        return getSoundCommon(CommandGetFoundItemSound());
    }

    public static void setFoundItemSound(Ugi.SpeakerTone[] tones)
    {
        CommandSetFoundItemSound(setSoundCommon(tones));
    }

    public static Ugi.SpeakerTone[] getFoundLastItemSound()
    {
        return getSoundCommon(CommandGetFoundLastItemSound());
    }

    public static void setFoundLastItemSound(Ugi.SpeakerTone[] tones)
    {
        CommandSetFoundLastItemSound(setSoundCommon(tones));
    }

    // Builds an 11-int header followed by the frequencies. Index 10 carries the frequency count,
    // so three frequencies give a 14-int array with d[10] = 3 and the frequencies at 11 to 13.
    // Booleans become 1 or 0.
    private static int[] getRegionValues(Ugi.RegionEntry region)
    {
        int[] d = new int[region.frequencies.length + 11];
        d[0] = region.region;
        d[1] = region.revisionNumber;
        d[2] = region.frequencyBand;
        d[3] = region.maxTimePerFrequency;
        d[4] = region.minMsPerInventoryRound;
        d[5] = region.listenBeforeTalkDefault ? 1 : 0;
        d[6] = region.listenBeforeTalkAllowOverride ? 1 : 0;
        d[7] = region.listenBeforeTalkMS;
        d[8] = region.listenBeforeTalkThreshhold;
        d[9] = region.maxPower;
        d[10] = region.frequencies.length;
        System.arraycopy(region.frequencies, 0, d, 11, region.frequencies.length);
        return d;
    }

    // On a background thread: sets the region by name, retunes the antenna, then records that the
    // user has set the region. completion receives false if any step fails, otherwise the result
    // of that last record call.
    public static void setRegionByName(final Ugi ugi, final String regionName, final Ugi.SetRegionCompletion completion)
    {
        Util.runInBackground(new Runnable(){ public void run()
        {
            if (!CommandSetRegionByName(regionName))
                completion.exec(false);
            else
                ugi.tuneAntenna(new Ugi.TuneAntennaOneFrequencyTunedCompletion(){ public boolean exec(int frequency, int reflectedPower, int numTuned, int numTotal)
                {
                    return false;
                }}, new Ugi.TuneAntennaCompletion() { public void exec(boolean success)
                {
                    if (!success)
                        completion.exec(false);
                    else
                    {
                        completion.exec(CommandProvisionSetUserHasSetRegion(true));
                    }
                }}
            );
        }});
    }

    // Same sequence as setRegionByName, but the region is sent as the int array built by
    // getRegionValues.
    public static void setRegion(final Ugi ugi, final Ugi.RegionEntry region, final Ugi.SetRegionCompletion completion)
    {
        Util.runInBackground(new Runnable(){ public void run()
        {
            if (!CommandSetRegion(getRegionValues(region)))
                completion.exec(false);
            else
            {
                ugi.tuneAntenna(new Ugi.TuneAntennaOneFrequencyTunedCompletion(){ public boolean exec(int frequency, int reflectedPower, int numTuned, int numTotal)
                {
                    return false;
                }}, new Ugi.TuneAntennaCompletion() { public void exec(boolean success)
                {
                    if (!success)
                        completion.exec(false);
                    else
                    {
                        completion.exec(CommandProvisionSetUserHasSetRegion(true));
                    }
                }});
            }
        }});
    }

    // Sends the same array layout that setRegion uses, plus the entry's name.
    public static boolean validateRegionEntry(Ugi.RegionEntry regionEntry)
    {
        return ValidateRegionEntry(getRegionValues(regionEntry), regionEntry.name);
    }

    public native static boolean AutoConfigIsRunning();

    // ---- Starting ----

    public native static void BeforeAutoConfigAfterConnectCallback(boolean abortBeforeAutoconfigAfterConnect);

    // ---- Firmware update ----

    public native static Object[] FirmwareCheckCompatibility(String binary, String compatibilityData);

    public native static void FirmwareSetDebug(boolean debug);

    public native static int FirmwareUpdate(String fileName, String data, boolean allowDowngrade, boolean sameVersion, Object delegate);

    public native static boolean FirmwareUpdateIsUpdateInProgress();

    private native static void BatteryEndReportInfoPeriodically();

    private native static void BatteryForceReportInfoNow();

    public native static boolean BatteryGetDebug();

    private native static void BatteryReportInfoPeriodically();

    public native static void BatterySetDebug(boolean debug);

    private native static int[] GetBatteryInfo();

    private native static int[] GetDiagnosticData(boolean resetCounters);

    private native static double[] RfidConfigurationGetInventoryDefaults(int inventoryType);

    private native static double[] RfidConfigurationGetInventoryLimits();

    public native static String RfidConfigurationGetInventoryTypeName(int inventoryType);

    public native static int RfidConfigurationGetNumInventoryTypes();

    private native static void ReleaseStateCallbackCallback(long cp, long inventoryState, long callbackObject);

    private native static void InventoryChangePower(long inventoryState, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object callbackObject);

    public native static void InventoryGetBatteryInfo(long inventoryState, Object callbackObject);

    public native static int InventoryGetNumberOfInventoryCycles(long inventoryState);

    public native static boolean InventoryIsStoppedTemporarily(long inventoryState);

    private native static long InventoryStart(byte[][] epcs, boolean epcsAreIgnoreList, double[] config, boolean respondsToFilterLowLevel, boolean respondsToHistoryInterval, Object inventory);

    public native static boolean InventoryGetIsRunning();

    public native static void InventoryKillTag(long inventoryState, byte[] epc, int accessPassword, Object callbackObject);

    public native static void InventoryLockUnlockTag(long inventoryState, byte[] epc, int whichLocks, int whatAction, Object callbackObject);

    public native static void InventoryCustomCommandTag(long inventoryState, byte[] epc, int commandNumber, byte[] customCommandData, int responseSize, int accessPassword, int receiveTimeout, Object callbackObject);

    public native static void InventoryProgramTag(long inventoryState, byte[] oldEpc, byte[] newEpc, int accessPassword, Object callbackObject);

    public native static void InventoryReadTag(long inventoryState, byte[] epc, int bank, int offset, int minNumBytes, int maxNumBytes, int accessPassword, Object callbackObject);

    public native static void InventoryRestartAfterTemporarilyStop(long inventoryState, double[] config);

    public native static boolean InventoryStop(long inventoryState);

    public native static void InventorySetDebug(boolean debug);

    public native static void InventoryStopTemporarily(long inventoryState);

    public native static void InventoryWriteTag(long inventoryState, byte[] epc, int bank, int offset, byte[] data, byte[] previousData, int accessPassword, Object callbackObject);

    public static native void HostTestExit(int testType);
    public static native int HostTestGetNumTestTypes();
    public static native int HostTestGetNumTests(int testType);
    public static native String HostTestGetTestName(int testType, int testNumber);
    public static native void HostTestInit(int testType);
    public static native void HostTestRunTest(int testType, int testNumber);

    public static native boolean UtilIsNordaLioEpc(byte[] epc);
    public static native String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] epc);
    public static native byte[] UtilGetNewNordaLioEpc();
    public static native String UtilEpcToTagUri(byte[] epc);

    // Returns null when native code returns null. The first value is divided by 65536.0, so 65536
    // becomes 1.0 and 98304 becomes 1.5; the remaining 17 counters are copied unchanged.
    public static Ugi.DiagnosticData getDiagnosticData(boolean resetCounters)
    {
        int[] arr = GetDiagnosticData(resetCounters);
        Ugi.DiagnosticData d;
        if (arr == null)
            d = null;
        else
        {
            d = new Ugi.DiagnosticData();
            d.byteProtocolSkewFactor = arr[0] / 65536.0;
            d.byteProtocolBytesSent = arr[1];
            d.byteProtocolBytesReceived = arr[2];
            d.byteProtocolSubsequentReadTimeouts = arr[3];
            d.packetProtocolPacketsSent = arr[4];
            d.packetProtocolPacketsReceived = arr[5];
            d.packetProtocolSendFailures = arr[6];
            d.packetProtocolSendRetries = arr[7];
            d.packetProtocolSendTimeouts = arr[8];
            d.packetProtocolInvalidPackets = arr[9];
            d.packetProtocolInternalCrcMismatches = arr[10];
            d.packetProtocolCrcMismatches = arr[11];
            d.rawInventoryRounds = arr[12];
            d.rawTagFinds = arr[13];
            d.inventoryUnique = arr[14];
            d.inventoryForgotten = arr[15];
            d.inventoryForgottenNotAcknowledged = arr[16];
            d.inventoryForgottenNotSent = arr[17];
        }

        return d;
    }

    // Asks native code synchronously; the conversion is shared with the inventory battery
    // callback.
    public static Ugi.BatteryInfo getBatteryInfo()
    {
        return batteryInfoFromNative(GetBatteryInfo());
    }

    // A null array gives null. Nonzero ints become true, and the tenth value is divided by 1000.0,
    // so 3700 becomes 3.7.
    private static Ugi.BatteryInfo batteryInfoFromNative(int[] arr)
    {
        Ugi.BatteryInfo d;
        if (arr == null)
            d = null;
        else
        {
            d = new Ugi.BatteryInfo();
            d.canScan = arr[0] != 0;
            d.externalPowerIsConnected = arr[1] != 0;
            d.isCharging = arr[2] != 0;
            d.temperatureAtOrAboveThreshold = arr[3] != 0;
            d.temperatureWithin5DegreesOfThreshold = arr[4] != 0;
            d.temperatureWithin10DegreesOfThreshold = arr[5] != 0;
            d.temperatureWithin20DegreesOfThreshold = arr[6] != 0;
            d.minutesRemaining = arr[7];
            d.percentRemaining = arr[8];
            d.voltage = arr[9] / 1000.0;
        }

        return d;
    }

    // Adds the subscriber. The first subscriber starts native periodic reporting, and every call
    // forces an immediate report so the new subscriber hears at once. Adding the same callback
    // twice makes it fire twice per report and takes two end calls to remove.
    public static Object reportConnectionStateAndBatteryInfoPeriodically(Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback)
    {
        reportBatteryInfoCallbacks.add(callback);
        if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) Ugi.log("BATTERY: reportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        if (reportBatteryInfoCallbacks.size() == 1)
        {
            BatteryReportInfoPeriodically();
            BatteryForceReportInfoNow();
        }
        else
            BatteryForceReportInfoNow();

        return callback;
    }

    // Removes one occurrence of the token, which must be the object returned when subscribing.
    // Periodic reporting stops when the list becomes empty, and also on any call made while it is
    // already empty.
    public static void endReportConnectionStateAndBatteryInfoPeriodically(Object objFromReportConnectionStateAndBatteryInfoPeriodically)
    {
        Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback = (Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback)objFromReportConnectionStateAndBatteryInfoPeriodically;
        reportBatteryInfoCallbacks.remove(callback);
        if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) Ugi.log("BATTERY: endReportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        if (reportBatteryInfoCallbacks.size() == 0)
            BatteryEndReportInfoPeriodically();
    }

    // Native code calls this for each report. The ints are converted on the calling thread; the
    // list is read on the main thread when the runnable runs, so only subscribers present then are
    // called.
    public static void reportBatteryInfoCallback(final int connectionStateInt, final int ongoingOperationInt, final boolean batteryInformationIsValid, final boolean externalPowerIsConnected, final boolean isCharging, final boolean canScan, final boolean canGetBatteryWhileScanning, final boolean temperatureAtOrAboveThreshold, final boolean temperatureWithin5DegreesOfThreshold, final boolean temperatureWithin10DegreesOfThreshold, final boolean temperatureWithin20DegreesOfThreshold, final int averagedBatteryPercentage, final String statusDescription)
    {
        final Ugi.ConnectionStates connectionState = connectionStateInternalToExternal(connectionStateInt);
        final Ugi.OngoingOperations ongoingOperation = ongoingOperationInternalToExternal(ongoingOperationInt);
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0)
                Ugi.log("BATTERY: connState=" + connectionState + ", ongoingOp=" + ongoingOperation + ", batInfoValid=" + batteryInformationIsValid + ", extPowerConn=" + externalPowerIsConnected + ", Charging=" + isCharging + ", canScan=" + canScan + ", canGetBatt=" + canGetBatteryWhileScanning + ", aveBattPerc=" + averagedBatteryPercentage + ", tempAtOrAbove=" + temperatureAtOrAboveThreshold + ", tempWithin5=" + temperatureWithin5DegreesOfThreshold + ", tempWithin10=" + temperatureWithin10DegreesOfThreshold + ", tempWithin20=" + temperatureWithin20DegreesOfThreshold + " >>> " + statusDescription);
            for (Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback : reportBatteryInfoCallbacks)
                callback.exec(connectionState, ongoingOperation, batteryInformationIsValid, externalPowerIsConnected, isCharging, canScan, canGetBatteryWhileScanning, temperatureAtOrAboveThreshold, temperatureWithin5DegreesOfThreshold, temperatureWithin10DegreesOfThreshold, temperatureWithin20DegreesOfThreshold, averagedBatteryPercentage, statusDescription);
        }});
    }

    // Maps 0, 1 and 2 to INACTIVE, INVENTORY and FIRMWARE_UPDATE; any other code, for example 7,
    // becomes OTHER.
    private static Ugi.OngoingOperations ongoingOperationInternalToExternal(int ongoingOperationInt)
    {
        return
            ongoingOperationInt == 0 ? Ugi.OngoingOperations.INACTIVE :
            ongoingOperationInt == 1 ? Ugi.OngoingOperations.INVENTORY :
            ongoingOperationInt == 2 ? Ugi.OngoingOperations.FIRMWARE_UPDATE : Ugi.OngoingOperations.OTHER;
    }

    // Handshaking and connecting both become CONNECTING. Any unlisted code, for example 4 or -1,
    // becomes CONNECTED.
    private static Ugi.ConnectionStates connectionStateInternalToExternal(int connectionStateInt)
    {
        return
            connectionStateInt == RAW_CONNECTION_STATE_NOT_CONNECTED ? Ugi.ConnectionStates.NOT_CONNECTED :
            connectionStateInt == RAW_CONNECTION_STATE_HANDSHAKING ? Ugi.ConnectionStates.CONNECTING :
            connectionStateInt == RAW_CONNECTION_STATE_CONNECTING ? Ugi.ConnectionStates.CONNECTING :
            connectionStateInt == RAW_CONNECTION_STATE_INCOMPATIBLE_READER ? Ugi.ConnectionStates.INCOMPATIBLE_READER :
            Ugi.ConnectionStates.CONNECTED;
    }

    // Runs the native adjustment on a background thread and delivers the result to completion on
    // the main thread.
    public static void debug_setBatteryOrTemperature(final boolean isBattery, final int adjustment, final Ugi.DebugBattTempCompletion completion)
    {
        Util.runInBackground(new Runnable(){ public void run()
        {
            final boolean success = SetBatteryOrTemperature(isBattery, adjustment);
            Util.runOnMainThread(new Runnable(){ public void run()
            {
                completion.exec(success);
            }});
        }});
    }

    // Passed to native code as the tuning callback object and returned in both tuning callbacks.
    static private class TuneAntennaInfo
    {
        Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion;
        Ugi.TuneAntennaCompletion completion;
    }

    // The per-frequency completion runs on the main thread. Its boolean answer goes straight to
    // SetCancelTuning, so returning true stops tuning.
    public static void tuneOneFrequencyCallback(int frequency, int reflectedPower, int numTuned, int numTotal, Object callbackObject)
    {
        final int _frequency = frequency;
        final int _reflectedPower = reflectedPower;
        final int _numTuned = numTuned;
        final int _numTotal = numTotal;

        final TuneAntennaInfo _info = (TuneAntennaInfo)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            boolean cancel = _info.oneFrequencyTunedCompletion.exec(_frequency, _reflectedPower, _numTuned, _numTotal);
            SetCancelTuning(cancel);
        }});
    }

    // Delivers the overall tuning result on the main thread.
    public static void tuneCompletedCallback(boolean success, Object callbackObject)
    {
        final boolean _success = success;

        final TuneAntennaInfo _info = (TuneAntennaInfo)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _info.completion.exec(_success);
        }});
    }

    // Wraps both completions in one object that native code carries through tuning and returns in
    // each callback.
    public static void tuneAntenna(Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, Ugi.TuneAntennaCompletion completion)
    {
        TuneAntennaInfo info = new TuneAntennaInfo();
        info.oneFrequencyTunedCompletion = oneFrequencyTunedCompletion;
        info.completion = completion;

        CommandTuneAntenna(info);
    }

    // The delegate runs on the main thread and receives the inverse of loaderLoaded as its third
    // argument. Its return value becomes the cancel request for the update.
    public static void fuProgressCallback(int amountDone, int amountTotal, boolean loaderLoaded, Object callbackObject)
    {
        final int _amountDone = amountDone;
        final int _amountTotal = amountTotal;
        final boolean _loaderLoaded = loaderLoaded;

        final Ugi.FirmwareUpdateDelegate _delegate = (Ugi.FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            boolean cancel = _delegate.firmwareUpdateProgress(_amountDone, _amountTotal, !_loaderLoaded);
            SetCancelUpdate(cancel);
        }});
    }

    // Converts the int result with FirmwareUpdateReturnValues.fromInt on the main thread before
    // handing it and the elapsed seconds to the delegate.
    public static void fuCompletedCallback(int result, int seconds, Object callbackObject)
    {
        final int _result = result;
        final int _seconds = seconds;

        final Ugi.FirmwareUpdateDelegate _delegate = (Ugi.FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            Ugi.FirmwareUpdateReturnValues r = Ugi.FirmwareUpdateReturnValues.fromInt(_result);
            _delegate.firmwareUpdateCompleted(r, _seconds);
        }});
    }

    // The delegate goes to native code as the callback object that fuProgressCallback and
    // fuCompletedCallback cast back.
    public static int firmwareUpdate(String fileName, String data, boolean allowDowngrade, boolean sameVersion, Ugi.FirmwareUpdateDelegate delegate)
    {
        return FirmwareUpdate(fileName, data, allowDowngrade, sameVersion, delegate);
    }

    // The parameters are built on the calling thread. When no progress completion was supplied,
    // the call is dropped.
    public static void openConnectionProgressCallback(boolean isPluggedIn, int[] values, int configNum, int progressForConfig, int totalForConfig, Object callbackObject)
    {
        final boolean _isPluggedIn = isPluggedIn;
        final AudioConnectionParams _params = audioConnectionParamsFromArray(values);
        final int _configNum = configNum;
        final int _progressForConfig = progressForConfig;
        final int _totalForConfig = totalForConfig;

        final OpenConnectionInfo _info = (OpenConnectionInfo)callbackObject;
        if (_info.progressCompletion != null)
        {
            Util.runOnMainThread(new Runnable(){
                public void run()
                {
                    _info.progressCompletion.exec(_isPluggedIn, _params, _configNum, _progressForConfig, _totalForConfig);
                }
            });
        }
    }

    // Reads 11 ints. The first seven match getByteProtocolGetConfigurationParams and the last four
    // are buffer counts and sizes; the sixth is an index into DebugConnectionTypes.table.
    private static AudioConnectionParams audioConnectionParamsFromArray(int[] values)
    {
        AudioConnectionParams params = new AudioConnectionParams();
        params.setSamplesPerBit(values[0]);
        params.setSampleRate(values[1]);
        params.setSampleAveragingPeriod1(values[2]);
        params.setSampleAveragingPeriod2(values[3]);
        params.setSendNonSymmetric(values[4] != 0);
        params.setDebugType(AudioConnectionParams.DebugConnectionTypes.table[values[5]]);
        params.setDebugSampleCount(values[6]);
        params.debugSetNumInputBuffers(values[7]);
        params.debugSetInputBufferSize(values[8]);
        params.debugSetNumOutputBuffers(values[9]);
        params.debugSetOutputBufferSize(values[10]);
        return params;
    }

    // Delivers the final result, the parameters and the elapsed seconds on the main thread, if a
    // configuration completion is set.
    public static void openConnectionCallback(boolean success, int[] values, int elapsedSeconds, Object callbackObject)
    {
        final boolean _success = success;
        final AudioConnectionParams _params = audioConnectionParamsFromArray(values);

        final OpenConnectionInfo _info = (OpenConnectionInfo)callbackObject;
        final int _elapsedSeconds = elapsedSeconds;
        if (_info.configurationCompletion != null)
        {
            Util.runOnMainThread(new Runnable(){
                public void run()
                {
                    _info.configurationCompletion.exec(_success, _params, _elapsedSeconds);
                }
            });
        }
    }

    // Without a configuration completion no info object is built and null is sent as the callback
    // object. A null params sends zero for every numeric setting and false for sendNonSymmetric.
    public static void CallCommandOpenConnection(boolean resuming, AudioConnectionParams params, Ugi ugi, OpenConnectionConfigurationProgressCompletion progressCompletion, OpenConnectionConfigurationCompletion configurationCompletion)
    {
        OpenConnectionInfo info = null;
        if (configurationCompletion != null)
        {
            info = new OpenConnectionInfo();
            info.ugi = ugi;
            info.progressCompletion = progressCompletion;
            info.configurationCompletion = configurationCompletion;
        }
        CommandOpenConnection(resuming, params != null ? params.getSamplesPerBit() : 0, params != null ? params.getSampleRate() : 0, params != null ? params.getSampleAveragingPeriod1() : 0, params != null ? params.getSampleAveragingPeriod2() : 0, params != null && params.getSendNonSymmetric(), params != null ? params.getDebugType().getNumericValue() : 0, params != null ? params.getDebugSampleCount() : 0, params != null ? params.getNumInputBuffers() : 0, params != null ? params.getInputBufferSize() : 0, params != null ? params.getNumOutputBuffers() : 0, params != null ? params.getOutputBufferSize() : 0, info);
    }

    // Forwards test progress on the main thread when a progress completion was supplied.
    public static void testConnectionProgressCallback(int state, int numErrors, int numRetries, Object callbackObject)
    {
        final int _state = state;
        final int _numErrors = numErrors;
        final int _numRetries = numRetries;

        final TestConnectionInfo _info = (TestConnectionInfo)callbackObject;
        if (_info.progressCompletion != null)
        {
            Util.runOnMainThread(new Runnable(){
                public void run()
                {
                    _info.progressCompletion.exec(_state, _numErrors, _numRetries);
                }
            });
        }
    }

    // The result code indexes TestConnectionResults.TABLE on the calling thread before the
    // completion, if any, runs on the main thread.
    public static void testConnectionCallback(int result, int numErrors, int numRetries, Object callbackObject)
    {
        final Ugi.TestConnectionResults _result = Ugi.TestConnectionResults.TABLE[result];
        final int _numErrors = numErrors;
        final int _numRetries = numRetries;

        final TestConnectionInfo _info = (TestConnectionInfo)callbackObject;
        if (_info.completion != null)
        {
            Util.runOnMainThread(new Runnable(){
                public void run()
                {
                    _info.completion.exec(_result, _numErrors, _numRetries);
                }
            });
        }
    }

    // Unlike the open call, params is dereferenced directly and must not be null.
    public static void CallCommandTestConnection(AudioConnectionParams params, int numEchos, Ugi.TestConnectionProgressCompletion progressCompletion, Ugi.TestConnectionCompletion completion)
    {
        TestConnectionInfo info = new TestConnectionInfo();
        info.progressCompletion = progressCompletion;
        info.completion = completion;

        CommandTestConnection(params.getSamplesPerBit(), params.getSampleRate(), params.getSampleAveragingPeriod1(), params.getSampleAveragingPeriod2(), params.getSendNonSymmetric(), params.getDebugType().getNumericValue(), params.getDebugSampleCount(), params.getNumInputBuffers(), params.getInputBufferSize(), params.getNumOutputBuffers(), params.getOutputBufferSize(), numEchos, info);
    }

    // First step of the pre-configuration handshake. It clears the abort flag, shows the
    // configured user message if the reader has never connected before, then continues in
    // beforeAutoConfigAfterConnect2, immediately or after the delegate runs the runnable.
    public static void beforeAutoConfigAfterConnect()
    {
        abortBeforeAutoConfigAfterConnect = false;
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
        // The message is shown only before the first connection, when device information has
        // loaded and carries a message.
        if (!DeviceInfo.getConnectedOnce() && deviceInfo != null && (deviceInfo.configuration.getUserMessage() != null))
            ugi.getConfigurationDelegate().showUserMessageBeforeFirstConnect(deviceInfo.configuration.getUserMessage(), new Runnable(){ public void run()
            {
                beforeAutoConfigAfterConnect2();
            }});
        else
            beforeAutoConfigAfterConnect2();
    }

    // Waits for the volume latch, then tells native code whether a headset event happened since
    // the flag was cleared.
    public static void beforeAutoConfigAfterConnect2()
    {
        waitForVolumeSetSuccessfully(new Runnable() { public void run()
        {
            BeforeAutoConfigAfterConnectCallback(abortBeforeAutoConfigAfterConnect);
        }});
    }

    // Converts the configuration to the fixed double layout; the inventory object becomes the
    // callback object in later inventory callbacks.
    public static long InventoryStart(byte[][] epcs, boolean epcsAreIgnoreList, UgiRfidConfiguration config, boolean respondsToFilterLowLevel, boolean respondsToHistoryInterval, UgiInventory inventory)
    {
        return InventoryStart(epcs, epcsAreIgnoreList, rfidConfigurationToArray(config), respondsToFilterLowLevel, respondsToHistoryInterval, inventory);
    }

    // A null configuration is passed to native code as a null array.
    public static void InventoryRestartAfterTemporarilyStop(long inventoryState, UgiRfidConfiguration config)
    {
        double[] configValues;
        if (config != null)
            configValues = rfidConfigurationToArray(config);
        else
            configValues = null;

        InventoryRestartAfterTemporarilyStop(inventoryState, configValues);
    }

    public enum RfidLimitsFields
    {
        MIN_POWER,
        MAX_POWER,
        MIN_Q,
        MAX_Q,
        MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB,
        MAX_MEMORY_BANK_BYTES
    }

    // Unpacks the default double layout for an inventory type. Index 30 holds the select mask's
    // bit count and the mask bytes start at 42, for example 12 bits read two bytes from indexes 42
    // and 43; with 0 bits the mask stays null.
    public static UgiRfidConfiguration rfidConfigurationFromInventoryType(int type)
    {
        double[] values = RfidConfigurationGetInventoryDefaults(type);
        int selectMaskBitLength = (int)values[30];
        byte[] selectMask = null;
        if (selectMaskBitLength > 0)
        {
            selectMask = new byte[(selectMaskBitLength + 7) / 8];
            for (int i = 0; i < (selectMaskBitLength + 7) / 8; i++)
                selectMask[i] = (byte)(int)values[i + 42];
        }

        return new UgiRfidConfiguration.Builder()
                .withInitialPowerLevel(values[0])
                .withMinPowerLevel(values[1])
                .withMaxPowerLevel(values[2])
                .withInitialQValue((int)values[3])
                .withMinQValue((int)values[4])
                .withMaxQValue((int)values[5])
                .withSession((int)values[6])
                .withRoundsWithNoFindsToToggleAB((int)values[7])
                .withSensitivity((int)values[8])
                .withPowerLevelWrite(values[9])
                .withSensitivityWrite((int)values[10])
                .withSetListenBeforeTalk(values[11] != 0)
                .withListenBeforeTalk(values[12] != 0)
                .withMaxRoundsPerSecond((int)values[13])
                .withMinTidBytes((int)values[14])
                .withMaxTidBytes((int)values[15])
                .withMinUserBytes((int)values[16])
                .withMaxUserBytes((int)values[17])
                .withMinReservedBytes((int)values[18])
                .withMaxReservedBytes((int)values[19])
                .withContinual(values[20] != 0)
                .withReportRssi(values[21] != 0)
                .withDetailedPerReadData(values[22] != 0)
                .withReportSubsequentFinds(values[23] != 0)
                .withForceTari25(values[24] != 0)
                .withDelayAfterSelect(values[25] != 0)
                .withSoundType(UgiRfidConfiguration.SoundTypes.fromInt((int)values[26]))
                .withVolume(values[27])
                .withHistoryIntervalMSec((int)values[28])
                .withHistoryDepth((int)values[29])
                .withSelectMask(selectMask)
                .withSelectMaskBitLength(selectMaskBitLength)
                .withSelectOffset((int)values[31])
                .withSelectBank(UgiRfidConfiguration.MemoryBank.values()[(int)values[32]])
                .withDetailedPerReadNumReads((int)values[33])
                .withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.values()[(int)values[34]])
                .withDetailedPerReadWordOffset1((int)values[35])
                .withDetailedPerReadMemoryBank2(UgiRfidConfiguration.MemoryBank.values()[(int)values[36]])
                .withDetailedPerReadWordOffset2((int)values[37])
                .withSingleFindMode(values[38] != 0)
                .withSingleFindContinueInventory(values[39] != 0)
                .withSingleFindRampPowerMode(UgiRfidConfiguration.SingleFindRampPowerModes.fromInt((int)values[40]))
                .build();
    }

    // Fixed layout of the native inventory configuration array; the select mask bytes start at index 42.
    private static double[] rfidConfigurationToArray(UgiRfidConfiguration config)
    {
        double[] values;
        // A configuration with no mask bytes sends a 42-entry array with values[41] = 0 and a bit
        // length of 0.
        boolean doSelect = config.selectMask != null;
        // A mask without a positive bit length counts as whole bytes: a 3-byte mask gives 24 bits.
        // With a length of 10, (10 + 7) / 8 copies 2 bytes and the array holds 44 entries.
        int selectMaskBitLength = !doSelect ? 0 : config.getSelectMaskBitLength() > 0 ? config.getSelectMaskBitLength() : config.selectMask.length * 8;
        values = new double[(selectMaskBitLength + 7) / 8 + 42];
        values[41] = doSelect ? 1 : 0;
        // Bytes are stored signed, so 0xF0 becomes -16.0 in the array.
        for (int i = 0; i < (selectMaskBitLength + 7) / 8; i++)
            values[42 + i] = config.selectMask[i];

        values[0] = config.getInitialPowerLevel();
        values[1] = config.getMinPowerLevel();
        values[2] = config.getMaxPowerLevel();
        values[3] = config.getInitialQValue();
        values[4] = config.getMinQValue();
        values[5] = config.getMaxQValue();
        values[6] = config.getSession();
        values[7] = config.getRoundsWithNoFindsToToggleAB();
        values[8] = config.getSensitivity();
        values[9] = config.getPowerLevelWrite();
        values[10] = config.getSensitivityWrite();
        values[11] = config.getSetListenBeforeTalk() ? 1 : 0;
        values[12] = config.getListenBeforeTalk() ? 1 : 0;
        values[13] = config.getMaxRoundsPerSecond();
        values[14] = config.getMinTidBytes();
        values[15] = config.getMaxTidBytes();
        values[16] = config.getMinUserBytes();
        values[17] = config.getMaxUserBytes();
        values[18] = config.getMinReservedBytes();
        values[19] = config.getMaxReservedBytes();
        values[20] = config.wantsContinual() ? 1 : 0;
        values[21] = config.wantsReportRssi() ? 1 : 0;
        values[22] = config.wantsDetailedPerReadData() ? 1 : 0;
        values[23] = config.wantsReportSubsequentFinds() ? 1 : 0;
        values[24] = config.wantsForceTari25() ? 1 : 0;
        values[25] = config.wantsDelayAfterSelect() ? 1 : 0;
        values[26] = config.getSoundType().value;
        values[27] = config.getVolume();
        values[28] = config.getHistoryIntervalMSec();
        values[29] = config.getHistoryDepth();

        // The effective bit length is stored, which is the byte-derived value when the
        // configuration gave none.
        values[30] = selectMaskBitLength;
        values[31] = config.getSelectOffset();
        values[32] = config.getSelectBank().getInternalCode();

        values[33] = config.getDetailedPerReadNumReads();
        values[34] = config.getDetailedPerReadMemoryBank1().getInternalCode();
        values[35] = config.getDetailedPerReadWordOffset1();
        values[36] = config.getDetailedPerReadMemoryBank2().getInternalCode();
        values[37] = config.getDetailedPerReadWordOffset2();

        values[38] = config.wantsSingleFindMode() ? 1 : 0;
        values[39] = config.wantsSingleFindContinueInventory() ? 1 : 0;
        values[40] = config.getSingleFindRampPowerMode().getInternalCode();

        return values;
    }

    public static double[] rfidConfigurationgetLimits()
    {
        return RfidConfigurationGetInventoryLimits();
    }

    // On the main thread, first lets native code release the state it names, then clears the
    // inventory's data for the given number of rounds.
    public static void releaseStateCallback(long cb, long inv, int numInventoryRounds, long callbackObjectOpaque, Object callbackObject)
    {
        final long _cb = cb;
        final long _inv = inv;
        final int _numInventoryRounds = numInventoryRounds;
        final long _callbackObjectOpaque = callbackObjectOpaque;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            ReleaseStateCallbackCallback(_cb, _inv, _callbackObjectOpaque);
            _inventory.clearInventoryData(_numInventoryRounds);
        }});
    }

    // Passes the count of visible tags to the inventory on the main thread.
    public static void historyCallback(int numCurrentlyVisibleTags, Object callbackObject)
    {
        final int _numCurrentlyVisibleTags = numCurrentlyVisibleTags;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _inventory.inventoryHistoryCallback(_numCurrentlyVisibleTags);
        }});
    }

    // Delivers start and completion state on the main thread, including whether the stop was
    // temporary.
    public static void stateCallback(boolean starting, int completedResult, boolean stoppedTemporarily, Object callbackObject)
    {
        final boolean _starting = starting;
        final int _completedResult = completedResult;
        final boolean _stoppedTemporarily = stoppedTemporarily;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _inventory.inventoryStateCallback(_starting, _completedResult, _stoppedTemporarily);
        }});
    }

    // Runs on the calling thread, unlike the other inventory callbacks, because native code needs
    // the inventory's boolean answer as the return value.
    public static boolean filterLowLevelCallback(byte[] epc, Object callbackObject)
    {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        return _inventory.inventoryFilterLowLevelCallback(epc);
    }

    // details is flattened at six doubles per read: a time, an int, two doubles and two ints. For
    // example, 12 doubles give two entries; a partial trailing group is dropped. A null details
    // stays null. All conversion happens before the main-thread dispatch.
    public static void tagChangedCallback(boolean firstRead, boolean visibilityChanged, int numReads, byte[] rawEpc, byte[] tid, byte[] user, byte[] reserved, long firstReadTime, int totalReads, long mostRecentRead, double mostRecentRssiI, double mostRecentRssiQ, boolean isVisible, int[] readHistory, double[] details, Object callbackObject) // details holds 6 values per read
    {
        final boolean _firstRead = firstRead;
        final boolean _visibilityChanged = visibilityChanged;
        final int _numReads = numReads;
        final byte[] _rawEpc = rawEpc;
        final byte[] _tid = tid;
        final byte[] _user = user;
        final byte[] _reserved = reserved;
        final long _firstReadTime = firstReadTime;
        final int _totalReads = totalReads;
        final long _mostRecentRead = mostRecentRead;
        final double _mostRecentRssiI = mostRecentRssiI;
        final double _mostRecentRssiQ = mostRecentRssiQ;
        final boolean _isVisible = isVisible;
        final int[] _readHistory = readHistory;
        final UgiInventory.DetailedPerReadData[] _details;
        if (details == null)
            _details = null;
        else
        {
            _details = new UgiInventory.DetailedPerReadData[details.length / 6];
            for (int i = 0; i < _details.length; i++)
            {
                _details[i] = new UgiInventory.DetailedPerReadData((long)details[i * 6], (int)details[i * 6 + 1], details[i * 6 + 2], details[i * 6 + 3], (int)details[i * 6 + 4], (int)details[i * 6 + 5]);
            }
        }
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _inventory.inventoryTagChangedCallback(_firstRead, _visibilityChanged, _numReads, _rawEpc, _tid, _user, _reserved, _firstReadTime, _totalReads, _mostRecentRead, _mostRecentRssiI, _mostRecentRssiQ, _isVisible, _readHistory, _details);
        }});
    }

    // Delivers the old and new EPC and the result code to the inventory on the main thread.
    public static void tagProgrammedCallback(byte[] oldEpc, byte[] newEpc, int result, Object callbackObject)
    {
        final byte[] _oldEpc = oldEpc;
        final byte[] _newEpc = newEpc;
        final int _result = result;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _inventory.inventoryTagProgrammedCallback(_oldEpc, _newEpc, _result);
        }});
    }

    // Delivers the EPC and access result to the inventory on the main thread.
    public static void tagAccessedCallback(byte[] epc, int result, Object callbackObject)
    {
        final byte[] _epc = epc;
        final int _result = result;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _inventory.inventoryTagAccessedCallback(_epc, _result);
        }});
    }

    // Delivers the EPC, read data and result code to the inventory on the main thread.
    public static void tagReadCallback(byte[] epc, byte[] data, int result, Object callbackObject)
    {
        final byte[] _epc = epc;
        final byte[] _data = data;
        final int _result = result;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _inventory.inventoryTagReadCallback(_epc, _data, _result);
        }});
    }

    // Delivers the custom command's header bit, response and result to the inventory on the main
    // thread.
    public static void tagCustomCommandCallback(byte[] epc, boolean headerBit, byte[] response, int result, Object callbackObject)
    {
        final byte[] _epc = epc;
        final boolean _headerBit = headerBit;
        final byte[] _response = response;
        final int _result = result;

        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            _inventory.inventoryCustomCommandCallback(_epc, _headerBit, _response, _result);
        }});
    }

    // Hold the levels of the most recent power change so changePowerCallback can build the new
    // configuration. Only one request is remembered: a second call before the callback overwrites
    // the first call's levels.
    private static double changePower_initialPowerLevel;
    private static double changePower_minPowerLevel;
    private static double changePower_maxPowerLevel;
    // Records the requested levels before asking native code, so they are in place when the
    // callback arrives.
    public static void CallInventoryChangePower(long inventoryState, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object callbackObject)
    {
        changePower_initialPowerLevel = initialPowerLevel;
        changePower_minPowerLevel = minPowerLevel;
        changePower_maxPowerLevel = maxPowerLevel;

        InventoryChangePower(inventoryState, initialPowerLevel, minPowerLevel, maxPowerLevel, callbackObject);
    }

    // On success, the inventory receives a copy of its current configuration with the three
    // remembered power levels. On failure it receives null.
    public static void changePowerCallback(boolean success, Object callbackObject)
    {
        final boolean _success = success;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            UgiRfidConfiguration config;
            if (_success)
                config = new UgiRfidConfiguration.Builder(_inventory.getRfidConfiguration())
                                .withInitialPowerLevel(changePower_initialPowerLevel)
                                .withMinPowerLevel(changePower_minPowerLevel)
                                .withMaxPowerLevel(changePower_maxPowerLevel)
                                .build();
            else
                config = null;

            _inventory.inventoryChangePower(config);
        }});
    }

    // Converts the array on the main thread, with null meaning failure. It logs when bit 0x2000 of
    // Ugi.loggingStatus is set, then hands the result to the completion that native code returned
    // as the callback object.
    public static void getBatteryInfoCallback(final int[] arr, Object callbackObject)
    {
        final UgiInventory.GetBatteryInfoCompletion completion = (UgiInventory.GetBatteryInfoCompletion)callbackObject;
        Util.runOnMainThread(new Runnable(){ public void run()
        {
            Ugi.BatteryInfo b = batteryInfoFromNative(arr);
            if ((Ugi.loggingStatus & 0x2000) != 0) Ugi.log("INVENTORY: get battery: " + (b != null ? b.percentRemaining + "%" : "failure"));
            completion.exec(b);
        }});
    }
}
