package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The replacement of the app's backend: a small HTTP server on 127.0.0.1 that answers the pages
 * the app requests (mobile_json_*.aspx and the others named in AppConfig and
 * MyApplicationVariables). It checks the key and the Team-Selector header that the app sends,
 * keeps its state in memory, seeded from seed.json beside it, and computes each answer from that
 * state. Pages on the fixed hosts that the code names reach it through the JVM's proxy setting.
 */
public class StubServer {

    public static final int PORT = Integer.getInteger("stub.port", 18765);
    public static final String KEY = System.getProperty("stub.key", "localkey");
    public static final String TEAM = System.getProperty("stub.team", "ufo");

    /** One request: its page name, parameters (query and form), headers and uploaded files. */
    public static class Request {
        public String method, page, host, body = "";
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public interface Page {
        String answer(Request request) throws Exception;
    }

    /** A page that answers bytes as they are, such as a photo; null answers 404. */
    public interface BytesPage extends Page {
        byte[] bytes(Request request) throws Exception;

        default String answer(Request request) {
            return "";
        }
    }

    private static StubServer instance;

    private final HttpServer server;
    private final Map<String, Page> pages = new HashMap<>();
    /** Every request the server has answered, newest last. */
    public final List<Request> log = new CopyOnWriteArrayList<>();
    /** The server's state, reloaded from seed.json by reset(). */
    public JSONObject data;

    /** Starts the server once per class loader, or resets the running one to its seed state. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            instance = new StubServer();
        }
        instance.reset();
        return instance;
    }

    private StubServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        // Each area's pages.
        PushPages.register(this);
        LinksPages.register(this);
        GamesPages.register(this);
        StatsPages.register(this);
        InfoTagsPages.register(this);
        CalendarPages.register(this);
        SettingsPages.register(this);
        LineupPages.register(this);
        PollsPages.register(this);
        WallPages.register(this);
        AccountPages.register(this);
        PostingPages.register(this);
        server.start();
    }

    public synchronized void reset() throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        log.clear();
    }

    /** The picture of that name under images/ (as /images/ and /logos/ serve it), or null. */
    static byte[] image(String name) throws Exception {
        try (InputStream in = name.isEmpty() ? null : StubServer.class.getResourceAsStream("/images/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    public void page(String name, Page page) {
        pages.put(name, page);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String answer;
        byte[] bytes = null;
        try {
            Request request = read(exchange);
            Page page = pages.get(request.page);
            if (!request.params.getOrDefault("key", KEY).equals(KEY)
                    || !request.headers.getOrDefault("team-selector", TEAM).equals(TEAM)) {
                status = 403;
                answer = "bad key";
            } else if (page == null) {
                bytes = image(request.page);
                status = bytes == null ? 404 : 200;
                answer = "no page " + request.page;
            } else {
                synchronized (this) {
                    answer = page.answer(request);
                    if (page instanceof BytesPage && (bytes = ((BytesPage) page).bytes(request)) == null) status = 404;
                }
                log.add(request);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        try {
            if (bytes == null) {
                bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        request.page = path.substring(path.lastIndexOf('/') + 1);
        request.host = exchange.getRequestHeaders().getFirst("Host");
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        parse(exchange.getRequestURI().getRawQuery(), request.params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String type = request.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body.toByteArray(), type, request);
        } else {
            request.body = body.toString(StandardCharsets.UTF_8);
            parse(request.body, request.params);
        }
        return request;
    }

    static void parse(String query, Map<String, String> into) throws Exception {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
