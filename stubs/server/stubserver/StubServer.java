/*
 * Stand-in for two outside servers the code talks to, which can't be reached here:
 *  - the SDK's web server (UgiServer, base URL from the system property ugi.server.url):
 *    GET  /firmware/devices?platform=android&model=...   device list entries for a model
 *    POST /firmware/deviceFirstConnection                 first-connection report (recorded)
 *    POST /firmware/deviceAutoConfig                      automatic-configuration report (recorded)
 *    GET  /firmware/regions                               region names
 *    GET  /firmware/updates?platform=android              firmware update list
 *    GET  /firmware/updateFile?name=...                   one firmware update file
 *  - the email relay (EmailDispatch, URL from the system property sendgrok.email.url):
 *    POST /connect/email2?address=...&grokkerId=...&timestamp=...&apiDeveloperId=...
 *         with a JSON array of tag lines as the body; each email is appended to a mailbox file.
 * The data is read from plain files in a data folder (default stubs/server/data): devices.json,
 * regions.json, updates.json and the update files under updates/.
 *
 * In a test:      StubServer server = StubServer.start(port, dataDir, mailbox); ... server.stop();
 * Command line:   java stubs/server/stubserver/StubServer.java <port> [dataDir] [mailbox]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that does the SDK web server's and the email relay's work on
 * the data files.
 *
 * <p>The mailbox is a text file in mbox form; each email is appended as
 * <pre>
 * From stubserver &lt;date&gt;
 * To: &lt;address&gt;
 * X-Grokker-Id: &lt;grokker id&gt;
 * X-Timestamp: &lt;timestamp&gt;
 *
 * &lt;tag line&gt;
 * &lt;tag line&gt;
 *
 * </pre>
 */
public class StubServer
{
    /** The path of the email relay's URL (EmailDispatch.PRODUCTION_EMAIL_URL). */
    public static final String EMAIL_PATH = "/connect/email2";

    private final HttpServer server;
    private final File dataDir;
    private final File mailbox;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private boolean logRequests;

    private StubServer(HttpServer server, File dataDir, File mailbox)
    {
        this.server = server;
        this.dataDir = dataDir;
        this.mailbox = mailbox;
    }

