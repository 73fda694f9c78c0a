/*
 * Decides whether a drive may start at once from GPS and sensor readings. A first gate needs ready
 * sensors, a smoothed speed of 3.58–65 m/s, accuracy of at most 25 m and a coarse RMS of at most
 * 2.5 g. A finite jitter estimate of zero or more then decides alone. Non-finite jitter is
 * rejected by the gate, so the single-fix fallback is reached only with a negative jitter value.
 * The fallback compares the displacement-derived speed with the smoothed speed.
 */
package com.sylenor.app;

/** Checks whether a drive may start immediately from current GPS and sensor evidence. */
public final class DrivingMotionPolicy {
    private DrivingMotionPolicy() {
    }

    public static boolean canStartImmediately(
            boolean requiredSensorsReady,
            double smoothedSpeedMetersPerSecond,
            double speedJitterMetersPerSecond,
            double accuracyMeters,
            double coarseFixRmsG,
            double singleFixSpeedMetersPerSecond,
            double singleFixAccuracyMeters,
            double sampleSeconds,
            double displacementMeters
    ) {
        double minimumStartSpeedMetersPerSecond = 3.58;
        double minimumTrustedSpeedMetersPerSecond = 2.24;
        double maximumSpeedMetersPerSecond = 65.0;
        double maximumAccuracyMeters = 25.0;
        double maximumCoarseInputG = 2.5;
        double maximumJitterMetersPerSecond = 1.5;
        double doubleSampleJitterFactor = 2.0;
        double relativeSpeedTolerance = 0.5;
        double maximumAbsoluteSpeedToleranceMetersPerSecond = 3.0;

        // The !(x >= a) form also rejects NaN, which a plain x < a test would let through.
        if (!requiredSensorsReady
                || !Double.isFinite(speedJitterMetersPerSecond)
                || !Double.isFinite(smoothedSpeedMetersPerSecond)
                || smoothedSpeedMetersPerSecond < minimumStartSpeedMetersPerSecond
                || smoothedSpeedMetersPerSecond > maximumSpeedMetersPerSecond
                || !(accuracyMeters >= 0.0)
                || !(accuracyMeters <= maximumAccuracyMeters)
                || !(coarseFixRmsG >= 0.0)
                || !(coarseFixRmsG <= maximumCoarseInputG)
        ) return false;

        // With a jitter estimate, require low jitter and a speed that stays above
        // the trusted minimum after subtracting twice the jitter.
        if (speedJitterMetersPerSecond >= 0.0
                && Double.isFinite(speedJitterMetersPerSecond)
        ) {
            // Example: smoothed 6.0 with jitter 1.0 leaves 4.0 ≥ 2.24 and passes; smoothed 4.0
            // with jitter 1.0 leaves 2.0 and fails.
            return speedJitterMetersPerSecond <= maximumJitterMetersPerSecond
                    && smoothedSpeedMetersPerSecond
                    - doubleSampleJitterFactor * speedJitterMetersPerSecond
                    >= minimumTrustedSpeedMetersPerSecond;
        }

        // Without a jitter estimate, fall back to a single fix whose
        // displacement-derived speed agrees with the smoothed speed.
        double derivedSpeedMetersPerSecond = displacementMeters / sampleSeconds;
        // A sample interval below 0.2 s fails here, so a zero interval that divided to infinity or
        // NaN is always rejected.
        if (!Double.isFinite(singleFixSpeedMetersPerSecond)
                || singleFixSpeedMetersPerSecond < minimumStartSpeedMetersPerSecond
                || singleFixSpeedMetersPerSecond > maximumSpeedMetersPerSecond
                || !(singleFixAccuracyMeters >= 0.0)
                || !(singleFixAccuracyMeters <= maximumAccuracyMeters)
                || !(sampleSeconds >= 0.2)
                || !(sampleSeconds <= 3.0)
                || !Double.isFinite(displacementMeters)
                || displacementMeters < 0.0
                || !(derivedSpeedMetersPerSecond >= minimumTrustedSpeedMetersPerSecond)
                || !(derivedSpeedMetersPerSecond <= maximumSpeedMetersPerSecond)
        ) {
            return false;
        }

        // Tolerance is the larger of 3 m/s and half the smoothed speed. At 10 m/s it is 5, so a
        // derived 7 m/s agrees; at 4 m/s it is 3.
        double reportedSpeedToleranceMetersPerSecond = Math.max(
                maximumAbsoluteSpeedToleranceMetersPerSecond,
                relativeSpeedTolerance * smoothedSpeedMetersPerSecond);
        return Math.abs(derivedSpeedMetersPerSecond - smoothedSpeedMetersPerSecond)
                <= reportedSpeedToleranceMetersPerSecond;
    }
}
