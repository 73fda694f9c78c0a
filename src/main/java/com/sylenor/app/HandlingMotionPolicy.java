/*
 * Decides, sample by sample, whether the phone is being handled, from a tilt angle and a residual
 * tilt rate. The static tiltRate computes the size of a vector's component perpendicular to
 * gravity, and that value is what update takes as residualTiltRate. update integrates the rate
 * over time into accumulated degrees and times how long the angle stays above a limit. It returns
 * a reason string once tilt or angle evidence has held long enough. Its timers are cleared by
 * invalid input, by gaps over 200 ms, or by a change in the mounted flag, so each instance needs
 * one ordered sample stream.
 */
package com.sylenor.app;

/**
 * Detects phone handling from tilt angle and the residual acceleration that is
 * orthogonal to gravity.
 */
public final class HandlingMotionPolicy {
    /**
     * Fields hold sensor milliseconds, and -1 marks a timer as unset.
     */
    private long last = -1L;
    private long angleSince = -1L;
    private long largeSince = -1L;
    private long tiltSince = -1L;
    /**
     * Deadline until which recent tilt evidence lets a held angle confirm handling.
     */
    private long evidenceUntil = -1L;
    private double tiltDegrees = 0d;
    /**
     * Stays null until the first sample, so the first mounted value never counts as a change.
     */
    private Boolean previousMounted;

    public void reset() {
        evidenceUntil = -1L;
        tiltSince = -1L;
        largeSince = -1L;
        angleSince = -1L;
        last = -1L;
        tiltDegrees = 0d;
        previousMounted = null;
    }

    /**
     * Residual acceleration orthogonal to the measured gravity direction.
     */
    public static double tiltRate(double worldX, double worldY, double worldZ,
                                  double gravityX, double gravityY, double gravityZ) {
        if (!Double.isFinite(worldX) || !Double.isFinite(worldY)
                || !Double.isFinite(worldZ) || !Double.isFinite(gravityX)
                || !Double.isFinite(gravityY) || !Double.isFinite(gravityZ)) {
            return -1d;
        }
        // Projects the vector onto the gravity direction and keeps the perpendicular remainder;
        // for example, world (3,0,4) with gravity (0,0,9.8) gives along 4, total 25, residual 9
        // and rate 3.
        double gravity = Math.sqrt(gravityX * gravityX
                + gravityY * gravityY + gravityZ * gravityZ);
        // A near-zero gravity vector gives no usable direction, so -1 signals no rate, just as it
        // does for non-finite input.
        if (!Double.isFinite(gravity) || gravity < 0.01d) return -1d;
        double along = (worldX * gravityX + worldY * gravityY
                + worldZ * gravityZ) / gravity;
        double total = worldX * worldX + worldY * worldY + worldZ * worldZ;
        double residual = total - along * along;
        // Rounding can leave a slightly negative residual when the vector is parallel to gravity,
        // so it is clamped to zero before the square root.
        double rate = Math.sqrt(Math.max(0d, residual));
        return Double.isFinite(rate) ? rate : -1d;
    }

    /**
     * @return the handling reason for this sample, or null.
     */
    public String update(boolean mounted, boolean canConfirm,
                         double tiltAngleDegrees,
                         double residualTiltRate,
                         long sensorMs) {
        // Invalid input clears all state, so one bad sample cannot join two runs of evidence.
        if (sensorMs < 0L || !Double.isFinite(tiltAngleDegrees)
                || tiltAngleDegrees < 0d || tiltAngleDegrees > 180d
                || !Double.isFinite(residualTiltRate)) {
            reset();
            return null;
        }
        // Duplicate or older timestamps are ignored and leave the state unchanged.
        if (last >= 0L && sensorMs <= last) return null;
        // After this reset last is -1, so deltaMs is 0 for the current sample and integration
        // restarts from here.
        if ((last >= 0L && sensorMs - last > 200L) || (previousMounted != null
                && previousMounted != mounted)) {
            reset();
        }
        long deltaMs = last < 0L ? 0L : sensorMs - last;
        last = sensorMs;
        previousMounted = mounted;

        // Integrate residual tilt while its rate stays above the floor.
        if (residualTiltRate >= 0.6d) {
            // The first qualifying sample only starts the clock, and later samples add the rate
            // converted with toDegrees times the elapsed seconds; for example, a rate of 1.0 over
            // 50 ms adds about 2.9 degrees, so three such steps pass 8.
            if (tiltSince < 0L) {
                tiltSince = sensorMs;
                tiltDegrees = 0d;
            } else {
                tiltDegrees += Math.toDegrees(residualTiltRate)
                        * deltaMs / 1000d;
            }
            if (sensorMs - tiltSince >= 100L && tiltDegrees >= 8d) {
                // Keep the tilt evidence valid for a bounded grace period.
                evidenceUntil = sensorMs + 1_200L;
            }
        } else {
            tiltSince = -1L;
            tiltDegrees = 0d;
        }
        // When the caller can confirm, only the 350 ms continued-tilt timer counts, and the angle
        // timers are cleared so they start over afterwards.
        if (canConfirm) {
            angleSince = -1L;
            largeSince = -1L;
            return tiltSince >= 0L && sensorMs - tiltSince >= 350L
                    ? "continued_tilt" : null;
        }
        // An unmounted phone reports sustained tilt without needing the angle check below.
        if (!mounted && tiltSince >= 0L && sensorMs - tiltSince >= 350L) {
            return "sustained_tilt";
        }
        // A mounted phone needs a steeper angle held twice as long: 12 degrees for 700 ms, against
        // 10 degrees for 350 ms.
        if (tiltAngleDegrees >= (mounted ? 12d : 10d)) {
            if (angleSince < 0L) angleSince = sensorMs;
            long required = mounted ? 700L : 350L;
            // A held angle only counts while recent tilt evidence is still valid.
            if (sensorMs - angleSince >= required
                    && sensorMs <= evidenceUntil) {
                return "confirmed_orientation";
            }
        } else {
            angleSince = -1L;
        }
        // An angle of 25 degrees or more held for 1.5 s counts even without recent tilt evidence.
        if (tiltAngleDegrees >= 25d) {
            if (largeSince < 0L) largeSince = sensorMs;
            if (sensorMs - largeSince >= 1_500L) return "large_orientation";
        } else {
            largeSince = -1L;
        }
        return null;
    }
}
