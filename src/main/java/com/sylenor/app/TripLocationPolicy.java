package com.sylenor.app;

/**
 * Pure location policy used while a trip records: filters incoming fixes and
 * decides how many meters a leg between two fixes may credit.
 */
public final class TripLocationPolicy {
    /**
     * 10 s in nanoseconds. It is both the oldest fix accepted and how long a satellite fix keeps
     * network fixes out.
     */
    private static final long MAX_FIX_AGE_NS = 10_000_000_000L;

    /**
     * -1 means no fix accepted yet.
     */
    private long lastFixNanos = -1;
    private long lastGpsFixNanos = -1;

    public void reset() {
        lastFixNanos = -1;
        lastGpsFixNanos = -1;
    }

    /** Accept a distinct, current, plausible fix exactly once. */
    public boolean accept(boolean gps, long fixNanos, long nowNanos, double speed) {
        // Fix times must rise strictly, must not lie ahead of now, and must be at most 10 s old.
        // Speed must be finite and within 0..60.
        if (fixNanos <= 0 || fixNanos <= lastFixNanos
                || fixNanos > nowNanos
                || nowNanos - fixNanos > MAX_FIX_AGE_NS
                || !Double.isFinite(speed) || speed < 0 || speed > 60) {
            return false;
        }
        // A network fix is rejected while a recent satellite fix exists.
        if (!gps && lastGpsFixNanos >= 0
                && nowNanos - lastGpsFixNanos <= MAX_FIX_AGE_NS) {
            return false;
        }
        lastFixNanos = fixNanos;
        // Faster satellite fixes are still accepted but do not start the network-fix block.
        if (gps && speed <= 40) lastGpsFixNanos = fixNanos;
        return true;
    }

    public static float legMeters(
            boolean gpsContainsLeg,
            double dtSeconds,
            double meters,
            double accuracyA,
            double accuracyB,
            double speed) {
        // Any failed check credits 0. The leg cap grows with time; for example, dt 2 s allows at
        // most 2*65+5 = 135 m. The !(x < c) form also rejects NaN.
        return gpsContainsLeg
                && Double.isFinite(dtSeconds) && !(dtSeconds < 0.20)
                && dtSeconds <= 30
                && Double.isFinite(meters) && !(meters < 0)
                && meters <= 500
                && meters <= dtSeconds * 65 + 5
                && Double.isFinite(accuracyA) && !(accuracyA < 0) && !(accuracyA > 40)
                && Double.isFinite(accuracyB) && !(accuracyB < 0) && !(accuracyB > 40)
                && Double.isFinite(speed) && !(speed <= 1.34) && speed <= 65
                ? (float) meters
                : 0f;
    }
}
