package com.nordalio.sendgrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiTitleView;
import com.nordalio.ui.UgiLocation;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import stubserver.StubServer;

/**
 * Sending the scanned tags, with the email relay, the response page and the prompts: by HTTP in
 * one batch or per tag, by email, to the clipboard, or not at all, and the
 * queue of failed sends. The reader stand-in reads two tags; the HTTP target is a small server in
 * this test that records each request and answers with {@link #status} and {@link #reply}.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest
{
    /**
     * These EPCs and TID1 match the tag file written in servers.
     */
    static final String EPC1 = "3034257BF400B7800004CB2F";
    static final String EPC2 = "3034257BF400B7800004CB30";
    static final String TID1 = "E2801105200074F2A1B3C4D5";
    /**
     * USER1 is the first 16 bytes (32 hex digits) of the file's 24-byte user value, since
     * pref_user_value is 16 in the tests that read it.
     */
    static final String USER1 = "48656C6C6F2C2047726F6B2100000000";

    static HttpServer web;
    static String base;
    /**
     * Written by the server's threads and read by the test thread, hence a copy-on-write list and
     * volatile fields.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static volatile int status;
    static volatile Function<String, String> reply;
    static volatile CountDownLatch hold;
    static String oldTags, oldFirmware;

    @BeforeClass
    public static void servers() throws Exception
    {
        Host.startServer();
        File tags = File.createTempFile("tags", ".txt");
        Files.write(tags.toPath(), Arrays.asList(
                EPC1 + " tid=" + TID1 + " user=48656C6C6F2C2047726F6B21000000000000000000000000",
                EPC2 + " tid=E20034120000000012345678 user=00000000000000000000000000000000"));
        // setProperty returns the earlier value, which stopServer restores; null means the
        // property was unset.
        oldTags = System.setProperty("ugi.reader.tags", tags.getPath());
        // the reader has the newest firmware, so no update is offered over the send alerts
        oldFirmware = System.setProperty("ugi.reader.firmware", "9.0.0");
        // Port 0 lets the system pick a free port, read back into base below. A backlog of 0 takes
        // the system default.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            // Each request is recorded as "METHOD uri", a newline, then the body. A request with
            // no body ends right after the newline.
            requests.add(ex.getRequestMethod() + " " + uri + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                // A latch of 0 passes at once. A latch of 1 holds the reply until the test counts
                // it down, or 5 s at most, after which the reply goes anyway.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] out = reply.apply(uri).getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body; 0 would mean a chunked body of any length.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        // One thread per request, so two held requests can wait at the same time.
        web.setExecutor(Executors.newCachedThreadPool());
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer()
    {
        web.stop(0);
        restore("ugi.reader.tags", oldTags);
        restore("ugi.reader.firmware", oldFirmware);
    }

    @Before
    public void clear()
    {
        requests.clear();
        // Each test starts with a 200 status, an empty reply and no holding.
        status = 200;
        reply = uri -> "";
        hold = new CountDownLatch(0);
    }

    // ==== HTTP ====

    /** Batch: one POST of all tag lines (EPC,TID,USER) to the URL with its placeholders filled; the reply in an OK alert. */
    @Test
    public void httpBatchPostsAllLinesAndShowsReply()
    {
        DateTimeZone zone = DateTimeZone.getDefault();
        // The default zone is set to GMT+9 so local time and GMT differ by a known 9 hours; the
        // finally restores it.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(9));
        try {
            prefs().putBoolean("pref_send_data_by_http", true).putBoolean("pref_http_batch", true)
                    .putString("pref_http_url", base + "/batch?id=GROKKER_ID&t=TIMESTAMP&gmt=GMTTIME")
                    .putBoolean("pref_tid", true).putInt("pref_tid_value", 12)
                    .putBoolean("pref_user", true).putInt("pref_user_value", 16).commit();
            reply = uri -> "Got them";
            SendGrokActivity a = launch(null);
            footer(a, "start");
            scanAndStop(a);
            String screen = waitFor(null, "Got them");
            assertTrue(screen, screen.startsWith("dialog: success\n  Got them\n  [OK]"));
        } finally {
            DateTimeZone.setDefault(zone);
        }
        assertEquals(1, requests.size());
        // Splits the record into the request line and the body.
        String[] req = requests.get(0).split("\n", 2);
        assertEquals(new HashSet<>(Arrays.asList(EPC1 + "," + TID1 + "," + USER1, EPC2 + ",E20034120000000012345678,00000000000000000000000000000000")),
                new HashSet<>(Arrays.asList(req[1].split("\n"))));
        // Every tag line ends in a newline, the last one too.
        assertTrue(req[1], req[1].endsWith("\n"));
        // The recorded URI is only the path and query, so base is put in front to parse it.
        Uri uri = Uri.parse(base + req[0].substring("POST ".length()));
        // GROKKER_ID is filled with 4711, the reader's serial number.
        assertEquals("4711", uri.getQueryParameter("id"));
        // TIMESTAMP is local time, GMTTIME the same moment in GMT
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss");
        // Duration.between(gmt, t) is t − gmt, which is +9 h in GMT+9.
        assertEquals(Duration.ofHours(9), Duration.between(LocalDateTime.parse(uri.getQueryParameter("gmt"), f), LocalDateTime.parse(uri.getQueryParameter("t"), f)));
    }

    /** An error status shows the server's text and offers retry; the retry's empty reply gives "Sent 2 tags." */
    @Test
    public void httpBatchErrorOffersRetry()
    {
        prefs().putBoolean("pref_send_data_by_http", true).putBoolean("pref_http_batch", true).putString("pref_http_url", base + "/batch").commit();
        status = 503;
        reply = uri -> "busy, try later";
        SendGrokActivity a = launch(null);
        footer(a, "start");
        scanAndStop(a);
        String screen = waitFor(null, "busy");
        assertTrue(screen, screen.startsWith("dialog: error\n  busy, try later\n  [Cancel] [send later] [retry]"));
        status = 200;
        reply = uri -> "";
        Host.tapDialogButton("retry");
        // The retry sends the whole batch again: one failed request plus one that succeeded.
        waitFor(null, "Sent 2 tags.");
        assertEquals(2, requests.size());
    }

    /** A batch reply that is an HTML page opens the response page; its back runs the continuation, which opens the done URL. */
    @Test
    public void httpHtmlReplyShowsPageThenBackContinues()
    {
        reply = uri -> "<!DOCTYPE html><html><body>Thanks</body></html>";
        SendGrokActivity a = launch(Uri.parse("sendgrok://action/scan?type=http&format=batch&url="
                + Uri.encode(base + "/batch") + "&done=" + Uri.encode("https://example.test/done?n=COUNT")));
        scanAndStop(a);
        Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(ResponseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("<!DOCTYPE html><html><body>Thanks</body></html>", page.getData().getQueryParameter("html"));
        // The done URL is not opened yet; it waits for the page to close.
        assertNull(shadowOf(a).peekNextStartedActivity());

        ResponseWebViewActivity web = Robolectric.buildActivity(ResponseWebViewActivity.class, page).setup().get();
        web.onBackPressed();
        assertTrue(web.isFinishing());
        // Hands the page's result back to the main activity, as the system would when the page
        // finishes.
        shadowOf(a).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Intent done = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.test/done?n=2", done.getDataString());
    }

    /**
     * Per tag: one POST per tag with EPC, TID, USER and GROKKER_ID filled; each reply's display
     * and detail in the row, and a tap on its action shows it: a URL in the response page, text
     * in an alert. The result alert comes once.
     */
    @Test
    public void httpPerTagPostsEachTagAndShowsRepliesInRows()
    {
        prefs().putBoolean("pref_send_data_by_http", true).putBoolean("pref_http_batch", false)
                .putString("pref_http_url", base + "/tag/EPC?tid=TID&user=USER&r=GROKKER_ID")
                .putBoolean("pref_tid", true).putInt("pref_tid_value", 12)
                .putBoolean("pref_user", true).putInt("pref_user_value", 16).commit();
        // A reply's lines are display, detail and action. An action that is a URL opens the
        // response page; other text opens an alert.
        reply = uri -> uri.contains(EPC1) ? "Box 7\nshelf A\n" + base + "/page" : "Box 8\nshelf B\nCheck the seal";
        SendGrokActivity a = launch(null);
        // Both requests reach the server and wait there until the count-down below.
        hold = new CountDownLatch(1);    // the replies come while the scan is stopping
        footer(a, "start");
        assertTrue(Host.idleUntil(() -> count(a) == 2 && requests.size() == 2, 20));
        hold.countDown();
        // The released replies come back on the server's threads in real time; this short wait
        // lets them arrive before stop is tapped.
        sleep(300);
        footer(a, "stop");
        waitFor(null, "Success! Sent 2 tags.");
        Host.tapDialogButton("OK");
        Host.idleUntil(() -> false, 1);
        // After OK no further result alert is shown.
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        assertTrue(requests.contains("POST /tag/" + EPC1 + "?tid=" + TID1 + "&user=" + USER1 + "&r=4711\n"));
        String screen = Host.screen(a);
        assertTrue(screen, screen.contains("row: Box 7 | shelf A\n") && screen.contains("row: Box 8 | shelf B\n"));

        touchRow(a, "Box 8");
        assertTrue(Host.screen(null), Host.screen(null).contains("  Check the seal\n  [OK]"));
        // Only the row's alert is showing.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        Host.tapDialogButton("OK");
        touchRow(a, "Box 7");
        Intent page = shadowOf(a).getNextStartedActivity();
        // The tap starts exactly one activity.
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertEquals(base + "/page", page.getData().getQueryParameter("urlString"));
        ResponseWebViewActivity web = Robolectric.buildActivity(ResponseWebViewActivity.class, page).setup().get();
        assertEquals(base + "/page", shadowOf((WebView) web.findViewById(R.id.response_web_view)).getLastLoadedUrl());
    }

    /** A tap on the row of a tag whose reply has no action opens nothing, in whatever cell it is shown. */
    @Test
    public void httpPerTagRowWithoutActionOpensNothing()
    {
        prefs().putBoolean("pref_send_data_by_http", true).putBoolean("pref_http_batch", false)
                .putString("pref_http_url", base + "/tag/EPC").commit();
        reply = uri -> uri.contains(EPC1) ? "Box 7\nshelf A\nCheck the seal" : "Box 8\nshelf B";
        SendGrokActivity a = launch(null);
        footer(a, "start");
        scanAndStop(a);
        waitFor(null, "Success! Sent 2 tags.");
        Host.tapDialogButton("OK");
        touchRow(a, "Box 8");
        // touchRow shows Box 8 in the cell built for Box 7, whose reply has an action. No dialog
        // means the reused cell does not keep that action.
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }

    /** Per tag, LOCATION is "lat,lon" with '.' decimals whatever the phone's language. */
    @Test
    public void httpPerTagLocationKeepsDotDecimals()
    {
        Locale locale = Locale.getDefault();
        // Germany's decimal separator is ',', so a locale-dependent format would put commas inside
        // the coordinates.
        Locale.setDefault(Locale.GERMANY);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            prefs().putBoolean("pref_send_data_by_http", true).putBoolean("pref_location", true)
                    .putString("pref_http_url", base + "/tag/EPC/LOCATION").commit();
            SendGrokActivity a = launch(null);
            footer(a, "start");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(37.12345);
            fix.setLongitude(-122.5);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            assertTrue(Host.idleUntil(() -> requests.size() == 2, 20));
        } finally {
            Locale.setDefault(locale);
        }
        // UgiLocation keeps its client and last fix for the JVM, so the fix may be an earlier test's
        Location got = UgiLocation.getLocation();
        // Locale.US gives '.' decimals with 4 places, e.g. -122.5 becomes "-122.5000".
        String expected = String.format(Locale.US, "%.4f,%.4f", got.getLatitude(), got.getLongitude());
        assertTrue(requests.toString(), requests.contains("POST /tag/" + EPC1 + "/" + expected + "\n"));
    }

    /** An extra parameter is asked for before the scan, by a text prompt, and goes into the URL. */
    @Test
    public void extraParameterTextPrompt()
    {
        prefs().putBoolean("pref_send_data_by_http", true).putBoolean("pref_http_batch", true)
                .putString("pref_http_url", base + "/batch").putString("pref_http_extra_param", "dock").commit();
        SendGrokActivity a = launch(null);
        footer(a, "start");
        // The prompt comes before any scan starts.
        assertEquals("dialog: Additional info\n  enter a value for dock:\n  [Cancel] [start]\n", Host.screen(null));
        ((EditText) Host.dialog().findViewById(com.nordalio.api.R.id.ugi_dialog_edit_text)).setText("bay 4");
        Host.tapDialogButton("start");
        scanAndStop(a);
        waitFor(null, "Sent 2 tags.");
        // The space in "bay 4" is sent as '+'. The URL had no query, so the parameter opens one
        // with '?'.
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /batch?dock=bay+4\n"));
    }

    /** With choices after the prompt (name|prompt|a,b) the extra parameter is picked from them. */
    @Test
    public void extraParameterChoices()
    {
        prefs().putBoolean("pref_send_data_by_http", true).putBoolean("pref_http_batch", true)
                .putString("pref_http_url", base + "/batch?x=1").putString("pref_http_extra_param", "dock|Which dock?|north,south").commit();
        SendGrokActivity a = launch(null);
        footer(a, "start");
        assertTrue(Host.screen(null), Host.screen(null).contains("  Which dock?\n  [start]"));
        ListView choices = Host.dialog().findViewById(com.nordalio.api.R.id.ugi_dialog_choices);
        assertEquals(2, choices.getAdapter().getCount());
        // Picks the second choice, "south".
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        Host.tapDialogButton("start");
        scanAndStop(a);
        waitFor(null, "Sent 2 tags.");
        // The URL already has a query, so the parameter is added with '&'.
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /batch?x=1&dock=south\n"));
    }

    // ==== email, clipboard, none ====

    /** Email: both tag lines end in the relay's mailbox, and the success alert shows. */
    @Test
    public void emailEndsInMailbox() throws Exception
    {
        prefs().putBoolean("pref_send_data_by_email", true).putString("pref_email", "stock@example.test").commit();
        SendGrokActivity a = launch(null);
        footer(a, "start");
        scanAndStop(a);
        waitFor(null, "Success! Emailed 2 tags");
        String mail = mailFor("stock@example.test");
        // The mail carries the reader's serial as X-Grokker-Id and each EPC on a line of its own.
        assertTrue(mail, mail.contains("X-Grokker-Id: 4711\n") && mail.contains("\n" + EPC1 + "\n") && mail.contains("\n" + EPC2 + "\n"));
    }

    /**
     * With the relay down the email is queued on "send later" and the title counts it; the queue
     * is retried each minute, and once the relay is back the email goes and the title is back.
     */
    @Test
    public void emailRelayDownIsQueuedAndRetried() throws Exception
    {
        prefs().putBoolean("pref_send_data_by_email", true).putString("pref_email", "later@example.test").commit();
        SendGrokActivity a = launch(null);
        footer(a, "start");
        assertTrue(Host.idleUntil(() -> count(a) == 2, 20));
        int port = Host.server.getPort();
        // The relay is stopped to make the email fail. The finally starts it again on the same
        // port with the same data and mailbox, so later tests still have it.
        Host.server.stop();
        try {
            footer(a, "stop");
            waitFor(null, "Error 0 (connection refused) while emailing tags.");
            Host.tapDialogButton("send later");
            assertEquals("Send Grok: 1 queued", title(a));
            // Each queued action is a file of its own in QueuedActions.
            assertEquals(1, new File(a.getFilesDir(), "QueuedActions").list().length);
            minute();
            // A retry with the relay still down keeps the item queued.
            assertEquals("Send Grok: 1 queued", title(a));
        } finally {
            Host.server = StubServer.start(port, new File("stubs/server/data"), Host.mailbox);
        }
        minute();
        assertTrue(Host.idleUntil(() -> title(a).equals("Send Grok by ExampleCo"), 10));
        assertTrue(mailFor("later@example.test").contains("\n" + EPC2 + "\n"));
    }

    /** Clipboard: it holds the tag lines, one a line. */
    @Test
    public void clipboardHoldsLines()
    {
        prefs().putBoolean("pref_send_data_by_clipboard", true).commit();
        SendGrokActivity a = launch(null);
        footer(a, "start");
        scanAndStop(a);
        waitFor(null, "Copied 2 tags to the clipboard");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // Compared as sets, as the order of the tags is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(EPC1, EPC2)), new HashSet<>(Arrays.asList(text.split("\n"))));
    }

    /** With a done URL the clipboard copy opens it at once, with no alert. */
    @Test
    public void clipboardWithDoneUrlGoesOnWithoutAlert()
    {
        SendGrokActivity a = launch(Uri.parse("sendgrok://action/scan?type=clipboard&done=" + Uri.encode("https://example.test/done?n=COUNT")));
        scanAndStop(a);
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10));
        assertEquals("https://example.test/done?n=2", shadowOf(a).getNextStartedActivity().getDataString());
        // No alert is shown when there is a done URL.
        assertNull(Host.screen(a), Host.dialog());
    }

    /** type=none scans and sends nothing, though HTTP is set. */
    @Test
    public void typeNoneSendsNothing()
    {
        prefs().putBoolean("pref_send_data_by_http", true).putString("pref_http_url", base + "/batch").commit();
        SendGrokActivity a = launch(Uri.parse("sendgrok://action/scan?type=none"));
        scanAndStop(a);
        Host.idleUntil(() -> false, 1);
        String screen = Host.screen(a);
        assertTrue(screen, screen.endsWith("footer: [info] [start] [configure]\n"));
        assertEquals(0, requests.size());
        assertFalse(((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    // ==== the queue ====

    /**
     * Per tag, "send later" queues each failed tag (two in the same moment too); failures stay
     * queued a minute later and go once the server answers.
     */
    @Test
    public void perTagFailuresQueuedEachAndRetriedUntilSent()
    {
        prefs().putBoolean("pref_send_data_by_http", true).putString("pref_http_url", base + "/tag/EPC").commit();
        status = 500;
        SendGrokActivity a = launch(null);
        footer(a, "start");
        scanAndStop(a);
        waitFor(null, "Sent 0 out of 2 tags.  Retry sending the failed tags?");
        Host.tapDialogButton("send later");
        // Each failed tag is queued on its own, giving 2 items.
        assertEquals("Send Grok: 2 queued", title(a));
        minute();
        // Two failed first sends plus the two retries of the minute.
        assertTrue(Host.idleUntil(() -> requests.size() == 4, 10));
        Host.idleUntil(() -> false, 1);
        assertEquals("Send Grok: 2 queued", title(a));
        status = 200;
        minute();
        assertTrue(Host.idleUntil(() -> title(a).equals("Send Grok by ExampleCo"), 10));
        // The third round's two requests, compared as a set because their order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("POST /tag/" + EPC1 + "\n", "POST /tag/" + EPC2 + "\n")), new HashSet<>(requests.subList(4, 6)));
    }

    /** A queued file that can't be read (empty or broken) is dropped; the app starts. */
    @Test
    public void unreadableQueuedFilesAreDropped() throws Exception
    {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "QueuedActions");
        dir.mkdirs();
        // An empty file and one of broken JSON; both must be deleted when the app starts.
        Files.write(new File(dir, "1").toPath(), new byte[0]);
        Files.write(new File(dir, "2").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        Host.launch(null);
        Host.idleUntil(() -> false, 1);
        assertEquals(0, dir.list().length);
    }

    // ==== helpers ====

    /** Starts the app and waits for the reader; with a URL, the link is then tapped. */
    private static SendGrokActivity launch(Uri uri)
    {
        SendGrokActivity a = Host.launch(null);
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().isConnected(), 20));
        // The link is launched only once the reader is connected, so its scan can start at once.
        return uri == null ? a : Host.launch(uri);
    }

    private static SharedPreferences.Editor prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static void restore(String key, String value)
    {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static int count(Activity a)
    {
        return Integer.parseInt(((TextView) a.findViewById(R.id.count_value)).getText().toString());
    }

    private static String title(Activity a)
    {
        return ((UgiTitleView) a.findViewById(R.id.title_view)).getTheTitle();
    }

    /** Taps a button of the footer by its label. */
    private static void footer(Activity a, String label)
    {
        for (int id : new int[] { com.nordalio.api.R.id.ugi_footer_left_button, com.nordalio.api.R.id.ugi_footer_center_button, com.nordalio.api.R.id.ugi_footer_right_button }) {
            Button b = a.findViewById(id);
            // Hidden buttons are skipped. The main looper is idled so the click's posted work runs
            // before returning.
            if (b.getVisibility() == View.VISIBLE && label.contentEquals(b.getText())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no footer button " + label + " in " + Host.screen(a));
    }

    /** Waits for the scan to list both tags, then taps stop. */
    private static void scanAndStop(SendGrokActivity a)
    {
        assertTrue(Host.screen(a), Host.idleUntil(() -> count(a) == 2, 20));
        footer(a, "stop");
    }

    /** Waits until the screen shows the text; returns the screen. */
    private static String waitFor(Activity a, String text)
    {
        // The wait's result is not checked here; the assert below fails with the screen shown.
        Host.idleUntil(() -> Host.screen(a).contains(text), 10);
        String screen = Host.screen(a);
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    /** A minute passes: the queue's retry is due. */
    private static void minute()
    {
        // idleFor moves the main looper's clock 61 s on and runs what falls due: one second past
        // the queue's one-minute retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    private static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on the row with this title, in a cell that showed another row before, as the list reuses its cells. */
    private static void touchRow(SendGrokActivity a, String rowTitle)
    {
        ListView list = a.findViewById(R.id.tag_list_view);
        ListAdapter rows = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(((UgiTagCell) rows.getView(i, null, list)).getTitle());
        }
        int row = titles.indexOf(rowTitle);
        assertTrue("no row " + rowTitle + " in " + titles, row >= 0);
        // Binds the row into the cell made for the next row, wrapping round. With 2 rows, row 0
        // gets row 1's cell and row 1 gets row 0's.
        View cell = rows.getView(row, rows.getView((row + 1) % rows.getCount(), null, list), list);
        ViewGroup screen = a.findViewById(android.R.id.content);
        // The cell is attached to the content view for the touch and taken off afterwards.
        screen.addView(cell);
        // Down at 0 ms and up at 50 ms at the same point make a tap, well short of a long press.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        screen.removeView(cell);
    }

    /** The last email in the mailbox to this address. */
    private static String mailFor(String address) throws Exception
    {
        String box = new String(Files.readAllBytes(Host.mailbox.toPath()), StandardCharsets.UTF_8);
        // The mailbox holds every mail. The last one to this address is taken, up to the end of
        // the file.
        int at = box.lastIndexOf("To: " + address + "\n");
        assertTrue(box, at >= 0);
        return box.substring(at);
    }
}
