/*
 * Builds user-facing text for battery state, the upload queue and elapsed time from plain values,
 * with no stored state; power and lowPower share one low-battery rule.
 */
package com.sylenor.app;

public final class StatusText {
    private StatusText() {}

    public static String power(
            int percent,
            boolean plugged,
            boolean charging,
            boolean full,
            String source) {
        // A negative percent means the level is unknown and skips all other checks.
        if (percent < 0) return "Battery status unavailable";
        String base = percent + "%";
        // Full is checked before charging, so a plugged-in full battery reads "Charged" even when
        // charging is also true.
        if (plugged && full) {
            base = "Charged · " + base;
        } else if (plugged && charging) {
            base = "Charging · " + base;
        } else if (plugged) {
            base = "Plugged in · " + base + " · Not charging";
        } else {
            base = "On battery · " + base;
        }
        if (plugged && source != null && !source.isEmpty()) {
            base += " · " + source;
        }
        // Warns at 0–20% unless the battery is charging or full, so plugged in but not charging
        // still warns. Example: 15%, plugged, not charging, source "USB" gives "Plugged in · 15% ·
        // Not charging · USB" plus the warning line.
        if (lowPower(percent, plugged && (charging || full))) {
            base += "\nLow battery — check power when parked";
        }
        return base;
    }

    public static String uploadHeadline(
            int pendingBatches,
            boolean uploading,
            boolean networkAvailable,
            boolean wifi,
            boolean lastFailed) {
        // Checks run in priority order: an active upload first, then an empty queue, then no
        // network, then a past failure.
        if (uploading) return "Uploading saved road data…";
        if (pendingBatches == 0) return "No saved batches waiting";
        if (!networkAvailable) {
            return wifi
                    ? "Saved on phone — Wi-Fi has no internet"
                    : "Saved on phone — waiting for internet";
        }
        if (lastFailed) return "Upload failed — saved data will retry";
        return "Saved on phone — waiting to upload";
    }

    public static String age(long then, long now) {
        if (then <= 0) return "Never";
        // A future time clamps to 0 and reads "Just now". Each unit truncates, so 3599 seconds
        // reads "59 min ago" and 90000 seconds (25 hours) reads "1 day ago".
        long seconds = Math.max(0, (now - then) / 1000L);
        if (seconds < 5) return "Just now";
        if (seconds < 60) return seconds + " sec ago";
        long minutes = seconds / 60L;
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60L;
        if (hours < 24) return hours + " hr ago";
        long days = hours / 24L;
        return days + " day" + (days == 1 ? "" : "s") + " ago";
    }

    public static boolean lowPower(int percent, boolean chargingOrCharged) {
        return percent >= 0 && percent <= 20 && !chargingOrCharged;
    }
}
