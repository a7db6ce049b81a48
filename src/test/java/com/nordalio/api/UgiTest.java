/*
 * Robolectric tests that drive the Ugi singleton through the app's own dialogs, then check reader
 * state, stored preferences and the reports the local stub server receives. All tests share the
 * Ugi singleton, the UgiServer URL base and one stub server whose report list only grows, so a
 * test takes the current report count as a mark before acting and looks only at later reports.
 * Most tests begin with connect, which sets the firmware-offer flag, launches SendGrokActivity and
 * runs the main looper until the reader connects. Dialogs are read and worked through Host
 * helpers, and ShadowJni supplies the reader's region, its unplugging and its battery level.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.sendgrok.Host;
import com.nordalio.sendgrok.SendGrokActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the SDK core (Ugi) as the app runs them: start and connection, automatic audio
 * configuration, audio jack location, region, automatic firmware update and inventory, with the
 * reader and server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class UgiTest
{
    /**
     * Host.startServer starts the stub server only on its first call, but on every call it points
     * UgiServer back at that server.
     */
    @BeforeClass
    public static void servers() throws Exception
    {
        Host.startServer();
    }

    /** Starts the app with the reader connected; without the firmware offer unless asked for. */
    private static Ugi connect(boolean automaticFirmwareUpdate)
    {
        Ugi ugi = Ugi.getSingleton();
        // Set before launching so the flag already holds when the connection comes up; tests that
        // pass true expect the update offer right after connecting.
        ugi.getConfigurationDelegate().setDoAutomaticFirmwareUpdate(automaticFirmwareUpdate);
        Host.launch(null);
        // idleUntil runs the main looper in 50 ms steps with short real sleeps and gives up after
        // 10 seconds, so a reader that never connects fails here with this message.
        assertTrue("reader connects", Host.idleUntil(ugi::isConnected, 10));
        return ugi;
    }

    /** The messages of all dialogs shown in this test, in order. */
    private static List<String> shownMessages()
    {
        // Uses every dialog ShadowDialog recorded, including dismissed ones, so a progress alert
        // that has already been replaced can still be checked; dialogs without a TextView under
        // the message id are skipped.
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.findViewById(R.id.ugi_dialog_message);
            if (v instanceof TextView) {
                messages.add(((TextView) v).getText().toString());
            }
        }
        return messages;
    }

    private static String message()
    {
        // Null when no dialog is showing or its message view is hidden, which is why callers test
        // for null before calling startsWith.
        return Host.dialogText(R.id.ugi_dialog_message);
    }

    /**
     * Each report starts with its request path and a space; only reports at or after mark are
     * searched, e.g. with mark 5 and 8 reports only indexes 5 to 7, and Math.min keeps subList
     * valid if mark is past the end.
     */
    private static boolean hasReport(int mark, String path, String part)
    {
        List<String> all = Host.server.getReports();
        for (String r : all.subList(Math.min(mark, all.size()), all.size())) {
            if (r.startsWith(path + " ") && r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean choicesShown()
    {
        // True only once a dialog is up and its choices list is visible, which lets the region
        // test poll while the list loads.
        return Host.dialog() != null && Host.dialog().findViewById(R.id.ugi_dialog_choices).getVisibility() == View.VISIBLE;
    }

    private static void choose(int index)
    {
        ListView choices = Host.dialog().findViewById(R.id.ugi_dialog_choices);
        // Clicks by position, then idles the main looper so the click's posted work runs before
        // the next assertion.
        shadowOf(choices).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAsksPermissionConnectsWithServerEntryAndReportsFirstConnection()
    {
        // Taken before the activity starts, so the first-connection report checked below must come
        // from this start.
        int mark = Host.server.getReports().size();
        Ugi ugi = Ugi.getSingleton();
        ugi.getConfigurationDelegate().setDoAutomaticFirmwareUpdate(false);
        List<Ugi.ConnectionStates> states = new ArrayList<>();
        ugi.addConnectionStateListener(states::add);

        SendGrokActivity activity = Robolectric.buildActivity(SendGrokActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // After idling, the app has started the permission activity instead of connecting, so the
        // reader is not connected yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(activity).peekNextStartedActivity();
        assertEquals(UgiMarshmallowPermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertFalse(ugi.isConnected());

        // Grants RECORD_AUDIO and runs the permission activity through setup to destroy, after
        // which the connection can proceed.
        Host.grantPermissionIfAsked(activity);
        assertTrue(Host.idleUntil(ugi::isConnected, 10));
        assertEquals(Ugi.ConnectionStates.CONNECTED, states.get(states.size() - 1));

        // "robolectric" is in no compiled-in entry; the server's entry has 24 samples per bit
        assertEquals(Ugi.AudioConfigurationSource.Server, ugi.getAudioConfigurationSource());
        assertEquals(24, DeviceInfo.getDeviceInfoAfterLoaded().configuration.getAudioConnectionParams().getSamplesPerBit());
        assertTrue(Host.idleUntil(() -> hasReport(mark, "/firmware/deviceFirstConnection", "\"model\":\"robolectric\""), 10));
    }

    @Test
    public void reconfigurationRunsAutomaticConfigurationAndReportsIt()
    {
        // The mark comes after connect so reports sent while connecting are not counted.
        Ugi ugi = connect(false);
        int mark = Host.server.getReports().size();

        ugi.invokeAudioReconfiguration();
        // Before reconfiguring, the dialog names the server as the current configuration source.
        assertTrue(message().contains(Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceServer)));
        Host.tapDialogButton(Ugi.getString(R.string.UgiAndroidAudioConfigurationReconfigureButton));

        // Only the first 20 characters are compared, so the check holds whatever text follows them
        // in the completion message.
        String done = Ugi.getString(R.string.UgiAndroidAutoConfigCompletedSuccess).substring(0, 20);
        // Host.screen(null) becomes the failure message, showing whatever dialog is up if
        // completion never arrives.
        assertTrue(Host.screen(null), Host.idleUntil(() -> message() != null && message().startsWith(done), 10));
        // The progress alert tells the first configuration tried: the server entry's
        assertTrue(shownMessages().contains(String.format(Ugi.getString(R.string.UgiAndroidAutoConfigBody), 1, 1, 3, 48000, 24)));
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, ugi.getAudioConfigurationSource());
        assertTrue(ugi.isConnected());
        assertTrue(Host.idleUntil(() -> hasReport(mark, "/firmware/deviceAutoConfig", "\"success\":true"), 10));
    }

    @Test
    public void audioJackLocationChoiceIsKept()
    {
        Ugi ugi = connect(false);
        // No choice has been made yet, so the preference reads Default.
        assertEquals(Ugi.AudioJackLocation.Default, ugi.getAudioJackLocationPreference());

        ugi.invokeAudioJackLocation();
        // Row index 2 is the one this test expects to map to Bottom, as asserted below.
        choose(2);
        Host.tapDialogButton(Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageSetButton));

        assertNull(Host.dialog());
        assertEquals(Ugi.AudioJackLocation.Bottom, ugi.getAudioJackLocationPreference());
        // The choice is also persisted as its int value under "audioJackLocation"; the -1 default
        // makes a missing key fail the comparison.
        assertEquals(Ugi.AudioJackLocation.Bottom.getInt(), ugi.getContext()
                .getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE).getInt("audioJackLocation", -1));
    }

    @Test
    public void regionIsChosenFromServerListAndSet()
    {
        Ugi ugi = connect(false);
        assertEquals("FCC", ShadowJni.getRegion());

        ugi.invokeSetRegion();
        // The loading message appears at once, while the list is fetched in the background.
        assertEquals(Ugi.getString(R.string.UgiWaitingLoadingRegions), message());
        assertTrue(Host.idleUntil(UgiTest::choicesShown, 10));
        // Row index 1 is expected to be ETSI. Set is tapped twice: the first tap brings up the
        // warning, the second confirms it.
        choose(1);
        String set = Ugi.getString(R.string.UgiSetRegionSetButtonText);
        Host.tapDialogButton(set);
        assertEquals(Ugi.getString(R.string.UgiSetRegionWarning), message());
        Host.tapDialogButton(set);
        assertEquals(Ugi.getString(R.string.UgiWaitingSettingRegion), message());

        // The success text is formatted with the name of the region that was set.
        String success = String.format(Ugi.getString(R.string.UgiSetRegionSuccess), "ETSI");
        assertTrue(Host.screen(null), Host.idleUntil(() -> success.equals(message()), 10));
        assertEquals("ETSI", ShadowJni.getRegion());
    }

    /** Not found, or a 200 page that is no region list (a captive portal's, say) */
    @Test
    public void regionListThatCannotBeLoadedShowsFailureNoticeAndRetries() throws Exception
    {
        Ugi ugi = connect(false);
        // Port 0 lets the system pick a free loopback port; every path answers 200 with an HTML
        // page that holds no region list.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", ex -> {
            byte[] page = "<html>Sign in to the wifi</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        portal.start();
        String failure = Ugi.getString(R.string.UgiSetRegionConnectivityRequired);
        String tryAgain = Ugi.getString(R.string.UgiFirmwareUpdateTryAgain);
        try {
            // A base under /down gives the first load attempt no region list, so it must end in
            // the connectivity notice.
            UgiServer.getSingleton().setServerUrlBase(Host.server.getUrl() + "/down");
            ugi.invokeSetRegion();
            assertTrue(Host.idleUntil(() -> failure.equals(message()), 10));
            // The retry reaches the portal's 200 page, and that too must end in the notice rather
            // than a list.
            UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + portal.getAddress().getPort());
            Host.tapDialogButton(tryAgain);
            assertTrue(Host.idleUntil(() -> failure.equals(message()), 10));
        } finally {
            // Runs even when an assertion fails, because the UgiServer URL base is shared with
            // later tests.
            UgiServer.getSingleton().setServerUrlBase(Host.server.getUrl());
            portal.stop(0);
        }
        // With the real server back, the same retry button now loads the list.
        Host.tapDialogButton(tryAgain);
        assertTrue(Host.idleUntil(UgiTest::choicesShown, 10));
    }

    /** An activity that has been paused and resumed hears each connection change once */
    @Test
    public void connectionChangesReachAResumedActivityOnce()
    {
        Ugi ugi = connect(false);
        ActivityController<Counting> screen = Robolectric.buildActivity(Counting.class).setup();
        // Two pause and resume cycles; the count checked below must still match the number of
        // changes, once each.
        screen.pause().resume().pause().resume();
        List<Ugi.ConnectionStates> states = new ArrayList<>();
        ugi.addConnectionStateListener(states::add);
        ShadowJni.unplug();
        // Waits for at least one delivered change and for the reader to read as disconnected.
        assertTrue(Host.idleUntil(() -> !states.isEmpty() && !ugi.isConnected(), 10));
        assertEquals(states.size(), screen.get().changes);
    }

    public static class Counting extends UgiUiActivity
    {
        /**
         * Incremented on each connectionStateChanged call the activity receives.
         */
        int changes;

        @Override
        public void connectionStateChanged()
        {
            changes++;
        }
    }

    @Test
    public void newerFirmwareIsOfferedOnConnectAndInstalled()
    {
        Ugi ugi = connect(true);
        assertEquals(10, ugi.getFirmwareVersionMinor());
        // The empty final argument is trimmed away so the prefix matches the start of the offer
        // whatever text follows.
        String offer = String.format(Ugi.getString(R.string.UgiFirmwareUpdateBody), 1, 11, 0, "").trim();
        assertTrue(Host.idleUntil(() -> message() != null && message().startsWith(offer), 10));

        Host.tapDialogButton(Ugi.getString(R.string.UgiFirmwareUpdateUpdateButton));
        String success = Ugi.getString(R.string.UgiFirmwareUpdateSuccessful).substring(0, 15);
        // Allows 20 seconds, longer than other waits, for the install to finish.
        assertTrue(Host.screen(null), Host.idleUntil(() -> message() != null && message().startsWith(success), 20));
        assertTrue(message().endsWith("1.11.0."));
        assertEquals(11, ugi.getFirmwareVersionMinor());
        assertEquals(0, ugi.getFirmwareVersionBuild());
    }

    @Test
    public void firmwareUpdateThatCannotStartLeavesNoAlertUp()
    {
        connect(true);
        String offer = String.format(Ugi.getString(R.string.UgiFirmwareUpdateBody), 1, 11, 0, "").trim();
        assertTrue(Host.idleUntil(() -> message() != null && message().startsWith(offer), 10));
        // Set before tapping Update; with this battery state the update is expected to fail to
        // start.
        ShadowJni.setBattery(10, false, false);

        Host.tapDialogButton(Ugi.getString(R.string.UgiFirmwareUpdateUpdateButton));
        String error = Ugi.getString(R.string.UgiFirmwareUpdateErrorStartingUpdateBody);
        assertTrue(Host.screen(null), Host.idleUntil(() -> error.equals(message()), 10));
        Host.tapDialogButton("OK");
        // Checks every dialog ever shown, not just the latest, so a hidden alert still left up
        // would fail the test.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void inventoryIsActiveUntilStopped()
    {
        Ugi ugi = connect(false);
        // One-element arrays let the lambdas below change these counters, as captured locals must
        // be effectively final.
        int[] stateChanges = { 0 };
        ugi.addInventoryStateListener(() -> stateChanges[0]++);
        List<UgiTag> found = new ArrayList<>();
        boolean[] stopped = { false };

        // The intersection cast makes the lambda implement both interfaces; each found tag is
        // collected.
        UgiInventory inventory = ugi.startInventory((UgiInventoryDelegate & UgiInventoryDelegate.InventoryTagFoundListener) (tag, data) -> found.add(tag), UgiRfidConfiguration.INVENTORY_DISTANCE);
        assertSame(inventory, ugi.getActiveInventory());
        // Checked without idling, so the active inventory and at least one state notification must
        // already exist when startInventory returns.
        assertTrue(stateChanges[0] > 0);
        assertTrue(Host.idleUntil(() -> !found.isEmpty(), 10));

        int before = stateChanges[0];
        inventory.stopInventory(() -> stopped[0] = true);
        // Stopping completes through the callback, so the test polls the flag it sets.
        assertTrue(Host.idleUntil(() -> stopped[0], 10));
        assertNull(ugi.getActiveInventory());
        assertTrue(stateChanges[0] > before);
    }

    @Test
    public void firmwareUpdateWithSerialNumberListIsOnlyForListedReaders()
    {
        Ugi ugi = Ugi.getSingleton();
        String data = "version=1.11.0;requires=1.8.0;date=06-01-2017";
        int serial = ugi.getReaderSerialNumber();
        // Null means no serial list, and the update counts as newer for this reader.
        assertEquals(Ugi.CompatibilityValues.NEWER_VERSION, new UgiFirmwareUpdateInfo(ugi, "f", 1, data, "", null).getCompatibilityValue());
        // A list holding this reader's serial keeps the update newer; a list without it, since
        // serial + 1 never equals serial, makes it INCOMPATIBLE.
        assertEquals(Ugi.CompatibilityValues.NEWER_VERSION, new UgiFirmwareUpdateInfo(ugi, "f", 1, data, "", Arrays.asList(7, serial)).getCompatibilityValue());
        assertEquals(Ugi.CompatibilityValues.INCOMPATIBLE, new UgiFirmwareUpdateInfo(ugi, "f", 1, data, "", Arrays.asList(1, serial + 1)).getCompatibilityValue());
        // After this, the assertion below expects NEWER_VERSION even for a list holding only 1.
        ugi.requiredFirmwareVersion = "1.11";
        assertEquals(Ugi.CompatibilityValues.NEWER_VERSION, new UgiFirmwareUpdateInfo(ugi, "f", 1, data, "", Arrays.asList(1)).getCompatibilityValue());
    }
}
