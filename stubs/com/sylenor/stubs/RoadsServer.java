// Stand-in for the road server the app posts to: telemetry batches, install registration, data
// deletion and contribution figures, on the JDK's HttpServer, kept in memory.
// It has no road map, so it counts roads by place: "named roads helped" is the number of distinct
// grid cells of 0.01 degree (about 1 km) that hold an accepted road sample, and "possible rough
// spots" the number of distinct 0.001 degree cells (about 100 m) that hold an accepted impact.
package com.sylenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoadsServer {
    private static final List<String> TYPES =
            Arrays.asList("road_sample", "impact", "impact_diagnostics");
    /** Consecutive road samples further apart than this belong to separate stretches. */
    private static final long STRETCH_GAP_MS = 30_000L;
    private static final double METERS_PER_MILE = 1609.344;

    /** Fleet name that registration answers with; null answers fleet_collector false. */
    public volatile String fleetName = System.getProperty("roads.fleet");
    private final HttpServer http;
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> batches = new HashSet<>();

    private static final class Device {
        String token;
        boolean registered;
        final List<JSONObject> accepted = new ArrayList<>();
    }

    private RoadsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/api/v1/telemetry.php", this::telemetry);
        route("/api/v1/register-install.php", this::register);
        route("/api/v1/delete-device-data.php", this::delete);
        route("/api/v1/contribution.php", this::contribution);
        http.start();
    }

    /** Starts on the given port, or on a free one for 0. */
    public static RoadsServer start(int port) throws IOException {
        return new RoadsServer(port);
    }

    public static void main(String[] args) throws IOException {
        RoadsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("RoadsServer on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The events accepted from a device, oldest first. */
    public synchronized List<JSONObject> accepted(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? new ArrayList<>() : new ArrayList<>(device.accepted);
    }

    public synchronized boolean registered(String deviceId) {
        Device device = devices.get(deviceId);
        return device != null && device.registered;
    }

    /** An answer: HTTP status and JSON body. */
    private static final class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private void route(String path, Function<JSONObject, Answer> handler) {
        http.createContext(path, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Answer answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = error(405, "POST only");
            } else {
                JSONObject request = null;
                try {
                    request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    request.put("_wire_bytes", wireBytes(exchange, body.length));
                } catch (JSONException bad) {
                    // Not a JSON object.
                }
                synchronized (this) {
                    answer = request == null ? error(400, "bad json") : handler.apply(request);
                }
            }
            byte[] out = answer.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer.status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
    }

    private static int wireBytes(HttpExchange exchange, int bodyBytes) {
        int bytes = exchange.getRequestMethod().length() + exchange.getRequestURI().toString()
                .length() + 12 + bodyBytes;
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) bytes += header.getKey().length() + value
                    .length() + 4;
        }
        return bytes;
    }

    private Device device(String id) {
        return devices.computeIfAbsent(id, key -> new Device());
    }

    private Answer telemetry(JSONObject envelope) {
        String batch = envelope.optString("batch_uuid");
        String deviceId = envelope.optString("device_id");
        JSONArray events = envelope.optJSONArray("events");
        if (batch.isEmpty() || deviceId.isEmpty() || events == null) {
            return error(400, "batch_uuid, device_id and events are required");
        }
        JSONObject receipt = ok();
        int accepted = 0;
        int rejected = 0;
        Map<String, Integer> reasons = new TreeMap<>();
        boolean duplicate = !batches.add(batch);
        if (!duplicate) {
            Device device = device(deviceId);
            String token = envelope.optString("deletion_token");
            if (!token.isEmpty()) device.token = token;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                String reason = event == null ? "not_an_object" : check(event);
                if (reason == null) {
                    device.accepted.add(event);
                    accepted++;
                } else {
                    rejected++;
                    reasons.merge(reason, 1, Integer::sum);
                }
            }
        }
        put(receipt, "accepted", accepted);
        put(receipt, "rejected", rejected);
        put(receipt, "rejected_reasons", new JSONObject(reasons));
        put(receipt, "duplicate", duplicate);
        put(receipt, "estimated_wire_bytes", envelope.optInt("_wire_bytes"));
        return new Answer(200, receipt);
    }

    /** The reason an event is rejected, or null when it is accepted. */
    static String check(JSONObject event) {
        String type = event.optString("type");
        if (!TYPES.contains(type)) return "unknown_type";
        double time = number(event, "t");
        if (!(time > 0)) return "bad_time";
        for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
            Object value = event.opt(keys.next());
            if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue())) {
                return "non_finite_value";
            }
        }
        String measure = type.equals("road_sample") ? "rms_g"
                : type.equals("impact") ? "magnitude_g" : "peak";
        if (!(number(event, measure) >= 0)) return "missing_value";
        // Diagnostics may come before the first fix; samples and impacts always carry one.
        if (!type.equals("impact_diagnostics") || event.has("lat") || event.has("lon")) {
            double lat = number(event, "lat");
            double lon = number(event, "lon");
            if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) return "bad_location";
        }
        return null;
    }

    private static double number(JSONObject event, String key) {
        Object value = event.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    private Answer register(JSONObject request) {
        String deviceId = request.optString("device_id");
        if (deviceId.isEmpty()) return error(400, "device_id is required");
        Device device = device(deviceId);
        device.registered = true;
        String token = request.optString("deletion_token");
        if (!token.isEmpty()) device.token = token;
        JSONObject answer = ok();
        String fleet = fleetName;
        put(answer, "fleet_collector", fleet != null);
        if (fleet != null) put(answer, "fleet_name", fleet);
        return new Answer(200, answer);
    }

    private Answer delete(JSONObject request) {
        String deviceId = request.optString("device_id");
        Device device = devices.get(deviceId);
        if (device == null || device.token == null
                || !device.token.equals(request.optString("deletion_token"))) {
            return error(403, "deletion token does not match");
        }
        devices.remove(deviceId);
        JSONObject answer = ok();
        put(answer, "deleted", device.accepted.size());
        return new Answer(200, answer);
    }

    private Answer contribution(JSONObject request) {
        String deviceId = request.optString("device_id");
        if (deviceId.isEmpty()) return error(400, "device_id is required");
        List<JSONObject> events = accepted(deviceId);
        events.sort((a, b) -> Double.compare(number(a, "t"), number(b, "t")));
        double meters = 0;
        int measurements = 0;
        long last = 0;
        JSONObject previous = null;
        Set<String> roads = new HashSet<>();
        Set<String> rough = new HashSet<>();
        for (JSONObject event : events) {
            last = Math.max(last, (long) number(event, "t"));
            String type = event.optString("type");
            double lat = number(event, "lat");
            double lon = number(event, "lon");
            if (type.equals("impact")) {
                rough.add(Math.floor(lat * 1000) + "," + Math.floor(lon * 1000));
            } else if (type.equals("road_sample")) {
                measurements++;
                roads.add(Math.floor(lat * 100) + "," + Math.floor(lon * 100));
                if (previous != null && number(event, "t") - number(previous, "t")
                        <= STRETCH_GAP_MS) {
                    meters += haversine(number(previous, "lat"), number(previous, "lon"), lat,
                            lon);
                }
                previous = event;
            }
        }
        JSONObject answer = ok();
        put(answer, "approx_miles_measured", meters / METERS_PER_MILE);
        put(answer, "named_roads_helped", roads.size());
        put(answer, "road_measurements_accepted", measurements);
        put(answer, "possible_rough_spots", rough.size());
        put(answer, "last_contribution_ms", last);
        return new Answer(200, answer);
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static JSONObject ok() {
        JSONObject answer = new JSONObject();
        put(answer, "ok", true);
        return answer;
    }

    private static Answer error(int status, String message) {
        JSONObject answer = new JSONObject();
        put(answer, "ok", false);
        put(answer, "error", message);
        return new Answer(status, answer);
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
            // Only non-finite numbers are refused, and none are put here.
        }
    }
}
