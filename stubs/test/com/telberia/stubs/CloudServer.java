/*
 * Stand-in for the vendor's cloud web API, for running the app and its tests here: an HTTP server
 * on 127.0.0.1 that takes the app's event POSTs and sign-in calls, keeps every request it got in
 * memory, and can be told to fail the next requests with a given status.
 */
package com.telberia.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer implements AutoCloseable {
    /** A request as it arrived: the path as sent (doubled slashes kept), headers case-insensitive. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final Pattern EVENTS = Pattern.compile("/(devices|smartphones)/([^/]+)/(bulkevent|lifecycle|register)");
    private static final Pattern AUTHORIZATION = Pattern.compile("/device/([^/]+)/authorization");

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger failuresLeft = new AtomicInteger();
    private volatile int failureStatus;

    /** Binds 127.0.0.1 on the given port; 0 picks a free one. */
    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the base the app's URLs are built on. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The next count requests are answered with the given HTTP status (and still recorded). */
    public void failNext(int count, int status) {
        failureStatus = status;
        failuresLeft.set(count);
    }

    /** Every request received so far, oldest first. */
    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // as sent: getPath() would read the doubled slash of "//devices/..." as an authority
        String path = exchange.getRequestURI().toString().split("\\?", 2)[0];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(method, path, exchange.getRequestHeaders(), body));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        String route = path.replaceAll("/+", "/");
        Matcher events = EVENTS.matcher(route);
        Matcher authorization = AUTHORIZATION.matcher(route);
        JsonElement json = parse(body);
        JsonObject reply = new JsonObject();
        int status;
        if (failuresLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            status = failureStatus;
        } else if (events.matches() && method.equals("POST")) {
            // the app's events carry its API token; a body must be a non-empty JSON object
            boolean valid = json != null && json.isJsonObject() && json.getAsJsonObject().size() > 0;
            status = auth == null || !auth.startsWith("Bearer ") ? 401 : !valid ? 400 : events.group(3).equals("register") ? 201 : 200;
            if (status < 300) {
                reply.addProperty(events.group(1).equals("devices") ? "deviceId" : "smartphoneId", events.group(2));
                reply.addProperty("received", count(json.getAsJsonObject()));
            }
        } else if ((route.equals("/auth/signin") || route.equals("/user")) && method.equals("POST")) {
            status = json == null || !json.isJsonObject() ? 400 : route.equals("/user") ? 201 : 200;
            if (status < 300) { // signed up or in: a new session token
                String issued = UUID.randomUUID().toString();
                tokens.add(issued);
                reply.addProperty("token", issued);
            }
        } else if (route.equals("/auth/status") && method.equals("GET")) {
            status = 200;
            reply.addProperty("signedIn", token != null && tokens.contains(token));
        } else if (route.equals("/auth/signout") && method.equals("GET")) {
            status = token != null && tokens.remove(token) ? 200 : 401;
        } else if (authorization.matches() && method.equals("GET")) {
            status = token != null && tokens.contains(token) ? 200 : 401;
            reply.addProperty("deviceId", authorization.group(1));
            reply.addProperty("authorized", status == 200);
        } else {
            status = 404;
        }
        if (status >= 400) {
            reply.addProperty("error", status);
        }
        if (status == 401 && token != null && !events.matches()) { // a session that ended or never was
            reply.addProperty("type", "invalid_token");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonElement parse(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Events in a body: the size of its array member, as in {"deviceEvents": [...]}, else one. */
    private static int count(JsonObject json) {
        for (Map.Entry<String, JsonElement> member : json.entrySet()) {
            if (member.getValue().isJsonArray()) {
                return member.getValue().getAsJsonArray().size();
            }
        }
        return 1;
    }
}
