/*
 * Static helpers used across the package: hex conversion of byte arrays, running work on a new
 * thread or on the main thread, blocking and asynchronous HTTP requests, and small stream and file
 * routines. init must run before runOnMainThread or runOnMainThreadDelayed, because both post to
 * the Handler it creates. loadUrlAsync ties these together: it runs the blocking loadUrl on a new
 * thread and passes the body and status back through runOnMainThread. Each thread wrapper catches
 * any Throwable from its Runnable and logs it through Ugi.log, so the exception goes no further.
 */
package com.nordalio.api;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class Util {

    public static byte[] copyByteArray(byte[] source) {
        // Returns a new array with the same bytes; null passes through as null.
        return (source != null ? source.clone() : null);
    }

    public static String byteArrayToString(byte[] ba) {
        String s;
        if (ba == null)
            s = null;
        else {
            // Each byte yields two uppercase hex digits, high nibble first, so the builder is
            // sized to twice the length; e.g. byte 0x3F (63) gives 63 >> 4 = 3, which is '3', and
            // 63 & 15 = 15, which is 'F'.
            final StringBuilder sb = new StringBuilder(ba.length * 2);
            for (byte b : ba) {
                // The mask is needed because bytes are signed: for 0xA5 (-91), b >> 4 is -6, and
                // -6 & 0x0f is 10, which becomes 'A'.
                sb.append(NibbleToChar((b >> 4) & 0x0f));
                sb.append(NibbleToChar(b & 0x0f));
            }
            s = sb.toString();
        }

        return s;
    }

    private static char NibbleToChar(int nibble) {
        // Values 0 to 9 are offset from '0' and 10 to 15 from 'A' - 10; e.g. 12 becomes 'A' - 10 +
        // 12 = 'C'.
        return (char) ((nibble < 10 ? '0' : 'A' - 10) + nibble);
    }

    public static byte[] stringToByteArray(String s) {
        // The length is halved with truncation, so an odd-length string ignores its last
        // character; an empty string gives an empty array and a null string throws
        // NullPointerException.
        byte[] ba = new byte[s.length() / 2];

        for (int i = 0; i < ba.length; i++) {
            int nibble1 = CharToNibble(s.charAt(i * 2));
            // Any non-hex character makes the whole result null rather than a partial array.
            if (nibble1 == -1) {
                ba = null;
                break;
            }
            int nibble0 = CharToNibble(s.charAt(i * 2 + 1));
            if (nibble0 == -1) {
                ba = null;
                break;
            }

            // Example: "a5" gives nibble1 10 and nibble0 5, so (10 << 4) | 5 = 165, stored as byte
            // -91.
            ba[i] = (byte) ((nibble1 << 4) | nibble0);
        }

        return ba;
    }

    private static int CharToNibble(char c) {
        // Accepts digits and both letter cases; any other char gives -1, which stringToByteArray
        // treats as invalid.
        return (c >= '0' && c <= '9' ? (c - '0') :
                c >= 'a' && c <= 'f' ? ((c - 'a') + 10) :
                        c >= 'A' && c <= 'F' ? ((c - 'A') + 10) :
                                -1);
    }

    public static void runInBackground(final Runnable runnable) {
        // Each call starts its own new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runInBackground", t);
                }
            }
        }).start();
    }

    private static Handler mainThreadHandler;

    static void init() {
        // new Handler() binds to the Looper of the calling thread, so init has to be called on the
        // main thread for the main-thread helpers to post there.
        mainThreadHandler = new Handler();
    }

    public static void runOnMainThread(final Runnable runnable) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runOnMainThread", t);
                }
            }
        });
    }

    /**
     * The Runnable runs on the Handler's thread after the given delay in milliseconds.
     */
    public static void runOnMainThreadDelayed(long milliseconds, final Runnable runnable) {
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runOnMainThread", t);
                }
            }
        }, milliseconds);
    }

    public interface LoadUrlCompletion {
        void exec(byte[] data, int responseCode, String responseMessage);
    }

    public static void loadUrlAsync(final String urlString, final String method, final byte[] requestData,
                                    final String contentType, final boolean verboseDebug,
                                    final LoadUrlCompletion callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // One-element arrays act as out-parameters, so loadUrl can report the status along
                // with the body, and the final references can be read inside the inner Runnable.
                final int[] responseCode = new int[1];
                final String[] responseMessage = new String[1];
                final byte[] data = loadUrl(urlString, method, requestData, contentType, verboseDebug,
                        responseCode, responseMessage);
                // If loadUrl catches an IOException, the callback still runs here with null data,
                // and the status fields may be left at 0 and null.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.exec(data, responseCode[0], responseMessage[0]);
                    }
                });
            }
        });
    }


    /** Loads data from the specified URL string as a byte array.
     *
     * @param urlString The URL to load.
     * @return The body of the response from the URL as a byte array.
     */
    public static byte[] loadUrl(String urlString, String method, byte[] requestData, String contentType,
                                 boolean verboseDebug, int[] responseCode, String[] responseMessage) {
        // Stays null unless a response body is read, so callers see null after any IOException.
        byte[] response = null;
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
            if (requestData != null) {
                // Request properties must be set before the output stream is opened, so
                // Content-Type is set first.
                if (contentType != null) {
                    urlConnection.setRequestProperty("Content-Type", contentType);
                }
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(requestData);
            }

            if (verboseDebug) {
                Ugi.log("REQUEST: " + method + ": " + urlString +
                        (requestData == null ? "" : ", " + requestData.length + " bytes"));
                if (urlConnection.getHeaderFields() == null)
                    Ugi.log("   (No header fields)");
                else {
                    for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                        Ugi.log("   HEADER: " + entry.getKey() + " = " + entry.getValue());
                    }
                }
            }

            // connect has no effect if an earlier call already opened the connection.
            urlConnection.connect();
            responseCode[0] = urlConnection.getResponseCode();
            responseMessage[0] = urlConnection.getResponseMessage();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Error bodies (400 and up) come from the error stream so the server's error text is
            // still returned; any other status has its body in the input stream.
            final InputStream inputStream = (responseCode[0] < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() :
                    urlConnection.getErrorStream());
            if (inputStream != null) {    // no error stream when an error reply has no body
                copyStreamToStream(inputStream, out);
            }
            // An error reply without a body gives an empty array, not null.
            response = out.toByteArray();

            if (verboseDebug) {
                Ugi.log("RESPONSE CODE: " + responseCode[0] + ", data: " + response.length + " bytes");
                for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                    Ugi.log("   HEADER: " + entry.getKey() + " = " + entry.getValue());
                }
            }
        } catch (IOException ex) {
            Ugi.log("Can't load URL: " + urlString + ": " + ex.getMessage());
        } finally {
            if (urlConnection != null) {
                // Runs on both the success path and the IOException path.
                urlConnection.disconnect();
            }
        }
        return response;
    }

    public static byte[] loadUrl(String urlString, boolean verboseDebug) {
        final int[] responseCode = new int[1];
        final String[] responseMessage = new String[1];
        // The status and message are discarded; only the body is returned.
        return loadUrl(urlString, "GET", null, null, verboseDebug, responseCode, responseMessage);
    }

    public static String loadStringFromUrl(String urlString, boolean verboseDebug) {
        byte[] data = loadUrl(urlString, verboseDebug);
        // Bytes are decoded with the platform default charset.
        return (data == null ? null : new String(data));
    }

    public static void byteArrayToFile(File file, byte[] data) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // FileOutputStream truncates an existing file, so its old contents are replaced.
            out.write(data);
        } finally {
            if (out != null)
                out.close();
        }
    }

    public static int copyStreamToStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4 * 1024];
        int total = 0;
        int len;
        // Copies until read returns -1 at end of stream and returns the byte count; e.g. a
        // 10,000-byte stream read in chunks of up to 4096 bytes returns 10000.
        while ((len = in.read(buf)) > 0) {
            total += len;
            out.write(buf, 0, len);
        }
        return total;
    }

    /**
     * Reads one byte at a time and casts each to char, so bytes are treated as single-byte
     * characters. The newline is consumed but not returned, a preceding carriage return stays in
     * the result, and at end of stream it returns what was collected, or an empty string if
     * nothing was.
     */
    public static String readLine(InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (; ; ) {
            final int i = in.read();
            if (i == -1) {
                break;
            }

            final char ch = (char) i;
            if (i == '\n')
                break;
            else
                sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Only IOException is caught, so a null stream throws NullPointerException; the OutputStream,
     * Reader and Writer overloads behave the same way.
     */
    public static void silentClose(InputStream in) {
        try {
            in.close();
        } catch (IOException ex) {
            Ugi.log("silentClose", ex);
            // We choose to ignore it
        }
    }

    public static void silentClose(OutputStream out) {
        try {
            out.close();
        } catch (IOException ex) {
            Ugi.log("silentClose", ex);
            // We choose to ignore it
        }
    }

    public static void silentClose(Reader r) {
        try {
            r.close();
        } catch (IOException ex) {
            Ugi.log("silentClose", ex);
            // We choose to ignore it
        }
    }

    public static void silentClose(Writer w) {
        try {
            w.close();
        } catch (IOException ex) {
            Ugi.log("silentClose", ex);
            // We choose to ignore it
        }
    }

}
