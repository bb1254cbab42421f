// Stand-in for the LeanCloud server and the timestamp API, neither of which can be reached here. A small
// local REST server for the tests and the start example: it keeps LeanCloud objects in memory, starting
// empty (create, query by equal fields, read, update, delete under /1.1/classes/), and answers the
// timestamp API's path, reached through the JVM's http.proxyHost/http.proxyPort, with the current time.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class StandInServer {
    private final HttpServer server;
    private final Map<String, Map<String, JsonObject>> classes = new LinkedHashMap<>();

    /** Listens on 127.0.0.1 at the port of the given URL, e.g. the app's leancloud_server setting. */
    public StandInServer(String url) throws IOException {
        int port = java.net.URI.create(url).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/1.1/classes/", this::objects);
        server.createContext("/rest/api3.do", exchange -> {
            JsonObject data = new JsonObject();
            data.addProperty("t", String.valueOf(System.currentTimeMillis()));
            JsonObject answer = new JsonObject();
            answer.addProperty("api", "mtop.common.getTimestamp");
            answer.addProperty("v", "*");
            answer.add("ret", new JsonParser().parse("[\"SUCCESS::接口调用成功\"]"));
            answer.add("data", data);
            send(exchange, 200, answer);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void objects(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/1.1/classes/".length()).split("/");
        Map<String, JsonObject> objects = classes.computeIfAbsent(path[0], name -> new LinkedHashMap<>());
        JsonObject stored = path.length > 1 ? objects.get(path[1]) : null;
        String method = exchange.getRequestMethod();
        if (path.length > 1 && stored == null) {
            send(exchange, 404, error(101, "Object not found."));
        } else if (method.equals("POST") && path.length == 1) {
            JsonObject object = body(exchange);
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            String now = now();
            object.addProperty("objectId", id);
            object.addProperty("createdAt", now);
            object.addProperty("updatedAt", now);
            objects.put(id, object);
            JsonObject answer = new JsonObject();
            answer.addProperty("objectId", id);
            answer.addProperty("createdAt", now);
            send(exchange, 201, answer);
        } else if (method.equals("GET") && path.length == 1) {
            // Each where field is matched by exact JSON equality, so an operator value such as
            // {"$gt": 1} matches nothing, unlike LeanCloud; limit, skip and order are not read
            // either, so every equal object comes back in insertion order.
            JsonObject where = new JsonParser().parse(query(exchange, "where", "{}")).getAsJsonObject();
            com.google.gson.JsonArray results = new com.google.gson.JsonArray();
            for (JsonObject object : objects.values()) {
                boolean match = true;
                for (Map.Entry<String, JsonElement> field : where.entrySet()) {
                    match &= field.getValue().equals(object.get(field.getKey()));
                }
                if (match) {
                    results.add(object);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("results", results);
            send(exchange, 200, answer);
        } else if (method.equals("GET")) {
            send(exchange, 200, stored);
        } else if (method.equals("PUT")) {
            // Each field replaces the stored one as sent, so a LeanCloud __op body such as
            // Increment is stored as that object rather than applied.
            for (Map.Entry<String, JsonElement> field : body(exchange).entrySet()) {
                stored.add(field.getKey(), field.getValue());
            }
            stored.addProperty("updatedAt", now());
            JsonObject answer = new JsonObject();
            answer.addProperty("objectId", path[1]);
            answer.add("updatedAt", stored.get("updatedAt"));
            send(exchange, 200, answer);
        } else if (method.equals("DELETE")) {
            objects.remove(path[1]);
            send(exchange, 200, new JsonObject());
        } else {
            send(exchange, 405, error(107, "Unsupported: " + method));
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    private static String query(HttpExchange exchange, String name, String fallback) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return fallback;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error", message);
        return error;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