    /**
     * Starts a server on 127.0.0.1. Port 0 picks a free port (see {@link #getPort()}).
     *
     * @param dataDir folder with devices.json, regions.json, updates.json and updates/
     * @param mailbox file each email is appended to (created when the first email arrives)
     */
    public static StubServer start(int port, File dataDir, File mailbox) throws IOException
    {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final StubServer stub = new StubServer(httpServer, dataDir, mailbox);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        httpServer.start();
        return stub;
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * The base URL, e.g. "http://127.0.0.1:8089": the value for ugi.server.url; the value for
     * sendgrok.email.url is this plus {@link #EMAIL_PATH}.
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Each report posted so far, in arrival order, as "&lt;path&gt; &lt;JSON body&gt;", e.g.
     * "/firmware/deviceFirstConnection {\"model\":\"robolectric\",...}".
     */
    public List<String> getReports()
    {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    //
    //  REQUESTS
    //

    private void handle(HttpExchange exchange) throws IOException
    {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (logRequests) {
                System.out.println(method + " " + exchange.getRequestURI() + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            }

            if (method.equals("GET") && path.equals("/firmware/devices")) {
                devices(exchange, query);
            } else if (method.equals("POST") && (path.equals("/firmware/deviceFirstConnection") || path.equals("/firmware/deviceAutoConfig"))) {
                reports.add(path + " " + new String(body, StandardCharsets.UTF_8));
                // The caller deserializes the reply as a String.
                reply(exchange, 200, "\"OK\"");
            } else if (method.equals("GET") && path.equals("/firmware/regions")) {
                reply(exchange, 200, readData("regions.json"));
            } else if (method.equals("GET") && path.equals("/firmware/updates")) {
                reply(exchange, 200, readData("updates.json"));
            } else if (method.equals("GET") && path.equals("/firmware/updateFile")) {
                updateFile(exchange, query);
            } else if (method.equals("POST") && path.equals(EMAIL_PATH)) {
                email(exchange, query, body);
            } else {
                reply(exchange, 404, "Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers in the shape of the compiled-in device list: version, date and the entries with a
     * model string equal to, or a prefix of, the model asked for. An unknown model gets the
     * same reply with no entries, which the code takes as "asked, not found".
     */
    private void devices(HttpExchange exchange, Map<String, String> query) throws IOException
    {
        String model = query.get("model");
        if (model == null) {
            reply(exchange, 400, "model required");
            return;
        }
        Map<String, Object> all = asMap(Json.parse(readData("devices.json")));
        List<Object> found = new ArrayList<Object>();
        for (Object o : asList(all.get("devices"))) {
            for (Object m : asList(asMap(o).get("models"))) {
                if (model.startsWith((String) m)) {
                    found.add(o);
                    break;
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>(all);
        result.put("devices", found);
        reply(exchange, 200, Json.write(result));
    }

    /**
     * Only names in updates.json are served, from the updates/ folder.
     */
    private void updateFile(HttpExchange exchange, Map<String, String> query) throws IOException
    {
        String name = query.get("name");
        for (Object o : asList(Json.parse(readData("updates.json")))) {
            if (name != null && name.equals(asMap(o).get("name"))) {
                reply(exchange, 200, readData("updates/" + name));
                return;
            }
        }
        reply(exchange, 404, "No such update: " + name);
    }

    /**
     * Appends the email to the mailbox and answers 200. A request without an address, or whose
     * body is not a JSON array of strings, gets 400 with a short text, which the app shows.
     */
    private void email(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException
    {
        String address = query.get("address");
        if (address == null || address.isEmpty()) {
            reply(exchange, 400, "Missing email address");
            return;
        }
        List<Object> lines;
        try {
            lines = asList(Json.parse(new String(body, StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            reply(exchange, 400, "Body must be a JSON array of tag lines");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("From stubserver ").append(new Date()).append('\n');
        sb.append("To: ").append(address).append('\n');
        sb.append("X-Grokker-Id: ").append(nonNull(query.get("grokkerId"))).append('\n');
        sb.append("X-Timestamp: ").append(nonNull(query.get("timestamp"))).append('\n');
        sb.append('\n');
        for (Object line : lines) {
            sb.append(line).append('\n');
        }
        sb.append('\n');
        synchronized (this) {
            File parent = mailbox.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(mailbox, true), StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
        }
        reply(exchange, 200, "Emailed " + lines.size() + " tags to " + address);
    }

    //
    //  HELPERS
    //

    private String readData(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("[") || text.startsWith("{") || text.startsWith("\"")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String nonNull(String s)
    {
        return s == null ? "" : s;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o)
    {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o)
    {
        if (!(o instanceof List)) {
            throw new IllegalArgumentException("JSON array expected");
        }
        return (List<Object>) o;
    }

    /**
     * Just enough JSON for the data files and the email body: objects become LinkedHashMaps,
     * arrays Lists, numbers their text as a NumberText, plus Strings, Booleans and null.
     */
    static final class Json
    {
        /** A number kept as its JSON text, so it is written back unchanged. */
        static final class NumberText
        {
            final String text;

            NumberText(String text)
            {
                this.text = text;
            }
        }

        private final String s;
        private int i;

        private Json(String s)
        {
            this.s = s;
        }

        static Object parse(String text)
        {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != p.s.length()) {
                throw p.error("end of text");
            }
            return v;
        }

        private Object value()
        {
            space();
            if (i >= s.length()) {
                throw error("a value");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                i++;
                space();
                if (peek('}')) {
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                space();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            } else {
                int start = i;
                while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                    i++;
                }
                if (start == i) {
                    throw error("a value");
                }
                return new NumberText(s.substring(start, i));
            }
        }

        private String string()
        {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw error("'\"'");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                } else if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e); break;
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private void space()
        {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peek(char c)
        {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c)
        {
            if (!peek(c)) {
                throw error("'" + c + "'");
            }
        }

        private IllegalArgumentException error(String expected)
        {
            return new IllegalArgumentException("JSON: expected " + expected + " at offset " + i);
        }

        static String write(Object v)
        {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v)
        {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (v instanceof String) {
                String str = (String) v;
                sb.append('"');
                for (int k = 0; k < str.length(); k++) {
                    char c = str.charAt(k);
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else if (v instanceof NumberText) {
                sb.append(((NumberText) v).text);
            } else {
                sb.append(v);
            }
        }
    }

    //
    //  COMMAND LINE
    //

    /**
     * java stubs/server/stubserver/StubServer.java &lt;port&gt; [dataDir] [mailbox]
     * Defaults: dataDir stubs/server/data, mailbox stubserver-mailbox.txt in the temp folder.
     * Each request is printed; the server runs until the process is stopped.
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/stubserver/StubServer.java <port> [dataDir] [mailbox]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File mailbox = args.length > 2 ? new File(args[2]) : new File(System.getProperty("java.io.tmpdir"), "stubserver-mailbox.txt");
        StubServer stub = start(port, dataDir, mailbox);
        stub.logRequests = true;
        System.out.println("StubServer on " + stub.getUrl() + ", data " + dataDir.getAbsolutePath() + ", mailbox " + mailbox.getAbsolutePath());
        System.out.println("  -Dugi.server.url=" + stub.getUrl() + " -Dsendgrok.email.url=" + stub.getUrl() + EMAIL_PATH);
    }
}
