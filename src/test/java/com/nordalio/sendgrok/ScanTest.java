/*
 * Drives SendGrokActivity under Robolectric through launch, reader plug state, scanning, pausing,
 * stopping and the preferences that shape a scan, and checks how EPCs are formatted for display.
 * Its static helpers are shared with ScanAlertsTest: prefs edits the default SharedPreferences,
 * launchConnected turns on clipboard sending and waits for the reader, tapFooter clicks a footer
 * button by label, and rows, count and statusIcon read the screen. Class setup starts Host's
 * server and sets the reader firmware property, which teardown clears. Tests poll with
 * Host.idleUntil, which takes a condition and a time limit.
 */
package com.nordalio.sendgrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.ShadowJni;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiStatusImageView;
import com.nordalio.api.UgiTagCell;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen, scanning and the EPC display, through the
 * activity's footer with the reader stand-in's tag file; tags are sent to the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
    @BeforeClass
    public static void servers() throws Exception
    {
        Host.startServer();
        // The reader already has the newest firmware, so no update offer comes up in between
        System.setProperty("ugi.reader.firmware", "1.11.0");
    }

    @AfterClass
    public static void clear()
    {
        // The property is cleared so the firmware value does not carry over into other test
        // classes that run in the same JVM.
        System.clearProperty("ugi.reader.firmware");
    }

    static SharedPreferences.Editor prefs()
    {
        // Each call opens a new editor; callers chain their puts and must commit before launching
        // or starting, or the activity reads the old values.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Launches with the tags sent to the clipboard and waits for the reader to connect. */
    static SendGrokActivity launchConnected()
    {
        // Clipboard sending is turned on before launch, so each stop in these tests ends with the
        // "Copied" alert.
        prefs().putBoolean("pref_send_data_by_clipboard", true).commit();
        SendGrokActivity a = Host.launch(null);
        // The wait's result is asserted, so a reader that does not connect within the limit fails
        // the calling test here, not at a later step.
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().isConnected(), 10));
        return a;
    }

    static void tapFooter(SendGrokActivity a, String label)
    {
        // Checks left, center and right footer buttons in order and clicks the first whose text
        // equals the label exactly.
        for (int id : new int[] { com.nordalio.api.R.id.ugi_footer_left_button, com.nordalio.api.R.id.ugi_footer_center_button, com.nordalio.api.R.id.ugi_footer_right_button }) {
            Button b = a.findViewById(id);
            if (label.equals(b.getText().toString())) {
                b.performClick();
                return;
            }
        }
        // When no button matches, the screen dump in the message shows which labels were present.
        throw new AssertionError("no footer button " + label + " in " + Host.screen(a));
    }

    static List<String> rows(SendGrokActivity a)
    {
        ListView list = a.findViewById(R.id.tag_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter with no view to recycle, so every row
            // is read, including rows not laid out on screen.
            rows.add(((UgiTagCell) adapter.getView(i, null, list)).getTitle());
        }
        return rows;
    }

    static int count(SendGrokActivity a)
    {
        // Parses the count text; text that is not a number throws NumberFormatException and fails
        // the test.
        return Integer.parseInt(((TextView) a.findViewById(R.id.count_value)).getText().toString());
    }

    static String statusIcon(SendGrokActivity a)
    {
        UgiStatusImageView v = a.findViewById(com.nordalio.api.R.id.ugi_title_bar_status_view);
        // Maps the shown drawable back to the resource it was created from and returns that
        // resource's entry name, so callers can match suffixes such as battery4.
        return a.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void start()
    {
        SendGrokActivity a = Host.launch(null);
        // Before any scan, the screen dump starts with the title, a zero count, a zero time and
        // the idle footer.
        assertTrue(Host.screen(a).startsWith("title: Send Grok by ExampleCo\ncount: 0\ntime: 00:00\nfooter: [info] [start] [configure]\n"));
        ShadowJni.unplug();
        assertTrue(Host.idleUntil(() -> statusIcon(a).endsWith("battery_not_connected"), 5));
        ShadowJni.plugIn();
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().isConnected(), 10));
        // Battery 80% on the stand-in
        assertTrue(statusIcon(a), Host.idleUntil(() -> statusIcon(a).endsWith("battery4"), 10));
    }

    @Test
    public void scanPauseResumeStop()
    {
        SendGrokActivity a = launchConnected();
        tapFooter(a, "start");
        List<String> all = ShadowJni.tagEpcs();
        // The count must reach the number of EPCs ShadowJni lists, and the rows must hold exactly
        // those EPCs.
        assertTrue(Host.idleUntil(() -> count(a) == all.size(), 10));
        assertEquals(all.size(), rows(a).size());
        assertTrue(rows(a).containsAll(all));
        // A condition that is never true only idles until the limit, letting the scan timer run;
        // the time must then read 00:01 to 00:09.
        Host.idleUntil(() -> false, 2);
        String time = ((TextView) a.findViewById(R.id.time_value)).getText().toString();
        assertTrue(time, time.matches("00:0[1-9]"));

        tapFooter(a, "pause");
        // Pause and resume take effect asynchronously, so the flag is polled; the footer changes
        // to resume/stop and back to pause/stop.
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory().isPaused(), 5));
        assertTrue(Host.screen(a).contains("footer: [resume] [stop]\n"));
        tapFooter(a, "resume");
        assertTrue(Host.idleUntil(() -> !Ugi.getSingleton().getActiveInventory().isPaused(), 5));
        assertTrue(Host.screen(a).contains("footer: [pause] [stop]\n"));

        tapFooter(a, "stop");
        // Right after stop the alert reads "Stopping inventory"; the wait below lasts until a
        // dialog shows some other message.
        assertEquals("Stopping inventory", Host.dialogText(com.nordalio.api.R.id.ugi_dialog_message));
        assertTrue(Host.idleUntil(() -> Host.dialog() != null && !"Stopping inventory".equals(Host.dialogText(com.nordalio.api.R.id.ugi_dialog_message)), 5));
        // The result names the tag count: with N EPCs from ShadowJni it reads "Copied N tags to
        // the clipboard".
        assertEquals("Copied " + all.size() + " tags to the clipboard", Host.dialogText(com.nordalio.api.R.id.ugi_dialog_message));
        Host.tapDialogButton("OK");
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertEquals(all.size(), count(a));
        assertTrue(Host.screen(a).contains("footer: [info] [start] [configure]\n"));
    }

    @Test
    public void maxEpcsStopsTheScan()
    {
        // With a max of 3, the scan ends by itself after three tags and does not use single-find
        // mode.
        prefs().putBoolean("pref_max_epcs", true).putInt("pref_max_epcs_value", 3).commit();
        SendGrokActivity a = launchConnected();
        tapFooter(a, "start");
        assertFalse(Ugi.getSingleton().getActiveInventory().getRfidConfiguration().wantsSingleFindMode());
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory() == null, 10));
        // One more idle before asserting exactly 3, so that a count update arriving after the stop
        // would still show.
        Host.idleUntil(() -> false, 1);
        assertEquals(3, count(a));

        // A max of 1 uses the single-find preset
        Host.tapDialogButton("OK");
        // The max is changed between two starts without relaunching; the next start uses the new
        // value and switches to single-find mode.
        prefs().putInt("pref_max_epcs_value", 1).commit();
        tapFooter(a, "start");
        assertTrue(Ugi.getSingleton().getActiveInventory().getRfidConfiguration().wantsSingleFindMode());
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory() == null, 10));
        assertEquals(1, count(a));
    }

    @Test
    public void restartIntervalRestartsTheScan()
    {
        prefs().putBoolean("pref_restart_seconds", true).putInt("pref_restart_seconds_value", 2).commit();
        SendGrokActivity a = launchConnected();
        tapFooter(a, "start");
        // The first inventory is kept so that its replacement by a different object can be
        // detected.
        UgiInventory first = Ugi.getSingleton().getActiveInventory();
        int all = ShadowJni.tagEpcs().size();
        assertTrue(Host.idleUntil(() -> count(a) == all, 10));
        // A null inventory alone would only be the gap between scans, so the wait needs one that
        // is non-null and not the first.
        assertTrue(Host.idleUntil(() -> {
            UgiInventory now = Ugi.getSingleton().getActiveInventory();
            return now != null && now != first;
        }, 10));
        // Not interactive: no alert after the stop; the new scan finds the tags again
        assertTrue(Host.idleUntil(() -> count(a) == all, 10));
        // No alert follows the automatic stop.
        assertNull(Host.dialog());
        String clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(all, clip.split("\n").length);
    }

    @Test
    public void settingsGoIntoTheRfidConfiguration()
    {
        prefs().putInt("pref_power", 50).putInt("pref_volume", 40)
                .putBoolean("pref_tid", true).putInt("pref_tid_value", 8)
                .putBoolean("pref_user", true).putInt("pref_user_value", 16)
                .putBoolean("pref_max_rounds", true).putInt("pref_max_rounds_value", 5).commit();
        SendGrokActivity a = launchConnected();
        tapFooter(a, "start");
        UgiRfidConfiguration c = Ugi.getSingleton().getActiveInventory().getRfidConfiguration();
        // Stand-in limits: power 10..27 dBm, inventory distance preset 19..27 dBm
        assertEquals(18.5, c.getMaxPowerLevel(), 1e-9);
        // Power 50 gives 18.5 dBm for maximum and initial power, which is 10 plus 50% of the 17
        // dBm span from 10 to 27.
        assertEquals(18.5, c.getInitialPowerLevel(), 1e-9);
        assertEquals(14.5, c.getMinPowerLevel(), 1e-9);
        // Volume 40 becomes 0.4, as a fraction of 1.
        assertEquals(0.4, c.getVolume(), 1e-9);
        // A single TID or user value sets both the minimum and maximum byte count.
        assertEquals(8, c.getMinTidBytes());
        assertEquals(8, c.getMaxTidBytes());
        assertEquals(16, c.getMinUserBytes());
        assertEquals(16, c.getMaxUserBytes());
        assertEquals(5, c.getMaxRoundsPerSecond());
        assertFalse(c.wantsSingleFindMode());
        // At 18.5 dBm the tag that needs 24 dBm is not found
        Host.idleUntil(() -> false, 3);
        // After idling, the tag that needs 24 dBm is missing from the rows, so the count is one
        // less than all EPCs.
        assertFalse(rows(a).contains("3034257BF400B7800004CB99"));
        assertEquals(ShadowJni.tagEpcs().size() - 1, count(a));
    }

    @Test
    public void epcDisplay()
    {
        Context c = RuntimeEnvironment.getApplication();
        UgiEpc epc = new UgiEpc("48656C6C6F2C2047726F6B21");
        // With no display preference the EPC's hex is shown unchanged.
        assertEquals("48656C6C6F2C2047726F6B21", SendGrokActivity.epcToDisplayString(epc, c));
        prefs().putString("pref_epc_display", "Icar15").commit();
        // Icar15 keeps the last 15 hex digits of the 24-digit EPC, and Icar16 the last 16.
        assertEquals("F2C2047726F6B21", SendGrokActivity.epcToDisplayString(epc, c));
        prefs().putString("pref_epc_display", "Icar16").commit();
        assertEquals("6F2C2047726F6B21", SendGrokActivity.epcToDisplayString(epc, c));
        prefs().putString("pref_epc_display", "Ascii").commit();
        assertEquals("Hello, Grok!", SendGrokActivity.epcToDisplayString(epc, c));
        // Stops at a zero byte; a byte of 128 or more keeps the EPC in hex
        assertEquals("Hi", SendGrokActivity.epcToDisplayString(new UgiEpc("4869000041"), c));
        assertEquals("48E9", SendGrokActivity.epcToDisplayString(new UgiEpc("48E9"), c));
        // A null EPC gives an empty string and does not throw.
        assertEquals("", SendGrokActivity.epcToDisplayString(null, c));
    }
}
