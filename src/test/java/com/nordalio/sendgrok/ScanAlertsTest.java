/*
 * Drives SendGrokActivity under Robolectric through scans and the alerts around them. It reuses
 * ScanTest's static helpers to launch a connected activity, tap footer buttons and read the tag
 * count, and uses Host to idle the app and read dialog text. Class setup and teardown go through
 * ScanTest, so the reader firmware property is set and cleared the same way in both classes. The
 * reader is unplugged and plugged in through ShadowJni. The location test resets UgiLocation's
 * static fields before and after it runs, so other tests in the same JVM never see its client or
 * fix.
 */
package com.nordalio.sendgrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.nordalio.api.ShadowJni;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiMarshmallowPermissionActivity;
import com.nordalio.ui.UgiLocation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Scanning with location, and the alerts around the scan: the version alert,
 * the disconnected alert, the record-audio permission request and its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanAlertsTest
{
    /**
     * Ids of the message and title views in the library's dialog layout; Host.dialogText uses them
     * to read whichever alert is showing.
     */
    private static final int MESSAGE = com.nordalio.api.R.id.ugi_dialog_message;
    private static final int TITLE = com.nordalio.api.R.id.ugi_dialog_title;

    @BeforeClass
    public static void servers() throws Exception
    {
        // ScanTest's setup makes the reader report firmware 1.11.0, so no update offer comes up
        // between the alerts checked here.
        ScanTest.servers();
    }

    @AfterClass
    public static void clear()
    {
        ScanTest.clear();
    }

    /**
     * UgiLocation keeps its client (bound to the application of the test that first used it) and
     * its last fix in statics; they are cleared before and after the location test.
     */
    private static void resetUgiLocation() throws Exception
    {
        // Each named static is set to null by reflection, using a null receiver because the fields
        // are static; a renamed field throws NoSuchFieldException and fails the test.
        for (String name : new String[] { "googleApiClient", "locationListener", "lastLocation" }) {
            Field f = UgiLocation.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void locationPerTag() throws Exception
    {
        resetUgiLocation();
        // The finally block resets the statics again even when an assertion fails, so a later test
        // never starts with this test's client or fix.
        try {
            scanWithLocation();
        } finally {
            resetUgiLocation();
        }
    }

    private void scanWithLocation()
    {
        // Location is enabled and fine-location permission granted before launch, so that the
        // start below enters the state that waits for a fix.
        ScanTest.prefs().putBoolean("pref_location", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SendGrokActivity a = ScanTest.launchConnected();
        ScanTest.tapFooter(a, "start");
        // With no fix yet, start shows the waiting message and no inventory begins, as the next
        // assertion checks.
        assertTrue(Host.idleUntil(() -> "waiting for valid location".equals(Host.dialogText(MESSAGE)), 5));
        assertNull(Ugi.getSingleton().getActiveInventory());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.3769);
        fix.setLongitude(8.5417);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // Delivering a fix through the LocationManager shadow lets the pending scan begin; the
        // count must then reach every EPC ShadowJni lists.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        int all = ShadowJni.tagEpcs().size();
        assertTrue(Host.idleUntil(() -> ScanTest.count(a) == all, 10));

        ScanTest.tapFooter(a, "stop");
        // The stop is done only when the inventory is gone and the result alert, whose message
        // starts with "Copied", is up.
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory() == null && Host.dialogText(MESSAGE).startsWith("Copied"), 5));
        // Each clipboard line is one tag, so the line count must equal the tag count, and each
        // line ends with the fix's latitude and longitude joined by commas.
        String[] lines = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString().split("\n");
        assertEquals(all, lines.length);
        for (String line : lines) {
            assertTrue(line, line.endsWith(",47.3769,8.5417"));
        }
    }

    @Test
    public void versionAlert()
    {
        SendGrokActivity a = ScanTest.launchConnected();
        ScanTest.tapFooter(a, "info");
        assertEquals("Version", Host.dialogText(TITLE));
        // While connected, the info alert shows the SDK version, the reader firmware (the value
        // ScanTest sets) and the serial number.
        assertEquals("SDK version: 1.0.0\nReader firmware version: 1.11.0\nReader serial number: 4711", Host.dialogText(MESSAGE));
        Host.tapDialogButton("OK");

        // After the reader is unplugged and the disconnect is seen, the same alert drops the
        // reader lines and says the reader is not connected.
        ShadowJni.unplug();
        assertTrue(Host.idleUntil(() -> !Ugi.getSingleton().isConnected(), 5));
        ScanTest.tapFooter(a, "info");
        assertEquals("SDK version: 1.0.0\nReader not connected", Host.dialogText(MESSAGE));
    }

    @Test
    public void disconnectedAlertWhileScanning()
    {
        SendGrokActivity a = ScanTest.launchConnected();
        ScanTest.tapFooter(a, "start");
        // At least one tag must be counted, so the scan is running when the reader is removed.
        assertTrue(Host.idleUntil(() -> ScanTest.count(a) > 0, 5));

        ShadowJni.unplug();
        // Unplugging during a scan raises the alert titled "Reader not connected"; plugging back
        // in dismisses it without a tap and keeps an inventory active.
        assertTrue(Host.idleUntil(() -> "Reader not connected".equals(Host.dialogText(TITLE)), 5));
        ShadowJni.plugIn();
        assertTrue(Host.idleUntil(() -> Host.dialog() == null, 10));
        assertNotNull(Ugi.getSingleton().getActiveInventory());

        // Its cancel stops the scan
        ShadowJni.unplug();
        assertTrue(Host.idleUntil(() -> "Reader not connected".equals(Host.dialogText(TITLE)), 5));
        // Cancel on the disconnected alert ends the inventory instead of waiting for the reader.
        Host.tapDialogButton("Cancel");
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory() == null, 5));
        // The stop leaves an alert to dismiss with OK, after which the footer shows its idle
        // buttons again.
        Host.tapDialogButton("OK");
        assertTrue(Host.screen(a), Host.screen(a).contains("footer: [info] [start] [configure]\n"));
    }

    @Test
    public void permissionRequestAndRefusal()
    {
        // Built directly, with no permission granted and without launchConnected, so the activity
        // asks for record-audio through the library's permission activity.
        SendGrokActivity a = Robolectric.buildActivity(SendGrokActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5));
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(UgiMarshmallowPermissionActivity.class.getName(), asked.getComponent().getClassName());

        // Robolectric only records the started intent, so the permission activity is built from it
        // here in order to answer its request.
        ActivityController<UgiMarshmallowPermissionActivity> c = Robolectric.buildActivity(UgiMarshmallowPermissionActivity.class, asked).setup();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Answering with the activity's own request code and a denial makes it finish; destroying
        // it hands control back to the main activity.
        c.get().onRequestPermissionsResult(shadowOf(c.get()).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // The refusal shows as a warning alert with the library's record-audio string, and the
        // reader stays disconnected.
        assertTrue(Host.idleUntil(() -> Host.dialog() != null, 5));
        assertEquals("Warning", Host.dialogText(TITLE));
        assertEquals(a.getString(com.nordalio.api.R.string.UgiAndroidNeedRecordAudioPermission), Host.dialogText(MESSAGE));
        assertTrue(!Ugi.getSingleton().isConnected());

        // Its OK asks again
        Host.tapDialogButton("OK");
        // Tapping OK starts the permission activity again with the same component.
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(UgiMarshmallowPermissionActivity.class.getName(), again.getComponent().getClassName());
    }
}
