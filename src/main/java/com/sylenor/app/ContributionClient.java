/*
 * Fetches a device's contribution totals from a server and caches them in a private preferences
 * file. cached() reads that cache synchronously. refresh() posts the install id on one background
 * thread. On a 2xx reply with "ok" true, it stores the non-negative values and reports them.
 * Otherwise it reports the cached snapshot, so a failure never clears what was shown. clearCache
 * wipes the stored totals, and later cached() calls then return zeros.
 */
package com.sylenor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Optional live contribution summary; failures leave the last cached summary visible. */
public final class ContributionClient {

    /**
     * Runs on the executor thread, not the caller's thread. updated is true only when a fresh
     * server reply was stored.
     */
    public interface Callback {
        void done(Snapshot snapshot, boolean updated);
    }

    public static final class Snapshot {
        public final double milesMeasured;
        public final int roadsHelped;
        public final int measurementsAccepted;
        public final int roughSpots;
        public final long lastContributionMs;
        public final long refreshedMs;
        /**
         * True when the server reported at least one accepted measurement or rough spot; mileage
         * and road count alone do not set it.
         */
        public final boolean hasData;

        Snapshot(double miles, int roads, int measurements, int rough,
                 long last, long refreshed, boolean data) {
            milesMeasured = miles;
            roadsHelped = roads;
            measurementsAccepted = measurements;
            roughSpots = rough;
            lastContributionMs = last;
            refreshedMs = refreshed;
            hasData = data;
        }
    }

    private static final String PREFS = "sucky_roads_contribution";
    /** System property that points the request at another server; read at each request. */
    static final String BASE_PROPERTY = "sylenor.contribution.base";
    private static final String ENDPOINT = "/api/v1/contribution.php";
    private static final String VERSION = "0.41.0";
    /**
     * A single worker thread makes overlapping refresh calls run one after another, so their cache
     * writes never interleave.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ContributionClient() {
    }

    /**
     * Miles are stored as raw long bits because SharedPreferences has no double type. An empty
     * cache yields all zeros with hasData false.
     */
    public static Snapshot cached(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Snapshot(
                Double.longBitsToDouble(p.getLong("miles_bits", Double.doubleToLongBits(0))),
                p.getInt("roads", 0),
                p.getInt("measurements", 0),
                p.getInt("rough_spots", 0),
                p.getLong("last_contribution_ms", 0),
                p.getLong("refreshed_ms", 0),
                p.getBoolean("has_data", false));
    }

    public static void refresh(Context context, Callback callback) {
        // Only the application context is captured, so the queued task keeps no activity alive.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // Starting from the cached snapshot means every failure path, including exceptions,
            // reports cached values with updated false.
            Snapshot result = cached(app);
            boolean updated = false;
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("device_id", StatsStore.installId(app));
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // The base address is read from the system property on each request, so changing
                // the property affects the next refresh without a restart.
                URL url = new URL(System.getProperty(BASE_PROPERTY, "https://roads-api.example")
                        + ENDPOINT);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "SyleNor-Android/" + VERSION);
                connection.setRequestProperty("X-SyleNor-Beta-Key", BetaConfig.API_KEY);
                // Fixing the length sends the JSON body with a Content-Length rather than in
                // chunks, and it must match the byte count written below.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }

                int status = connection.getResponseCode();
                // On a non-2xx status the error stream is read, and it may be null, so readAll
                // returns an empty string. Its text is then discarded.
                String text = readAll(status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                if (status >= 200 && status < 300) {
                    JSONObject root = new JSONObject(text);
                    if (root.optBoolean("ok", false)) {
                        // Missing fields default to 0 and negative ones are raised to 0 before
                        // caching.
                        double miles = Math.max(0, root.optDouble("approx_miles_measured", 0));
                        int roads = Math.max(0, root.optInt("named_roads_helped", 0));
                        int measurements = Math.max(0,
                                root.optInt("road_measurements_accepted", 0));
                        int rough = Math.max(0, root.optInt("possible_rough_spots", 0));
                        long last = Math.max(0, root.optLong("last_contribution_ms", 0));
                        long refreshed = System.currentTimeMillis();
                        boolean hasData = measurements > 0 || rough > 0;
                        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putLong("miles_bits", Double.doubleToRawLongBits(miles))
                                .putInt("roads", roads)
                                .putInt("measurements", measurements)
                                .putInt("rough_spots", rough)
                                .putLong("last_contribution_ms", last)
                                .putLong("refreshed_ms", refreshed)
                                .putBoolean("has_data", hasData)
                                .apply();
                        result = new Snapshot(
                                miles, roads, measurements, rough, last, refreshed, hasData);
                        updated = true;
                    }
                }
            } catch (Exception ignored) {
                // The cached contribution number remains until the site is reachable.
            } finally {
                // Disconnecting in finally releases the connection whether the request succeeded,
                // failed or threw.
                if (connection != null) connection.disconnect();
            }

            // A null callback is allowed; the cache update still happens.
            if (callback != null) callback.done(result, updated);
        });
    }

    public static void clearCache(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Reads the stream to its end in 2 KB chunks, closes it, and decodes the bytes as UTF-8. A
     * null stream yields an empty string.
     */
    private static String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int read;
            while ((read = source.read(chunk)) != -1) output.write(chunk, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
