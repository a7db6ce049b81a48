package com.nordalio.sendgrok;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.UgiMarshmallowPermissionActivity;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiTitleView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part for the tests and the start: the server stand-in on this machine, the launch of
 * the app as Android does it (with the user granting the record-audio permission when asked),
 * running the main looper, and what the screen shows, as text.
 */
public final class Host
{
    /**
     * Set once for the JVM and shared by all tests.
     */
    public static StubServer server;
    public static File mailbox;

    /** Starts the server stand-in once for the JVM and points the app's URLs at it. */
    public static StubServer startServer() throws IOException
    {
        // Only the first call starts a server; later calls reuse it.
        if (server == null) {
            mailbox = File.createTempFile("mailbox", ".txt");
            // The port comes from the sendgrok.port property, 0 meaning any free port; the data
            // path is relative to the working directory.
            server = StubServer.start(Integer.getInteger("sendgrok.port", 0), new File("stubs/server/data"), mailbox);
            System.setProperty("ugi.server.url", server.getUrl());
            System.setProperty("sendgrok.email.url", server.getUrl() + StubServer.EMAIL_PATH);
        }
        // Always reset, which undoes any URL base a test has changed.
        UgiServer.getSingleton().setServerUrlBase(server.getUrl());
        return server;
    }

    /** Runs the main looper, letting real time pass for background threads, until done holds. */
    public static boolean idleUntil(BooleanSupplier done, int seconds)
    {
        // A real-time deadline; 1000L keeps the multiplication in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Advances the looper clock 50 ms, running due tasks; the sleep gives background
            // threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Starts SendGrokActivity as the launcher does, or as a tapped link does when uri is not null. */
    public static SendGrokActivity launch(Uri uri)
    {
        // ACTION_MAIN with null data for a launcher start, ACTION_VIEW with the URI for a link.
        Intent intent = new Intent(uri == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, uri);
        SendGrokActivity activity = Robolectric.buildActivity(SendGrokActivity.class, intent).setup().get();
        grantPermissionIfAsked(activity);
        return activity;
    }

    /** When the app has started the permission activity, the user grants the permission there. */
    public static void grantPermissionIfAsked(Activity from)
    {
        // Idling first makes sure a start posted during setup has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).peekNextStartedActivity();
        // An implicit intent has no component, hence the null check.
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(UgiMarshmallowPermissionActivity.class.getName())) {
            // Taken off the queue, so a later peek does not grant it again.
            shadowOf(from).getNextStartedActivity();
            // Granted before the permission activity runs, so it finds the permission already
            // given.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Robolectric.buildActivity(UgiMarshmallowPermissionActivity.class, next).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The dialog that is up, or null. */
    public static Dialog dialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; that counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    /** The text of a view of the dialog that is up, or null. */
    public static String dialogText(int id)
    {
        Dialog d = dialog();
        View v = d == null ? null : d.findViewById(id);
        // Hidden views count as absent, so a hidden button never matches a label.
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    /** Taps a button of the dialog that is up, by its label. */
    public static void tapDialogButton(String label)
    {
        for (int id : new int[] { com.nordalio.api.R.id.ugi_dialog_left_button, com.nordalio.api.R.id.ugi_dialog_center_button, com.nordalio.api.R.id.ugi_dialog_right_button }) {
            if (label.equals(dialogText(id))) {
                dialog().findViewById(id).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message carries the screen text to show which buttons were up.
        throw new AssertionError("no button " + label + " in " + screen(null));
    }

    /** What the screen shows: title, count, time, the tag rows, the footer, and any dialog. */
    public static String screen(Activity a)
    {
        StringBuilder sb = new StringBuilder();
        // With a null activity, only the dialog is described.
        if (a != null) {
            UgiTitleView title = a.findViewById(R.id.title_view);
            sb.append("title: ").append(title.getTheTitle()).append('\n');
            if (a instanceof SendGrokActivity) {
                sb.append("count: ").append(((TextView) a.findViewById(R.id.count_value)).getText()).append('\n');
                sb.append("time: ").append(((TextView) a.findViewById(R.id.time_value)).getText()).append('\n');
                ListView list = a.findViewById(R.id.tag_list_view);
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    UgiTagCell cell = (UgiTagCell) adapter.getView(i, null, list);
                    sb.append("row: ").append(cell.getTitle());
                    sb.append(cell.getDetail() != null && !cell.getDetail().isEmpty() ? " | " + cell.getDetail() : "").append('\n');
                }
                sb.append("footer:");
                for (int id : new int[] { com.nordalio.api.R.id.ugi_footer_left_button, com.nordalio.api.R.id.ugi_footer_center_button, com.nordalio.api.R.id.ugi_footer_right_button }) {
                    Button b = a.findViewById(id);
                    if (b.getVisibility() == View.VISIBLE) {
                        sb.append(" [").append(b.getText()).append(']');
                    }
                }
                sb.append('\n');
            }
        }
        if (dialog() != null) {
            sb.append("dialog: ").append(dialogText(com.nordalio.api.R.id.ugi_dialog_title)).append('\n');
            String message = dialogText(com.nordalio.api.R.id.ugi_dialog_message);
            if (message != null) {
                // Continuation lines are indented to stay under the dialog heading.
                sb.append("  ").append(message.replace("\n", "\n  ")).append('\n');
            }
            sb.append(" ");
            for (int id : new int[] { com.nordalio.api.R.id.ugi_dialog_left_button, com.nordalio.api.R.id.ugi_dialog_center_button, com.nordalio.api.R.id.ugi_dialog_right_button }) {
                String label = dialogText(id);
                if (label != null) {
                    sb.append(" [").append(label).append(']');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
