/*
 * Stands in for the app's backend: its API, web pages and images, plus the GalreVia push API,
 * Twitter's OAuth and status-update endpoints and Instagram's sign-in, all on
 * http://localhost:18080. State lives in
 * memory, seeded from seed.json beside this class; every reply is computed from that state and
 * the request.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server: start() once, reset() to go back to the seed.
 */
public class StubServer {

    public static final int PORT = 18080;
    public static final String BASE = "http://localhost:" + PORT;

    /** Every handler runs holding this lock, so state changes one request at a time. */
    static final Object LOCK = new Object();
    /** Everything the server knows, as one JSON tree (image bytes are kept by Images). */
    static JsonObject state;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Route> ROUTES = new ArrayList<Route>();
    private static HttpServer _server;

    public static void main(String[] args) {
        start();
        System.out.println("Stub server listening on " + BASE);
    }

    /**
     * Starts the server on localhost:18080 with the seed state; later calls do nothing.
     */
    public static synchronized void start() {
        if (_server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        reset();
        if (ROUTES.isEmpty()) {
            AppApi.register();
            Images.register();
            Services.register();
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            _server = server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Puts the state back to the seed: users, reports, tokens, uploads and tweets.
     */
    public static void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            JsonObject seed = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (LOCK) {
                state = seed;
                Images.seed();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * For tests: closes the port, so the app meets a server that can't be reached, until start().
     */
    public static synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    /**
     * For tests: replaces the app version the server announces (seed: "1", "2015-04-01").
     */
    public static void setAppVersion(String version, String date) {
        JsonObject android = new JsonObject();
        android.addProperty("version", version);
        android.addProperty("date", date);
        synchronized (LOCK) {
            state.getAsJsonObject("app_version").add("android", android);
        }
    }

    /**
     * A copy of the whole state, for tests to read.
     */
    public static JsonObject snapshot() {
        synchronized (LOCK) {
            return state.deepCopy();
        }
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        void handle(Call call, Matcher m) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    static void route(String method, String pathRegex, Handler handler) {
        ROUTES.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            for (Route route : ROUTES) {
                Matcher m = route.path.matcher(call.path);
                if (route.method.equals(call.method) && m.matches()) {
                    try {
                        synchronized (LOCK) {
                            route.handler.handle(call, m);
                        }
                    } catch (Failure f) {
                        call.send(f.status, f.contentType, f.body.getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
            }
            call.json(404, error("not_found", call.method + " " + call.path));
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] body = error("server_error", String.valueOf(e)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /**
     * Thrown by a handler to answer with an error reply instead.
     */
    static class Failure extends RuntimeException {
        final int status;
        final String contentType;
        final String body;

        Failure(int status, String contentType, String body) {
            super(status + " " + body);
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Failure(int status, JsonElement json) {
            this(status, "application/json; charset=utf-8", json.toString());
        }
    }

    static JsonObject error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    // ---------------------------------------------------------------- one request

    /**
     * One request and its reply.
     */
    static class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            this.body = out.toByteArray();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The Bearer token of the Authorization header, or null. */
        String bearer() {
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                return auth.substring(7).trim();
            }
            return null;
        }

        Map<String, String> form() {
            return decodeForm(new String(body, StandardCharsets.UTF_8));
        }

        /** The body as a JSON object; anything else is a 400. */
        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Failure(400, error("invalid_request", "body is not a JSON object"));
            }
        }

        /** A query parameter as a number of 1 or more, or 1. */
        int page() {
            try {
                return Math.max(1, Integer.parseInt(query.get("page")));
            } catch (RuntimeException e) {
                return 1;
            }
        }

        void send(int status, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                exchange.getResponseBody().write(data);
            }
        }

        void json(int status, JsonElement json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString()
                    .getBytes(StandardCharsets.UTF_8));
        }

        void text(int status, String contentType, String text) throws IOException {
            send(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(urlDecode(key), urlDecode(value));
        }
        return map;
    }

    static String urlDecode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A new random id of the given number of hex digits. */
    static String newId(int hexDigits) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexDigits) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    /** Now in Japan time, e.g. 2026-12-01T10:20:30+09:00. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(new Date());
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain HTML page with a title and the given body markup. */
    static String page(String title, String bodyHtml) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head>\n<body><h1>" + html(title) + "</h1>\n" + bodyHtml
                + "</body></html>\n";
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
