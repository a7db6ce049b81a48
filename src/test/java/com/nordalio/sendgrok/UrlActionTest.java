package com.nordalio.sendgrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nordalio.api.R;
import com.nordalio.api.ShadowJni;
import com.nordalio.api.Ugi;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The sendgrok://action/... URLs (scan, configure, resetScan, resetConfigure), their
 * parameter checks and error alerts, and the done URL opened after the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlActionTest
{
    @BeforeClass
    public static void servers() throws Exception
    {
        // Runs once for the whole class, before any launch.
        Host.startServer();
    }

    /** The reader stand-in's firmware is older than the server's; its offer would cover the alerts. */
    @Before
    public void noFirmwareOffer()
    {
        Ugi.getSingleton().getConfigurationDelegate().setDoAutomaticFirmwareUpdate(false);
    }

    private static SharedPreferences prefs()
    {
        // The default store, read after each launch to check what the URL stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches with the URL and returns "title: message" of the alert it shows, then taps OK. */
    private static String alert(String url)
    {
        Host.launch(Uri.parse(url));
        // The alert may follow work done after launch, so this polls up to 10 for a title.
        assertTrue(Host.idleUntil(() -> Host.dialogText(R.id.ugi_dialog_title) != null, 10));
        String text = Host.dialogText(R.id.ugi_dialog_title) + ": " + Host.dialogText(R.id.ugi_dialog_message);
        Host.tapDialogButton("OK");
        return text;
    }

    private static boolean scanning(SendGrokActivity a)
    {
        // [stop] on screen means a scan is running; the done tests wait for [start] as its end.
        return Host.screen(a).contains("[stop]");
    }

    @Test
    public void scanSetsParametersAndStarts()
    {
        SendGrokActivity a = Host.launch(Uri.parse("sendgrok://action/scan?type=none&volume=40&power=80&tid=4&user=8"
                + "&maxRoundsPerSecond=5&max=50&epcDisplay=Icar15&restartMinutes=0.5"));
        assertTrue(Host.idleUntil(() -> scanning(a), 10));
        SharedPreferences p = prefs();
        assertEquals(40, p.getInt("pref_volume", 0));
        assertEquals(80, p.getInt("pref_power", 0));
        // tid=4 both turns on pref_tid and stores 4 as its value.
        assertTrue(p.getBoolean("pref_tid", false));
        assertEquals(4, p.getInt("pref_tid_value", 0));
        assertEquals(8, p.getInt("pref_user_value", 0));
        assertEquals(5, p.getInt("pref_max_rounds_value", 0));
        // max=50 turns on pref_max_epcs.
        assertTrue(p.getBoolean("pref_max_epcs", false));
        // restartMinutes is stored in seconds: 0.5 × 60 = 30.
        assertEquals(30, p.getInt("pref_restart_seconds_value", 0));
        assertEquals("Icar15", p.getString("pref_epc_display", null));
        // Count leaving 0 shows that the scan actually read tags.
        assertTrue(Host.idleUntil(() -> !Host.screen(a).contains("count: 0"), 10));
    }

    @Test
    public void configureSetsParametersAndSaysSo()
    {
        // Values are percent-encoded: %40 is '@' and %3A%2F%2F is '://'. format=each stores batch
        // false, location=yes stores true and setPassword sets the password.
        assertEquals("configured: Send Grok configured successfully", alert("sendgrok://action/configure?type=email&address=a%40b.example"
                + "&url=http%3A%2F%2Fh.example%2Fp&format=each&extra=Room&location=yes&setPassword=pw"));
        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("pref_send_data_by_email", false));
        // type=email turns off HTTP sending.
        assertFalse(p.getBoolean("pref_send_data_by_http", true));
        assertEquals("a@b.example", p.getString("pref_email", null));
        assertEquals("http://h.example/p", p.getString("pref_http_url", null));
        assertFalse(p.getBoolean("pref_http_batch", true));
        assertEquals("Room", p.getString("pref_http_extra_param", null));
        assertTrue(p.getBoolean("pref_location", false));
        assertEquals("pw", p.getString("pref_password", null));
    }

    @Test
    public void resetConfigureClearsOtherSettings()
    {
        prefs().edit().putInt("pref_volume", 10).putBoolean("pref_location", true).putString("pref_password", "pw").commit();
        // The password matches the seeded one; resetConfigure then removes keys the URL does not
        // set, including the password itself.
        assertEquals("configured: Send Grok configured successfully", alert("sendgrok://action/resetConfigure?password=pw&type=clipboard"));
        SharedPreferences p = prefs();
        assertFalse(p.contains("pref_volume"));
        assertFalse(p.contains("pref_location"));
        assertFalse(p.contains("pref_password"));
        assertTrue(p.getBoolean("pref_send_data_by_clipboard", false));
    }

    @Test
    public void resetScanClearsSettingsAndStarts()
    {
        // Seeded so the test can show resetScan removes it.
        prefs().edit().putBoolean("pref_max_epcs", true).putInt("pref_max_epcs_value", 1).commit();
        SendGrokActivity a = Host.launch(Uri.parse("sendgrok://action/resetScan?type=clipboard"));
        assertTrue(Host.idleUntil(() -> scanning(a), 10));
        assertFalse(prefs().contains("pref_max_epcs"));
        assertTrue(prefs().getBoolean("pref_send_data_by_clipboard", false));
    }

    @Test
    public void badUrlsShowErrorsAndChangeNothing()
    {
        // Each call launches afresh; the host must be "action" and the path names the action.
        assertEquals("url error: bad action: explode", alert("sendgrok://action/explode"));
        assertEquals("url error: malformed url host: settings", alert("sendgrok://settings/scan"));
        // With no path the action is empty.
        assertEquals("url error: bad action: ", alert("sendgrok://action"));
        // sendgrok:scan is an opaque URI, so it has no host and the message shows null.
        assertEquals("url error: malformed url host: null", alert("sendgrok:scan"));
        // Unknown parameters are refused by name, and out-of-range values by parameter and value.
        assertEquals("url error: Bad paramater: colour", alert("sendgrok://action/configure?colour=red"));
        assertEquals("url error: Bad volume: 101", alert("sendgrok://action/configure?volume=101"));
        assertEquals("url error: Bad tid: 3", alert("sendgrok://action/configure?tid=3"));
        assertEquals("url error: Bad type: fax", alert("sendgrok://action/scan?type=fax"));
        assertEquals("url error: Bad restartMinutes: 61", alert("sendgrok://action/configure?restartMinutes=61"));
        // None of the refused URLs stored anything.
        assertFalse(prefs().contains("pref_volume"));
        assertFalse(prefs().contains("pref_tid"));
    }

    @Test
    public void wrongPasswordIsRefused()
    {
        prefs().edit().putString("pref_password", "pw").commit();
        // With a password stored, both a wrong password and no password at all are refused.
        assertEquals("url error: Password is incorrect", alert("sendgrok://action/configure?password=nope&volume=20"));
        assertEquals("url error: Password is incorrect", alert("sendgrok://action/resetScan"));
        assertFalse(prefs().contains("pref_volume"));
        assertEquals("pw", prefs().getString("pref_password", null));
    }

    @Test
    public void doneUrlOpensWithCountAndEpcs()
    {
        SendGrokActivity a = Host.launch(Uri.parse("sendgrok://action/scan?type=none&max=2"
                + "&done=https%3A%2F%2Fdone.example%2Fr%3Fn%3DCOUNT%26e%3DEPC"));
        // [start] with count 2 means the scan has stopped at its limit.
        assertTrue(Host.idleUntil(() -> Host.screen(a).contains("[start]") && Host.screen(a).contains("count: 2"), 20));
        String epcs = "";
        for (String row : Host.screen(a).split("\n")) {
            if (row.startsWith("row: ")) {
                // Takes the first word after the five-character "row: " prefix, comma-joined in
                // screen order; the done URL must list the EPCs the same way.
                epcs += (epcs.isEmpty() ? "" : ",") + row.substring(5).split(" ")[0];
            }
        }
        Intent view = shadowOf(a).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://done.example/r?n=2&e=" + epcs, view.getData().toString());
    }

    /** Shown as ASCII, an EPC may hold '$'; the done URL takes it as it is */
    @Test
    public void doneUrlTakesAsciiEpcsAsShown() throws Exception
    {
        // ASCII display is set before launch so the EPC is shown as text.
        prefs().edit().putString("pref_epc_display", "Ascii").commit();
        File field = File.createTempFile("tags", ".txt");
        field.deleteOnExit();
        Files.write(field.toPath(), Arrays.asList("243130300000000000000000"));
        // A single EPC goes into the tag field, so the scan with max=1 finds just that tag.
        ShadowJni.loadTagField(field.getPath());
        SendGrokActivity a = Host.launch(Uri.parse("sendgrok://action/scan?type=none&max=1"
                + "&done=https%3A%2F%2Fdone.example%2Fr%3Fe%3DEPC"));
        assertTrue(Host.idleUntil(() -> Host.screen(a).contains("[start]") && Host.screen(a).contains("count: 1"), 20));
        // The '$' goes into the opened URL as shown, not percent-encoded.
        assertEquals("https://done.example/r?e=$100", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
