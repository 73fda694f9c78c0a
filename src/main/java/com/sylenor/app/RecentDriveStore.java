/*
 * Keeps a newest-first list of at most ten drive summaries as one JSON array string in private
 * preferences. add puts a new record first and copies older ones until the cap, and summary
 * renders the stored list as multi-line text, using suckLevel for the worst score. Read and parse
 * failures are swallowed: add then stores nothing, and summary returns a fixed message.
 */
package com.sylenor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small local history of completed/saved drives. Records summaries locally only. */
public final class RecentDriveStore {
    private static final String PREFS = "sucky_roads_recent_drives";
    private static final String KEY = "drives";
    private static final int MAX = 10;

    private RecentDriveStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void add(Context c, StatsStore.Snapshot s, int pendingBatches) {
        try {
            // A missing key defaults to an empty array, so the first drive starts a fresh list.
            JSONArray old = new JSONArray(prefs(c).getString(KEY, "[]"));
            JSONArray updated = new JSONArray();
            JSONObject drive = new JSONObject();
            drive.put("at", System.currentTimeMillis());
            // Converts meters to miles; for example, 3218.688 m is stored as 2.0.
            drive.put("miles", s.distanceMeters / 1609.344);
            drive.put("samples", s.samples);
            drive.put("impacts", s.impacts);
            drive.put("worst", s.worstImpact);
            drive.put("pending", Math.max(0, pendingBatches));
            updated.put(drive);
            // The new entry goes first, then the older entries in order until MAX is reached; with
            // ten already stored, the oldest is dropped.
            for (int i = 0; i < old.length() && updated.length() < MAX; i++) updated.put(old.get(i));
            prefs(c).edit().putString(KEY, updated.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static String summary(Context c) {
        try {
            JSONArray drives = new JSONArray(prefs(c).getString(KEY, "[]"));
            if (drives.length() == 0) return "No completed drives saved on this phone yet.";
            StringBuilder out = new StringBuilder();
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            for (int i = 0; i < drives.length(); i++) {
                JSONObject d = drives.getJSONObject(i);
                if (i > 0) out.append("\n\n");
                float worst = (float) d.optDouble("worst", 0);
                out.append(format.format(new Date(d.optLong("at", 0))))
                        .append("\n")
                        .append(String.format(Locale.US, "%.2f miles", d.optDouble("miles", 0)))
                        .append(" · ").append(d.optInt("samples", 0)).append(" samples")
                        .append("\n").append(d.optInt("impacts", 0)).append(" probable impacts");
                // The level is shown only for a positive worst score, which matches suckLevel
                // returning a dash for zero or below.
                if (worst > 0) out.append(" · highest ").append(suckLevel(worst));
                int pending = d.optInt("pending", 0);
                // A pending count of 1 prints "1 batch", and a count of 3 prints "3 batches".
                out.append("\n").append(pending == 0 ? "All batches uploaded at drive end"
                        : pending + " batch" + (pending == 1 ? "" : "es") + " still queued at drive end");
            }
            return out.toString();
        } catch (Exception ignored) {
            return "Recent-drive history could not be read.";
        }
    }

    /** Sucky Scale label for a score. */
    public static String suckLevel(float score) {
        if (score <= 0f) return "—";
        // Bands are checked from the top down: 3.2 gives level 2, 4.5 gives level 4, and any
        // positive score under 3 gives level 1.
        int level = score >= 6.5f ? 5 : score >= 4.5f ? 4 : score >= 3.5f ? 3 : score >= 3f ? 2 : 1;
        return "Suck Level " + level + " (" + (level == 1 ? "Smooth" : level == 2 ? "Getting Sucky"
                : level == 3 ? "Sucky" : level == 4 ? "Really Sucky" : "Maximum Suckage") + ")";
    }
}
