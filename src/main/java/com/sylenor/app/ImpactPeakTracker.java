/*
 * Turns a stream of magnitudes into separate impact windows. A sample at or above the threshold
 * opens a WINDOW_MS window that gathers the peak and the sum of squares, and that peak is handed
 * back when a later add or finish closes the window. After the first excursion, a new one needs
 * the signal to settle below a re-arm level for SETTLE_MS and then rise clearly from that valley's
 * minimum. Each add sets lastDecision to a label for why the sample did or did not start a window.
 * cancel drops an open window, and reset also forgets the timing, so the next crossing counts as
 * fresh.
 */
package com.sylenor.app;

/**
 * Tracks one impact excursion at a time; a new excursion needs a settled valley
 * and a fresh rise after the previous one.
 */
public final class ImpactPeakTracker {
    public static final long WINDOW_MS = 300L;
    public static final long MIN_GAP_MS = WINDOW_MS;
    public static final long MAX_SAMPLE_GAP_MS = 100L;
    public static final long SETTLE_MS = 40L;

    private boolean active;
    private long startedAt = -1L;
    private long lastTimestamp = -1L;
    /**
     * True until the first window or the first invalid input, and again after reset; a fresh
     * tracker skips the valley and rise checks.
     */
    private boolean fresh = true;
    private boolean valleyReady;
    private long valleySince = -1L;
    private float valleyMin = Float.POSITIVE_INFINITY;
    private float previousMagnitude;
    private float peak;
    /**
     * Peak of the current or the last closed window; it raises the re-arm level after large
     * impacts.
     */
    private float lastPeak;
    private double squareSum;
    private int sampleCount;
    private int completedSampleCount;
    private float completedRms;
    private boolean didStart;
    private String lastDecision = "below_threshold";

    /** @return a finished peak if this sample satisfied a completed window. */
    public Float add(float magnitude, long timestamp, float threshold) {
        didStart = false;
        // Stale or duplicate timestamps are refused before any tracking state changes, so the
        // valley progress is kept.
        if (timestamp < 0L || timestamp <= lastTimestamp) {
            lastDecision = "invalid_sensor";
            return null;
        }
        // Invalid values drop valley progress but keep lastTimestamp, so the next valid sample is
        // still compared with the old time.
        if (!Float.isFinite(magnitude) || magnitude < 0f
                || !Float.isFinite(threshold) || threshold <= 0f) {
            invalidateValley();
            lastDecision = "invalid_sensor";
            return null;
        }

        // After an oversized sample interval the prior shape is no longer evidence.
        boolean sensorGap = lastTimestamp >= 0L
                && timestamp - lastTimestamp > MAX_SAMPLE_GAP_MS;
        if (sensorGap) invalidateValley();
        // The previous magnitude is kept before being overwritten, so the rise check can require
        // this sample to exceed the one before it.
        float previousForRise = previousMagnitude;
        previousMagnitude = magnitude;
        lastTimestamp = timestamp;

        Float finished = null;
        // A window that is due is closed first, so this sample cannot extend it and may start the
        // next window if the valley and rise checks pass.
        if (active && timestamp - startedAt >= WINDOW_MS) finished = finish();
        if (active) {
            peak = Math.max(peak, magnitude);
            lastPeak = peak;
            squareSum += (double) magnitude * magnitude;
            sampleCount++;
        }

        // For example, threshold 3 and last peak 8 give max(2.55, 5.2) = 5.2, so after a big hit
        // the signal must fall to 5.2 before a valley starts.
        float rearmLevel = Math.max(threshold * 0.85f, lastPeak * 0.65f);
        if (!fresh) {
            if (magnitude <= rearmLevel) {
                if (valleySince < 0L) {
                    valleySince = timestamp;
                    valleyMin = magnitude;
                }
                valleyMin = Math.min(valleyMin, magnitude);
                // Once ready, the valley stays ready even if the signal rises again, until a
                // window starts or the valley is invalidated.
                if (timestamp - valleySince >= SETTLE_MS) valleyReady = true;
            } else if (!valleyReady) {
                // Rising above the re-arm level before settling restarts the valley.
                valleySince = -1L;
                valleyMin = Float.POSITIVE_INFINITY;
            }
        }

        if (magnitude < threshold) {
            lastDecision = "below_threshold";
            return finished;
        }
        if (active) {
            lastDecision = "capture_window";
            return finished;
        }
        // startedAt survives the close of a window, so a new start needs WINDOW_MS since the
        // previous start.
        if (startedAt >= 0L && timestamp - startedAt < MIN_GAP_MS) {
            lastDecision = "minimum_gap";
            return finished;
        }
        if (!fresh && !valleyReady) {
            lastDecision = sensorGap ? "sensor_gap" : "no_valley";
            return finished;
        }
        // Re-crossing the threshold without a sufficient rise from the valley
        // is still the ongoing event, not a new excursion.
        if (!fresh && (magnitude <= previousForRise
                || magnitude - valleyMin < Math.max(0.9f, 0.3f * threshold))) {
            // For example, threshold 5, last peak 7 and valley minimum 4.3 need a rise of max(0.9,
            // 1.5) = 1.5, so 5.2 is refused and 5.8 passes.
            lastDecision = "insufficient_rise";
            return finished;
        }

        // Starting a window uses up the valley, so the next excursion must settle and rise again.
        startedAt = timestamp;
        peak = magnitude;
        lastPeak = magnitude;
        active = true;
        didStart = true;
        squareSum = (double) magnitude * magnitude;
        sampleCount = 1;
        fresh = false;
        valleyReady = false;
        valleySince = -1L;
        valleyMin = Float.POSITIVE_INFINITY;
        lastDecision = "accepted";
        return finished;
    }

    private void invalidateValley() {
        fresh = false;
        valleyReady = false;
        valleySince = -1L;
        valleyMin = Float.POSITIVE_INFINITY;
    }

    public String lastDecision() { return lastDecision; }

    public boolean didStart() { return didStart; }

    public boolean isActive() { return active; }

    public boolean isDue(long timestamp) {
        return active && timestamp - startedAt >= WINDOW_MS;
    }

    public int completedSampleCount() { return completedSampleCount; }

    public float completedRms() { return completedRms; }

    public Float finish() {
        if (!active) return null;
        // RMS covers every sample added to the window; for example, samples 3 and 4 give
        // sqrt(12.5), about 3.54.
        lastPeak = peak;
        completedSampleCount = sampleCount;
        completedRms = sampleCount > 0
                ? (float) Math.sqrt(squareSum / sampleCount) : 0f;
        active = false;
        peak = 0f;
        squareSum = 0d;
        sampleCount = 0;
        return lastPeak;
    }

    public void cancel() {
        active = false;
        peak = lastPeak = 0f;
        didStart = false;
        invalidateValley();
        squareSum = 0d;
        completedSampleCount = sampleCount = 0;
        completedRms = 0f;
        // cancel keeps lastTimestamp and startedAt, so the sample ordering and the minimum gap
        // still apply after it.
        lastDecision = "phone_handling";
    }

    public void reset() {
        cancel();
        startedAt = lastTimestamp = -1L;
        fresh = true;
        lastDecision = "below_threshold";
    }
}
