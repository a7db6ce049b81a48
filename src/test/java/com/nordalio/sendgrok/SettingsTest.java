/*
 * Robolectric tests of the settings screen: each test opens the main activity through Host, waits
 * for the reader to report connected, builds SettingsActivity on top and drives its preference
 * list by finding rows by key in the list adapter and clicking them. Results are checked both on
 * screen (row summaries, seekbar labels, dialog text) and in the default SharedPreferences that
 * prefs() returns. Dialogs are reached through ShadowDialog or Host's dialog helpers, and the main
 * looper is idled after taps so posted work and list rebuilds finish before the next assertion.
 */
package com.nordalio.sendgrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiTitleView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * The settings screen, behind the password prompt of the configure button; its rows, the
 * HTTP and email dialogs, the rows shown by their checkboxes, the reader buttons and the logo.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Kept from openSettings so the logo test can read the main screen's title view after the
     * setting changes.
     */
    private SendGrokActivity main;
    private SettingsActivity settings;
    /**
     * Holds the preference list; row(), rowView() and tap() all read its ListView.
     */
    private PreferenceFragment fragment;

    @BeforeClass
    public static void servers() throws Exception
    {
        // Runs once for the whole class, before any activity is launched.
        Host.startServer();
    }

    @Before
    public void noFirmwareOffer()
    {
        // Runs before each test so no firmware offer comes up over the dialogs the tests read.
        Ugi.getSingleton().getConfigurationDelegate().setDoAutomaticFirmwareUpdate(false);
    }

    private static SharedPreferences prefs()
    {
        // The default store, the one the preference rows read and write, so tests can seed values
        // before launch and check them after taps.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle()
    {
        // Runs the tasks queued on the main looper; without it posted clicks, dialog changes and
        // list rebuilds would not yet be visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen (reader connected), then the settings screen over it. */
    private void openSettings()
    {
        main = Host.launch(null);
        // Settings are opened only once the reader reports connected, polling with a limit of 20.
        assertTrue(Host.idleUntil(() -> Ugi.getSingleton().isConnected(), 20));
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists before it is looked up.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        // Lets the fragment fill its list before the first row lookup.
        idle();
    }

    /** The position of the row of key in the settings list, or -1 when it is not shown. */
    private int row(String key)
    {
        // Idles first so a list rebuilt after a checkbox tap is read in its new shape.
        idle();
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not Preference objects are skipped; the first item whose key matches
            // wins.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }

    private View rowView(String key)
    {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Builds a fresh view from the adapter rather than reading a visible child, so it reflects
        // the current preference values.
        return list.getAdapter().getView(row(key), null, list);
    }

    private void tap(String key)
    {
        int i = row(key);
        assertTrue(key + " not shown", i >= 0);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // performItemClick goes through the list's item click path, as a user tap does, so the
        // preference's own handling (toggling a checkbox, opening a dialog) runs.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    private static String summary(View row)
    {
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private static void ok(Dialog d)
    {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dialog's close handling and any preference writes finish before the caller
        // checks them.
        idle();
    }

    private static void enterText(String text)
    {
        ((EditText) Host.dialog().findViewById(com.nordalio.api.R.id.ugi_dialog_edit_text)).setText(text);
        // Types into the SDK dialog's edit field and confirms; used for the password prompt.
        Host.tapDialogButton("OK");
    }

    @Test
    public void passwordGuardsSettings()
    {
        // commit rather than apply, so the password is stored before the activity reads it.
        prefs().edit().putString("pref_password", "secret").commit();
        SendGrokActivity a = Host.launch(null);
        // With a password stored, the right footer button brings up a password prompt rather than
        // settings.
        a.findViewById(com.nordalio.api.R.id.ugi_footer_right_button).performClick();
        idle();
        assertEquals("Password", Host.dialogText(com.nordalio.api.R.id.ugi_dialog_title));
        enterText("guess");
        assertEquals("This password is incorrect", Host.dialogText(com.nordalio.api.R.id.ugi_dialog_message));
        // Nothing was started after the wrong password.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Reopens the prompt so the right password can be entered.
        Host.tapDialogButton("try again");
        enterText("secret");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rowsShowAndPersist()
    {
        openSettings();
        assertEquals("settings", ((UgiTitleView) settings.findViewById(R.id.title_view)).getTheTitle());
        for (String key : new String[] { "pref_volume", "pref_power", "pref_tid", "pref_epc_display", "pref_location",
                "pref_logo", "pref_password", "pref_send_data_by_http", "pref_http", "set_region_button" }) {
            // All of these rows are shown with default settings.
            assertTrue(key + " not shown", row(key) >= 0);
        }

        tap("pref_location");
        // pref_location is a checkbox, so a single tap stores true.
        assertTrue(prefs().getBoolean("pref_location", false));

        View power = rowView("pref_power");
        SeekBar bar = power.findViewById(R.id.seekbar);
        assertEquals(100, bar.getProgress());
        // Progress 2 ends up stored as 5 and labelled 5%, so the bar's progress is not the percent
        // itself; the value is only written when the drag ends.
        bar.setProgress(2);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("5%", ((TextView) power.findViewById(R.id.seekbar_value)).getText().toString());
        assertEquals(5, prefs().getInt("pref_power", 0));

        tap("pref_epc_display");
        // The fourth entry stores "Ascii" but its summary reads "ASCII", so stored values and
        // shown labels differ.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle();
        assertEquals("Ascii", prefs().getString("pref_epc_display", null));
        assertEquals("ASCII", summary(rowView("pref_epc_display")));
    }

    @Test
    public void httpAndEmailDialogsEditTheirValues()
    {
        openSettings();
        // Before any URL is set, the row shows the generic summary string.
        assertEquals(settings.getString(R.string.data_send_http_summary), summary(rowView("pref_http")));
        tap("pref_http");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.settings_http_dialog_url)).setText("http://h.example/tags");
        ((EditText) d.findViewById(R.id.settings_http_dialog_extra_parameter)).setText("Room|A|B");
        ((RadioGroup) d.findViewById(R.id.settings_http_dialog_batch_group)).check(R.id.http_dialog_per_item);
        // Checking the per-item button changes the dialog's explanation at once, before OK is
        // pressed.
        assertEquals(settings.getString(R.string.settings_http_dialog_url_per_item_explanation),
                ((TextView) d.findViewById(R.id.settings_http_dialog_explanation)).getText().toString());
        ok(d);
        assertEquals("http://h.example/tags", prefs().getString("pref_http_url", null));
        assertEquals("Room|A|B", prefs().getString("pref_http_extra_param", null));
        // Per-item sending is stored as pref_http_batch false.
        assertFalse(prefs().getBoolean("pref_http_batch", true));
        // Once set, the URL itself becomes the row's summary.
        assertEquals("http://h.example/tags", summary(rowView("pref_http")));

        // Email has to be turned on first; its address row is hidden until then.
        tap("pref_send_data_by_email");
        tap("pref_email");
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.settings_email_dialog_address)).setText("me@h.example");
        ok(d);
        assertEquals("me@h.example", prefs().getString("pref_email", null));
        assertEquals("me@h.example", summary(rowView("pref_email")));
    }

    @Test
    public void rowsShowAndHideWithTheirCheckboxes()
    {
        openSettings();
        // The TID value row appears only while pref_tid is checked.
        assertEquals(-1, row("pref_tid_value"));
        tap("pref_tid");
        assertTrue(row("pref_tid_value") >= 0);
        tap("pref_tid");
        assertEquals(-1, row("pref_tid_value"));

        assertEquals(-1, row("pref_email"));
        // The send options act as one choice: turning on email turns off HTTP and hides its row.
        tap("pref_send_data_by_email");
        assertTrue(row("pref_email") >= 0);
        assertEquals(-1, row("pref_http"));
        assertFalse(prefs().getBoolean("pref_send_data_by_http", true));
        // Choosing clipboard in turn turns off email and hides the address row.
        tap("pref_send_data_by_clipboard");
        assertEquals(-1, row("pref_email"));
        assertTrue(prefs().getBoolean("pref_send_data_by_clipboard", false));
        assertFalse(prefs().getBoolean("pref_send_data_by_email", true));
    }

    @Test
    public void readerButtonsRunTheirSdkFlows()
    {
        openSettings();
        tap("set_region_button");
        // The region flow may take a while to show its choices, so this polls up to 10; the audio
        // flow below is expected to show its choices right after the tap.
        assertTrue(Host.idleUntil(() -> Host.dialog() != null && Host.dialog().findViewById(com.nordalio.api.R.id.ugi_dialog_choices).isShown(), 10));
        Host.dialog().dismiss();
        tap("set_audio_button");
        assertTrue(Host.dialog() != null && Host.dialog().findViewById(com.nordalio.api.R.id.ugi_dialog_choices).isShown());
        Host.dialog().dismiss();
        tap("connection_troubleshooting_button");
        // Only checks that some dialog is open.
        assertTrue(Host.dialog() != null);
    }

    @Test
    public void newLogoLoadsIntoTheTitle() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 4 PNG, served from a local server on port 0 so the system picks a free port.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        try {
            openSettings();
            // Opens the text dialog of the logo row, whose edit field is set next.
            tap("pref_logo");
            ((EditTextPreference) fragment.findPreference("pref_logo")).getEditText()
                    .setText("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
            // The main activity, still alive beneath settings, should then load the image into its
            // title.
            ok(ShadowDialog.getLatestDialog());
            UgiTitleView title = main.findViewById(R.id.title_view);
            assertTrue(Host.idleUntil(title::doesTitleImageExist, 10));
            // Once the image is shown, the text title is empty.
            assertEquals("", title.getTheTitle());
        } finally {
            // Stops without waiting, in the finally block, so a failing assertion still frees the
            // port.
            server.stop(0);
        }
    }
}
