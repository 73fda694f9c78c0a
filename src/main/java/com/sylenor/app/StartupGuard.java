/*
 * Stores crash reports and a startup marker in private preferences. install wraps the default
 * uncaught-exception handler so that a crash is written before control passes to the handler that
 * was set before; recordCaught writes handled errors the same way. Each report sets crash_pending,
 * which markHealthy and clearPending reset and hasPendingCrash reads, and each new report replaces
 * the last one.
 */
package com.sylenor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Captures startup/runtime crashes locally. */
public final class StartupGuard {
    private static final String PREFS = "sucky_roads_startup_guard";
    private static final String VERSION = "0.41.0";
    /**
     * This field also serves as the marker that install checks.
     */
    private static Thread.UncaughtExceptionHandler previous;

    private StartupGuard() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void install(Context context) {
        // The application context outlives any Activity, so the handler keeps no screen alive.
        Context app = context.getApplicationContext();
        // Returns early once an earlier call has captured a non-null handler.
        if (previous != null) return;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                record(app, error, "uncaught:" + (thread == null ? "unknown" : thread.getName()));
            } catch (Throwable ignored) {
                // Never let crash capture replace the original crash process flow.
            }
            // Chaining to the saved handler means whatever handler was set before still runs after
            // the report is written.
            Thread.UncaughtExceptionHandler next = previous;
            if (next != null) next.uncaughtException(thread, error);
        });
    }

    /**
     * Nothing here sets crash_pending, so a flag from an earlier crash stays set until markHealthy
     * or clearPending runs.
     */
    public static void begin(Context context) {
        prefs(context).edit()
                .putString("startup_version", VERSION)
                .putLong("startup_started_ms", System.currentTimeMillis())
                .apply();
    }

    public static void markHealthy(Context context) {
        prefs(context).edit()
                .putBoolean("crash_pending", false)
                .putLong("startup_healthy_ms", System.currentTimeMillis())
                .apply();
    }

    public static boolean hasPendingCrash(Context context) {
        return prefs(context).getBoolean("crash_pending", false);
    }

    public static String lastCrash(Context context) {
        return prefs(context).getString("last_crash", "");
    }

    public static long lastCrashTime(Context context) {
        return prefs(context).getLong("last_crash_ms", 0);
    }

    public static void clearPending(Context context) {
        prefs(context).edit().putBoolean("crash_pending", false).apply();
    }

    public static void recordCaught(Context context, Throwable error, String stage) {
        // Prefixing the stage with "caught:" lets these reports be told apart from "uncaught:"
        // ones.
        record(context, error, "caught:" + stage);
    }

    private static void record(Context context, Throwable error, String stage) {
        StringWriter writer = new StringWriter();
        PrintWriter print = new PrintWriter(writer);
        // A null error still produces a report, just with an empty stack.
        if (error != null) error.printStackTrace(print);
        print.flush();
        String stack = writer.toString();
        // Caps the stack at 12,000 characters so the stored string stays bounded.
        if (stack.length() > 12_000) stack = stack.substring(0, 12_000);
        String report = "stage=" + stage + "\nversion=" + VERSION
                + "\ndevice=" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nandroid=" + Build.VERSION.RELEASE + " api=" + Build.VERSION.SDK_INT
                + "\n\n" + stack;
        prefs(context).edit()
                .putBoolean("crash_pending", true)
                .putLong("last_crash_ms", System.currentTimeMillis())
                .putString("last_crash", report)
                // commit, not apply: the uncaught handler hands the crash on at once, and the
                // process can end before a background write lands.
                .commit();
    }
}
