package com.sylenor.app;

/** Decides whether the current accelerometer window may be used for calibration learning. */
public final class CalibrationMotionGate {
    private static final double MIN_MOVING_SPEED_M_S = 2.24;
    private static final double MIN_DERIVED_SPEED_M_S = 2.24;
    private static final double MAX_COARSE_BUMP_G = 2.5;
    private static final double MAX_SPEED_M_S = 65.0;
    private static final double MAX_ACCURACY_M = 25.0;
    private static final double MAX_RMS_G = 2.5;

    private boolean confirmedMoving;
    private boolean windowEligible = true;

    /**
     * Records whether this GPS fix shows plausible vehicle motion, judged by its reported speed,
     * both accuracies, the sample interval, the displacement-derived speed and the fix RMS.
     */
    public void confirmFix(
            double reportedSpeedMeters,
            double previousAccuracyMeters,
            double currentAccuracyMeters,
            double sampleSeconds,
            double displacementMeters,
            double fixRmsG
    ) {
        // A zero interval gives an infinite or NaN speed, and a negative displacement gives a
        // negative one; the range checks below reject both.
        double derivedSpeedMeters = displacementMeters / sampleSeconds;
        // Reported and derived speed must both lie in 2.24–65 m/s. NaN accuracies or RMS fail
        // their comparisons and so also clear the flag.
        confirmedMoving = Double.isFinite(reportedSpeedMeters)
                && reportedSpeedMeters >= MIN_MOVING_SPEED_M_S
                && reportedSpeedMeters <= MAX_SPEED_M_S
                && previousAccuracyMeters >= 0.0
                && previousAccuracyMeters <= MAX_ACCURACY_M
                && currentAccuracyMeters >= 0.0
                && currentAccuracyMeters <= MAX_ACCURACY_M
                && sampleSeconds >= 0.2
                && sampleSeconds <= 3.0
                && Double.isFinite(displacementMeters)
                && derivedSpeedMeters >= MIN_DERIVED_SPEED_M_S
                && derivedSpeedMeters <= MAX_SPEED_M_S
                && fixRmsG >= 0.0
                && fixRmsG <= MAX_COARSE_BUMP_G;
    }

    /** Marks the current window ineligible unless this sample is trusted, confirmed moving,
     *  at a plausible speed and within the RMS limit. */
    public void observeSample(
            double rmsG,
            double smoothedSpeedMeters,
            boolean movementSupportTrusted
    ) {
        // The &= makes a failure sticky: one bad sample spoils the window until resetWindow.
        // confirmedMoving reflects only the latest confirmFix.
        windowEligible &= movementSupportTrusted
                && confirmedMoving
                && rmsG >= 0.0
                && rmsG <= MAX_RMS_G
                && Double.isFinite(smoothedSpeedMeters)
                && smoothedSpeedMeters >= MIN_MOVING_SPEED_M_S
                && smoothedSpeedMeters <= MAX_SPEED_M_S;
    }

    public boolean canLearn() {
        return windowEligible;
    }

    /** Starts a fresh window. */
    public void resetWindow() {
        windowEligible = true;
    }

    /** Clears the motion confirmation and the window state. */
    public void reset() {
        confirmedMoving = false;
        resetWindow();
    }
}
