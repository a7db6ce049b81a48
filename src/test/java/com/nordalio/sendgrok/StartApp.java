package com.nordalio.sendgrok;

import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric as the Android host creates SendGrokApplication from the manifest and
 * starts SendGrokActivity as the launcher does, or with -Dsendgrok.url=sendgrok://action/... as
 * a tapped link does. The reader stand-in is plugged in and the server stand-in runs; after
 * -Dsendgrok.seconds of running, what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @BeforeClass
    public static void servers() throws Exception
    {
        Host.startServer();
    }

    @Test
    public void start()
    {
        // An empty sendgrok.url launches as from the launcher, with no data URI.
        String url = System.getProperty("sendgrok.url", "");
        SendGrokActivity activity = Host.launch(url.isEmpty() ? null : Uri.parse(url));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("sendgrok.seconds", 5);
        // The condition ends the wait after sendgrok.seconds; 3600 only caps it.
        Host.idleUntil(() -> System.currentTimeMillis() > end, 3600);
        System.out.println("\n=== Send Grok ===\n" + Host.screen(activity) + "=================");
    }
}
