/*
 * Keeps the app's persistent state in one private SharedPreferences file through static helpers.
 * It holds a lazily created install id and deletion token, the disclosure flag, per-drive counters
 * and status, calibration values, and cumulative measured traffic. Each writer opens an editor and
 * commits with apply(), so later reads in the process see the new value at once while the disk
 * write runs in the background. snapshot() reads every key back into an immutable Snapshot. It
 * derives per-drive traffic from the cumulative totals minus the start marks that resetDrive and
 * clearLocalDriveData record.
 */
package com.sylenor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class StatsStore {
    /**
     * Every method here uses this one file, so a value written by one helper is visible to all the
     * others.
     */
    private static final String PREFS = "sucky_roads_state";

    /**
     * Not instantiable; all access goes through the static methods.
     */
    private StatsStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored install id, or creates and saves a random UUID on the first call. An
     * empty stored string counts as missing and is replaced, and later calls return the same value
     * for as long as the preferences keep it.
     */
    public static String installId(Context context) {
        SharedPreferences preferences = prefs(context);
        String existing = preferences.getString("install_id", null);
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        String generated = UUID.randomUUID().toString();
        preferences.edit().putString("install_id", generated).apply();
        return generated;
    }

    /**
     * Uses the same lazy pattern as installId but under its own key, so the deletion token is a
     * random value separate from the install id.
     */
    public static String deletionToken(Context context) {
        SharedPreferences preferences = prefs(context);
        String existing = preferences.getString("deletion_token", null);
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        String generated = UUID.randomUUID().toString();
        preferences.edit().putString("deletion_token", generated).apply();
        return generated;
    }

    /**
     * Stays false until setDisclosureSeen has run at least once; no method here sets it back to
     * false.
     */
    public static boolean disclosureSeen(Context context) {
        return prefs(context).getBoolean("disclosure_seen_v03", false);
    }

    public static void setDisclosureSeen(Context context) {
        prefs(context).edit().putBoolean("disclosure_seen_v03", true).apply();
    }

    /**
     * Starts a new drive window by zeroing the drive counters and last-event times and setting the
     * state to "gps". It also copies the current cumulative traffic into the drive start marks, so
     * snapshot reports zero drive bytes right after. The running flag, calibration and cumulative
     * totals are left as they are. Example: with measured_tx_total at 5000, drive_tx_start becomes
     * 5000, and after 2000 more bytes are added snapshot gives driveTxBytes 2000.
     */
    public static void resetDrive(Context context) {
        SharedPreferences preferences = prefs(context);
        // The totals are read before the edit so the start marks equal the totals at this moment.
        long tx = preferences.getLong("measured_tx_total", 0);
        long rx = preferences.getLong("measured_rx_total", 0);
        preferences.edit()
                .putFloat("distance_m", 0f)
                .putInt("impacts", 0)
                .putInt("samples", 0)
                .putFloat("worst_impact", 0f)
                .putInt("uploads_ok", 0)
                .putInt("uploads_failed", 0)
                .putBoolean("gps_ready", false)
                .putString("measurement_state", "gps")
                .putLong("last_gps_ms", 0)
                .putLong("last_sample_ms", 0)
                .putLong("last_impact_ms", 0)
                .putFloat("last_impact_magnitude", 0f)
                .putLong("drive_tx_start", tx)
                .putLong("drive_rx_start", rx)
                .apply();
    }

    // Measured traffic remains cumulative as a whole-app fact; clearing
    // local drive data only resets the drive window.
    public static void clearLocalDriveData(Context context) {
        // Unlike resetDrive, this also clears running and sets the state to "stopped"; calibration
        // values are kept.
        SharedPreferences preferences = prefs(context);
        long tx = preferences.getLong("measured_tx_total", 0);
        long rx = preferences.getLong("measured_rx_total", 0);
        preferences.edit()
                .putBoolean("running", false)
                .putBoolean("gps_ready", false)
                .putString("measurement_state", "stopped")
                .putFloat("distance_m", 0f)
                .putInt("impacts", 0)
                .putInt("samples", 0)
                .putFloat("worst_impact", 0f)
                .putInt("uploads_ok", 0)
                .putInt("uploads_failed", 0)
                .putLong("last_gps_ms", 0)
                .putLong("last_sample_ms", 0)
                .putLong("last_impact_ms", 0)
                .putFloat("last_impact_magnitude", 0f)
                .putLong("drive_tx_start", tx)
                .putLong("drive_rx_start", rx)
                .apply();
    }

    public static void setRunning(Context context, boolean value) {
        prefs(context).edit().putBoolean("running", value).apply();
    }

    public static void setGpsReady(Context context, boolean value) {
        prefs(context).edit().putBoolean("gps_ready", value).apply();
    }

    public static void setMeasurementState(Context context, String value) {
        prefs(context).edit().putString("measurement_state", value).apply();
    }

    /**
     * Negative times are stored as 0, which StatusText.age shows as "Never".
     */
    public static void setLastGpsMs(Context context, long value) {
        prefs(context).edit().putLong("last_gps_ms", Math.max(0L, value)).apply();
    }

    public static void setLastSampleMs(Context context, long value) {
        prefs(context).edit().putLong("last_sample_ms", Math.max(0L, value)).apply();
    }

    /**
     * Time and magnitude go in one edit, so a reader never sees a new time paired with an old
     * magnitude; both are clamped to zero or above.
     */
    public static void setLastImpact(Context context, long value, float magnitude) {
        prefs(context).edit()
                .putLong("last_impact_ms", Math.max(0L, value))
                .putFloat("last_impact_magnitude", Math.max(0f, magnitude))
                .apply();
    }

    /**
     * Only windows is clamped. Baseline and factor are stored exactly as given, and snapshot falls
     * back to the default baseline and a factor of 1.0 only when these keys were never written.
     */
    public static void setCalibration(
            Context context,
            boolean ready,
            float baseline,
            float factor,
            int windows) {
        prefs(context).edit()
                .putBoolean("calibration_ready", ready)
                .putFloat("calibration_baseline", baseline)
                .putFloat("calibration_factor", factor)
                .putInt("calibration_windows", Math.max(0, windows))
                .apply();
    }

    /**
     * Overwrites the drive counters with absolute values instead of adding to them, so callers
     * pass their running totals; none of these values is clamped.
     */
    public static void save(
            Context context,
            float distance,
            int impacts,
            int samples,
            float worst,
            int uploadsOk,
            int uploadsFailed) {
        prefs(context).edit()
                .putFloat("distance_m", distance)
                .putInt("impacts", impacts)
                .putInt("samples", samples)
                .putFloat("worst_impact", worst)
                .putInt("uploads_ok", uploadsOk)
                .putInt("uploads_failed", uploadsFailed)
                .apply();
    }

    /**
     * Adds to the cumulative totals and ignores negative deltas. Example: totals of 100 and 200
     * with a call passing 50 and -10 leave 150 and 200. Neither drive reset touches these totals;
     * the resets only move the start marks.
     */
    public static void addMeasuredTraffic(Context context, long txBytes, long rxBytes) {
        SharedPreferences preferences = prefs(context);
        long tx = preferences.getLong("measured_tx_total", 0);
        long rx = preferences.getLong("measured_rx_total", 0);
        preferences.edit()
                .putLong("measured_tx_total", tx + Math.max(0, txBytes))
                .putLong("measured_rx_total", rx + Math.max(0, rxBytes))
                .apply();
    }

    public static long measuredTx(Context context) {
        return prefs(context).getLong("measured_tx_total", 0);
    }

    public static long measuredRx(Context context) {
        return prefs(context).getLong("measured_rx_total", 0);
    }

    public static long lastSyncMs(Context context) {
        return prefs(context).getLong("last_sync_ms", 0);
    }

    public static void setLastSyncMs(Context context, long value) {
        // Negative values are stored as 0.
        prefs(context).edit().putLong("last_sync_ms", Math.max(0, value)).apply();
    }

    /**
     * Increments the recovery count and stores the current wall-clock time and the reason in the
     * same edit.
     */
    public static void recordCollectorRecovery(Context context, String reason) {
        SharedPreferences preferences = prefs(context);
        preferences.edit()
                .putInt("collector_recoveries", preferences.getInt("collector_recoveries", 0) + 1)
                .putLong("collector_recovery_ms", System.currentTimeMillis())
                .putString("collector_recovery_reason", reason)
                .apply();
    }

    public static int collectorRecoveries(Context context) {
        return prefs(context).getInt("collector_recoveries", 0);
    }

    public static long lastCollectorRecoveryMs(Context context) {
        return prefs(context).getLong("collector_recovery_ms", 0);
    }

    /**
     * Reads each value separately, with a default for any key never written. lastSyncMs and the
     * recovery fields are not part of the snapshot and have their own getters.
     */
    public static Snapshot snapshot(Context context) {
        SharedPreferences prefs = prefs(context);
        long measuredTx = prefs.getLong("measured_tx_total", 0);
        long measuredRx = prefs.getLong("measured_rx_total", 0);
        // If no start mark exists yet, the current total is used, so drive traffic reads 0 instead
        // of the whole cumulative total.
        long driveTxStart = prefs.getLong("drive_tx_start", measuredTx);
        long driveRxStart = prefs.getLong("drive_rx_start", measuredRx);
        // Drive bytes are clamped at 0, so a start mark above the current total yields 0 instead
        // of a negative count.
        return new Snapshot(
                prefs.getBoolean("running", false),
                prefs.getBoolean("gps_ready", false),
                prefs.getString("measurement_state", "stopped"),
                prefs.getFloat("distance_m", 0f),
                prefs.getInt("impacts", 0),
                prefs.getInt("samples", 0),
                prefs.getFloat("worst_impact", 0f),
                prefs.getInt("uploads_ok", 0),
                prefs.getInt("uploads_failed", 0),
                measuredTx,
                measuredRx,
                Math.max(0, measuredTx - driveTxStart),
                Math.max(0, measuredRx - driveRxStart),
                prefs.getLong("last_gps_ms", 0),
                prefs.getLong("last_sample_ms", 0),
                prefs.getLong("last_impact_ms", 0),
                prefs.getFloat("last_impact_magnitude", 0f),
                prefs.getBoolean("calibration_ready", false),
                prefs.getFloat("calibration_baseline", AutomaticCalibration.DEFAULT_BASELINE_RMS),
                prefs.getFloat("calibration_factor", 1.0f),
                prefs.getInt("calibration_windows", 0)
        );
    }

    /**
     * Immutable copy of the stored state as it was when snapshot ran; later writes do not change
     * an existing instance.
     */
    public static final class Snapshot {
        public final boolean running;
        public final boolean gpsReady;
        public final String measurementState;
        public final float distanceMeters;
        public final int impacts;
        public final int samples;
        public final float worstImpact;
        public final int uploadsOk;
        public final int uploadsFailed;
        /**
         * Cumulative bytes across all drives, unlike driveTxBytes and driveRxBytes, which count
         * only since the last drive reset.
         */
        public final long measuredTxBytes;
        public final long measuredRxBytes;
        public final long driveTxBytes;
        public final long driveRxBytes;
        public final long lastGpsMs;
        public final long lastSampleMs;
        public final long lastImpactMs;
        public final float lastImpactMagnitude;
        public final boolean calibrationReady;
        public final float calibrationBaseline;
        public final float calibrationFactor;
        public final int calibrationWindows;

        /**
         * Package-private, so code outside this package obtains instances only through snapshot.
         */
        Snapshot(
                boolean running,
                boolean gpsReady,
                String measurementState,
                float distanceMeters,
                int impacts,
                int samples,
                float worstImpact,
                int uploadsOk,
                int uploadsFailed,
                long measuredTxBytes,
                long measuredRxBytes,
                long driveTxBytes,
                long driveRxBytes,
                long lastGpsMs,
                long lastSampleMs,
                long lastImpactMs,
                float lastImpactMagnitude,
                boolean calibrationReady,
                float calibrationBaseline,
                float calibrationFactor,
                int calibrationWindows) {
            this.running = running;
            this.gpsReady = gpsReady;
            this.measurementState = measurementState;
            this.distanceMeters = distanceMeters;
            this.impacts = impacts;
            this.samples = samples;
            this.worstImpact = worstImpact;
            this.uploadsOk = uploadsOk;
            this.uploadsFailed = uploadsFailed;
            this.measuredTxBytes = measuredTxBytes;
            this.measuredRxBytes = measuredRxBytes;
            this.driveTxBytes = driveTxBytes;
            this.driveRxBytes = driveRxBytes;
            this.lastGpsMs = lastGpsMs;
            this.lastSampleMs = lastSampleMs;
            this.lastImpactMs = lastImpactMs;
            this.lastImpactMagnitude = lastImpactMagnitude;
            this.calibrationReady = calibrationReady;
            this.calibrationBaseline = calibrationBaseline;
            this.calibrationFactor = calibrationFactor;
            this.calibrationWindows = calibrationWindows;
        }
    }
}
