/*
 * Learns a baseline vibration level from accepted RMS windows and turns it into a scale factor.
 * addWindow keeps the last 90 accepted RMS values and, once 12 are held, takes their 20th
 * percentile as the learned baseline. The first learned value is adopted outright. Later values
 * are blended in slowly, faster downward (weight 0.08) than upward (0.005). normalizationFactor
 * divides the 0.27 g target by that baseline within 0.75–1.25, and calibratedSample applies it.
 * The impact threshold is fixed and does not depend on learning.
 */
package com.sylenor.app;

import java.util.ArrayList;
import java.util.Collections;

/** Learns a normalization scale from moving RMS windows. */
public final class AutomaticCalibration {
    private static final int MIN_LEARNING_WINDOWS = 12;
    public static final float DEFAULT_BASELINE_RMS = 0.27f;
    public static final float TARGET_BASELINE_RMS = DEFAULT_BASELINE_RMS;
    public static final float DEFAULT_IMPACT_THRESHOLD = 3.2f;
    public static final float ABSOLUTE_SEVERE_THRESHOLD = 7.0f;

    private static final int MAX_RECENT_WINDOWS = 90;
    private static final float MIN_BASELINE_RMS = 0.15f;
    private static final float MAX_BASELINE_RMS = 0.9f;
    private static final float MIN_NORMALIZATION_FACTOR = 0.75f;
    private static final float MAX_NORMALIZATION_FACTOR = 1.25f;
    private static final float LEARNING_PERCENTILE = 0.20f;
    private static final float LOWER_BASELINE_WEIGHT = 0.08f;
    private static final float HIGHER_BASELINE_WEIGHT = 0.005f;

    private final ArrayList<Float> recentRms = new ArrayList<>();
    private float baselineRms;
    private boolean ready;
    private int learnedWindows;

    /**
     * Restores persisted state; ready survives only if at least 12 windows were counted. A NaN
     * passes through clamp unchanged, which is why the finite check afterwards resets everything
     * to defaults.
     */
    public AutomaticCalibration(float baselineRms, int learnedWindows, boolean ready) {
        this.baselineRms = clamp(baselineRms, MIN_BASELINE_RMS, MAX_BASELINE_RMS);
        this.learnedWindows = Math.max(0, learnedWindows);
        this.ready = ready && this.learnedWindows >= MIN_LEARNING_WINDOWS;
        if (!Float.isFinite(baselineRms)) {
            this.baselineRms = DEFAULT_BASELINE_RMS;
            this.learnedWindows = 0;
            this.ready = false;
        }
    }

    /**
     * Adds one moving-window RMS sample with its peak. Windows that are not finite,
     * out of range, or contain a severe peak are skipped.
     * Returns true when the learned baseline was updated.
     */
    public boolean addWindow(float rmsG, float peakG) {
        // Rejects RMS values outside 0.04–4.0 g and any window whose peak reaches the 7.0 g severe
        // threshold, so hard hits never pull the baseline up.
        if (!Float.isFinite(rmsG) || !Float.isFinite(peakG)
                || rmsG < 0.04f || rmsG > 4.0f || peakG >= ABSOLUTE_SEVERE_THRESHOLD) {
            return false;
        }

        recentRms.add(rmsG);
        if (recentRms.size() > MAX_RECENT_WINDOWS) recentRms.remove(0);
        // Counts every accepted window, so it keeps growing after the list is capped at 90.
        learnedWindows += 1;
        if (recentRms.size() < MIN_LEARNING_WINDOWS) return false;

        ArrayList<Float> sorted = new ArrayList<>(recentRms);
        Collections.sort(sorted);
        // With 12 samples the index is round(11 × 0.2) = 2, the third smallest; with 90 it is
        // round(17.8) = 18.
        int index = Math.round((sorted.size() - 1) * LEARNING_PERCENTILE);
        float learned = clamp(sorted.get(index), MIN_BASELINE_RMS, MAX_BASELINE_RMS);

        if (!ready) {
            baselineRms = learned;
            ready = true;
            return true;
        }

        // Example: baseline 0.30 and learned 0.20 use weight 0.08, giving 0.30 × 0.92 + 0.20 ×
        // 0.08 = 0.292.
        float weight = learned < baselineRms
                ? LOWER_BASELINE_WEIGHT
                : HIGHER_BASELINE_WEIGHT;
        baselineRms = clamp(
                (baselineRms * (1.0f - weight)) + (learned * weight),
                MIN_BASELINE_RMS,
                MAX_BASELINE_RMS);
        return true;
    }

    /** Discards all learning after an orientation change. */
    public void resetForOrientationChange() {
        recentRms.clear();
        baselineRms = DEFAULT_BASELINE_RMS;
        learnedWindows = 0;
        ready = false;
    }

    /**
     * Example: baseline 0.18 gives 0.27 / 0.18 = 1.5, clamped to 1.25; baseline 0.30 gives 0.9.
     */
    public float normalizationFactor() {
        if (!ready) return 1.0f;
        return clamp(
                TARGET_BASELINE_RMS / baselineRms,
                MIN_NORMALIZATION_FACTOR,
                MAX_NORMALIZATION_FACTOR);
    }

    public float impactThreshold() {
        return DEFAULT_IMPACT_THRESHOLD;
    }

    /** Records peaks at or above the impact threshold or the severe threshold. */
    public boolean shouldRecordImpact(float peakG) {
        return Float.isFinite(peakG)
                && peakG >= 0.0f
                && (peakG >= impactThreshold() || peakG >= ABSOLUTE_SEVERE_THRESHOLD);
    }

    /** Returns the peak unchanged, or zero when it is not finite or negative. */
    public float impactMagnitude(float peakG) {
        return Float.isFinite(peakG) && peakG >= 0.0f ? peakG : 0.0f;
    }

    public float calibratedSample(float rmsG) {
        return Math.max(0.0f, rmsG * normalizationFactor());
    }

    /**
     * NaN fails both comparisons and falls through to "watch".
     */
    public static String severity(float peakG) {
        if (peakG >= ABSOLUTE_SEVERE_THRESHOLD) return "awful";
        if (peakG >= 5.0f) return "rough";
        return "watch";
    }

    public float baselineRms() {
        return baselineRms;
    }

    public int learnedWindows() {
        return learnedWindows;
    }

    public boolean isReady() {
        return ready;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
