/*
 * Stores the fleet collector settings in one private SharedPreferences file and decides whether
 * the measuring foreground service may be started. applyRegistration reads a JSON object and
 * writes the enabled flag and the name. It then either starts the collector through
 * ensureCollectorRunning or, if the collector was enabled before, sends RoadMeasureService a stop
 * action. ensureCollectorRunning checks, in order, the enabled flag, the maintenance pause, fine
 * and background location permission, and the system location switch. setMounted and
 * applyRegistration both announce changes with a status broadcast limited to this package.
 */
package com.sylenor.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import org.json.JSONObject;

/** Persisted fleet registration/status settings plus the collector service start check. */
public final class FleetConfig {
    /**
     * Every accessor reads and writes this single preferences file, so keys such as enabled, name,
     * mounted_in_vehicle and maintenance_paused share one namespace.
     */
    private static final String PREFS = "sucky_roads_fleet";
    private FleetConfig() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    public static String name(Context c) {
        return prefs(c).getString("name", "Fleet Collector");
    }

    /**
     * Tells an unanswered mount question apart from an explicit false, which isMounted cannot do
     * because it defaults to false.
     */
    public static boolean hasMountChoice(Context c) {
        return prefs(c).contains("mounted_in_vehicle");
    }

    public static boolean isMounted(Context c) {
        return prefs(c).getBoolean("mounted_in_vehicle", false);
    }

    public static void setMounted(Context c, boolean mounted) {
        prefs(c).edit().putBoolean("mounted_in_vehicle", mounted).apply();
        // setPackage keeps the broadcast inside this app; apply() has already updated the
        // in-memory preferences, so receivers read the new choice.
        Intent status = new Intent("com.sylenor.app.STATUS");
        status.setPackage(c.getPackageName());
        c.sendBroadcast(status);
    }

    /**
     * Returns 0 when the package lookup throws, so a pause stored during such a failure is stamped
     * with version 0.
     */
    private static long currentVersionCode(Context c) {
        try {
            PackageInfo info = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (Exception ignored) { return 0L; }
    }

    /**
     * Pausing stamps the current version code so isMaintenancePaused can drop the pause after an
     * update; unpausing removes the stamp so no stale version is left behind.
     */
    public static void setMaintenancePaused(Context c, boolean paused) {
        SharedPreferences.Editor editor = prefs(c).edit()
                .putBoolean("maintenance_paused", paused);
        if (paused) editor.putLong("maintenance_version", currentVersionCode(c));
        else editor.remove("maintenance_version");
        editor.apply();
    }

    public static boolean isMaintenancePaused(Context c) {
        SharedPreferences preferences = prefs(c);
        // Only a stored true flag can pause; if no version was stored, the lookup below defaults
        // to the current code, so the pause holds instead of clearing.
        if (!preferences.getBoolean("maintenance_paused", false)) return false;
        // An update that changes the version code clears the manual pause.
        if (preferences.getLong("maintenance_version",
                currentVersionCode(c)) != currentVersionCode(c)) {
            // The unpause is persisted, so later calls return false at the first check; for
            // example, a pause stored at version 41 and read while running 42 is cleared here
            // once.
            setMaintenancePaused(c, false);
            return false;
        }
        return true;
    }

    /**
     * Unattended recording on Android 10+ requires the separate "all the time"
     * location authorization.
     */
    public static boolean backgroundLocationGranted(Context c) {
        // Below Android 10 (API level Q) there is no separate background permission, so the check
        // passes without consulting it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || c.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void applyRegistration(Context context, JSONObject data) {
        // All later preference, service and broadcast calls go through the application context
        // rather than the caller's component.
        Context c = context.getApplicationContext();
        // Read before the write below, so a disable sends a stop only when this registration turns
        // off a collector that was enabled.
        boolean hadEnabled = isEnabled(c);
        boolean enabled = data.optBoolean("fleet_collector", false);
        // A disabled registration with no name stores an empty string; an enabled one with no name
        // falls back to the default label.
        String name = data.optString("fleet_name",
                enabled ? "Fleet Collector" : "");
        prefs(c).edit().putBoolean("enabled", enabled).putString("name", name).apply();
        // Enabling may still start nothing, because ensureCollectorRunning returns false while
        // paused or when permissions or location are missing.
        if (enabled) {
            ensureCollectorRunning(c);
        } else if (hadEnabled) {
            // A failed stop request is swallowed, so the stored settings and the status broadcast
            // below still go through.
            try {
                Intent stop = new Intent(c, RoadMeasureService.class);
                stop.setAction("com.sylenor.app.STOP");
                c.startService(stop);
            } catch (Exception ignored) {}
        }
        Intent status = new Intent("com.sylenor.app.STATUS");
        status.setPackage(c.getPackageName());
        c.sendBroadcast(status);
    }

    /**
     * Requests the foreground service while a collector is enabled, not paused
     * for maintenance, location permissions are complete and location is on.
     */
    public static boolean ensureCollectorRunning(Context context) {
        Context c = context.getApplicationContext();
        // The settings checks run first; isMaintenancePaused may also clear a pause from an
        // earlier version as a side effect.
        if (!isEnabled(c) || isMaintenancePaused(c)) return false;
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || !backgroundLocationGranted(c)) return false;
        try {
            LocationManager locationManager = (LocationManager)
                    c.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null || !locationManager.isLocationEnabled()) return false;
            // The service is started only after every check passes; any exception from the system
            // service lookup or the start yields false.
            c.startForegroundService(new Intent(c, RoadMeasureService.class));
            return true;
        } catch (Exception ignored) { return false; }
    }
}
