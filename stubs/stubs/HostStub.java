/*
 * Stand-in for the host server, which is outside code: a small working HTTP server on this
 * machine for runs and tests. It keeps the /v1/ingest batches it receives, serves the /v1/inbox
 * items and capability calls queued for a device, takes /v1/messages (receipts and capability
 * results, which confirm location watches), and serves .ics files from stubs/ics under /ics/.
 * The /admin/ endpoints queue inbox items and calls, make the next answers fail with a given
 * status, and show what was received. Every /v1 request needs "Authorization: Bearer <token>".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HostStub {
    private final String token;
    private final Path icsDir;
    /** batch_id -> body of every accepted /v1/ingest batch. */
    private final Map<String, JSONObject> batches = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    /** device -> inbox items and pending capability calls. */
    private final Map<String, List<JSONObject>> items = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> calls = new LinkedHashMap<>();
    /** device -> subscription id -> {revision, state}. */
    private final Map<String, JSONObject> watches = new LinkedHashMap<>();
    private int failStatus;
    private int failCount;

    private HostStub(String token, Path icsDir) {
        this.token = token;
        this.icsDir = icsDir.toAbsolutePath().normalize();
    }

    public static HttpServer start(int port, String token, Path icsDir) throws IOException {
        HostStub stub = new HostStub(token, icsDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (JSONException | IllegalArgumentException e) {
                send(exchange, 400, "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String token = args.length > 1 ? args[1] : "dev-token";
        start(port, token, Paths.get("stubs", "ics"));
        System.out.println("HostStub on http://127.0.0.1:" + port + " token " + token);
    }

    private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/ics/")) {
            Path file = icsDir.resolve(path.substring(5)).normalize();
            if (!file.startsWith(icsDir) || !Files.isRegularFile(file)) {
                send(ex, 404, "");
            } else {
                send(ex, 200, Files.readString(file));
            }
            return;
        }
        if (path.startsWith("/admin/")) {
            admin(ex, path.substring(7), body);
            return;
        }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, new JSONObject().put("ok", false).put("error", "unauthorized").toString());
            return;
        }
        if (failCount > 0) {
            failCount--;
            send(ex, failStatus, new JSONObject().put("ok", false).toString());
            return;
        }
        switch (path) {
            case "/v1/ingest": send(ex, 200, ingest(new JSONObject(body)).toString()); break;
            case "/v1/inbox": send(ex, 200, inbox(query(ex, "device_id")).toString()); break;
            case "/v1/messages": send(ex, 200, message(new JSONObject(body)).toString()); break;
            default: send(ex, 404, new JSONObject().put("ok", false).toString());
        }
    }

    private JSONObject ingest(JSONObject batch) throws JSONException {
        String id = batch.getString("batch_id");
        if (batch.optString("device_id").isEmpty()) throw new IllegalArgumentException("device_id missing");
        JSONArray events = batch.optJSONArray("events");
        JSONArray samples = batch.optJSONArray("samples");
        boolean duplicate = batches.containsKey(id);
        if (!duplicate) batches.put(id, batch);
        return new JSONObject().put("ok", true).put("batch_id", id).put("duplicate", duplicate)
            .put("accepted", duplicate ? 0 : (events == null ? 0 : events.length()) + (samples == null ? 0 : samples.length()));
    }

    private JSONObject inbox(String device) throws JSONException {
        if (device == null || device.isEmpty()) throw new IllegalArgumentException("device_id missing");
        return new JSONObject()
            .put("items", new JSONArray(items.getOrDefault(device, List.of())))
            .put("capability_calls", new JSONArray(calls.getOrDefault(device, List.of())))
            .put("location_watches", watches.getOrDefault(device, new JSONObject()));
    }

    /** A receipt removes its inbox item; a capability result settles its call. */
    private JSONObject message(JSONObject msg) throws JSONException {
        String device = msg.getString("device_id");
        JSONObject payload = msg.getJSONObject("payload");
        messages.add(msg);
        switch (msg.getString("type")) {
            case "receipt": {
                String id = payload.getString("delivery_id");
                boolean found = items.getOrDefault(device, new ArrayList<>())
                    .removeIf(item -> id.equals(item.optString("delivery_id")));
                return response(found, found ? "succeeded" : "unknown_delivery");
            }
            case "capability_result": {
                String id = payload.getString("invocation_id");
                JSONObject call = null;
                for (JSONObject c : calls.getOrDefault(device, List.of())) {
                    if (id.equals(c.optString("invocation_id"))) call = c;
                }
                if (call == null) return response(false, "unknown_invocation");
                calls.get(device).remove(call);
                boolean ok = !"error".equals(payload.getJSONObject("result").optString("kind"));
                if (ok && "subscribe".equals(call.optString("operation"))) {
                    watches.computeIfAbsent(device, d -> new JSONObject()).put(call.getString("subscription_id"),
                        new JSONObject().put("revision", call.getJSONObject("params").getInt("revision"))
                            .put("state", "succeeded"));
                }
                return response(true, ok ? "succeeded" : "failed");
            }
            default:
                return response(false, "unknown_type");
        }
    }

    private static JSONObject response(boolean ok, String state) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("ok", ok).put("state", state));
    }

    /** /admin/inbox?device=D and /admin/call?device=D take a JSON item; /admin/fail?status=S&count=N. */
    private void admin(HttpExchange ex, String what, String body) throws IOException, JSONException {
        String device = query(ex, "device");
        switch (what) {
            case "inbox":
                items.computeIfAbsent(device, d -> new ArrayList<>()).add(new JSONObject(body));
                break;
            case "call":
                calls.computeIfAbsent(device, d -> new ArrayList<>()).add(new JSONObject(body));
                break;
            case "fail":
                failStatus = Integer.parseInt(query(ex, "status"));
                failCount = Integer.parseInt(query(ex, "count"));
                break;
            case "state":
                break;
            default:
                send(ex, 404, "");
                return;
        }
        send(ex, 200, new JSONObject().put("batches", new JSONArray(batches.values()))
            .put("messages", new JSONArray(messages)).toString());
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/calendar; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
