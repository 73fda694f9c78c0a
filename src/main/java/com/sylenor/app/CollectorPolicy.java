package com.sylenor.app;

/** Timing rules for detecting and recovering stalled collector sensors. */
public final class CollectorPolicy {
    public static final long SENSOR_GRACE_MS = 20_000L;

    private CollectorPolicy() {
    }

    /** Delay between recovery attempts: doubles from one minute, capped at five minutes. */
    public static long recoveryDelayMs(int consecutiveAttempts) {
        // Attempts 0 or 1 wait 60 s, 2 waits 120 s, 3 waits 240 s; 4 and above would double to 480
        // s but are capped at 300 s.
        int exponent = Math.min(3, Math.max(0, consecutiveAttempts - 1));
        long delay = 60_000L << exponent;
        return Math.min(5L * 60_000L, delay);
    }

    /**
     * Returns the first stale sensor, or an empty string when collection is healthy
     * or a recovery attempt is still too recent.
     */
    public static String recoveryReason(
            long nowMs,
            boolean collectorActive,
            long startedAtMs,
            long lastMotionSampleMs,
            long lastGravitySampleMs,
            boolean gravityAvailable,
            long lastLinearSampleMs,
            long lastRoadSampleMs,
            long lastRecoveryAttemptMs,
            int recoveryAttempts
    ) {
        if (!collectorActive) return "";
        // Nothing is reported before a start time is set or during the first 20 s.
        if (startedAtMs <= 0L || nowMs - startedAtMs < SENSOR_GRACE_MS) return "";
        if (lastRecoveryAttemptMs > 0L
                && nowMs - lastRecoveryAttemptMs < recoveryDelayMs(recoveryAttempts)) {
            return "";
        }

        // Max with startedAtMs measures a sensor that never delivered from the start time, not
        // from zero. Checks run in order and the first stale sensor wins.
        if (nowMs - Math.max(startedAtMs, lastMotionSampleMs) >= SENSOR_GRACE_MS) {
            return "motion";
        }
        if (gravityAvailable && nowMs - Math.max(startedAtMs, lastGravitySampleMs) >= SENSOR_GRACE_MS) {
            return "gravity";
        }
        // Sample staleness is judged only after a linear sample has arrived, using the newer of
        // the road and linear timestamps.
        if (lastLinearSampleMs > 0L
                && nowMs - Math.max(lastRoadSampleMs, lastLinearSampleMs) >= SENSOR_GRACE_MS) {
            return "samples";
        }
        return "";
    }

    /** The display may be reset only when neither collection nor recovery is active. */
    public static boolean mayResetDisplay(boolean collectorActive, boolean recoveryPending) {
        return !collectorActive && !recoveryPending;
    }
}
