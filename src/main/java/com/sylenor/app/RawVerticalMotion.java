/*
 * Turns one raw accelerometer reading into a vertical acceleration by projecting it onto a gravity
 * reading. It returns NaN when the two timestamps differ by more than 150 ms, when either
 * timestamp is negative, or when any input is non-finite.
 */
package com.sylenor.app;

/** Projects raw acceleration onto gravity when both readings are close enough in time. */
public final class RawVerticalMotion {
    public static final long MAX_GRAVITY_AGE_MS = 150L;

    private RawVerticalMotion() {
    }

    public static float project(float rawX, float rawY, float rawZ, float gravityX, float gravityY,
            float gravityZ, long accelerometerTime, long gravityTime) {
        if (accelerometerTime < 0 || gravityTime < 0
                || Math.abs(accelerometerTime - gravityTime) > MAX_GRAVITY_AGE_MS
                || !Float.isFinite(rawX) || !Float.isFinite(rawY) || !Float.isFinite(rawZ)
                || !Float.isFinite(gravityX) || !Float.isFinite(gravityY) || !Float.isFinite(gravityZ)) {
            return Float.NaN;
        }
        float value = SensorComparison.vertical(rawX, rawY, rawZ, gravityX, gravityY, gravityZ);
        // Projections beyond ±100 are also turned into NaN, so callers only see bounded finite
        // values.
        return Float.isFinite(value) && Math.abs(value) <= 100f ? value : Float.NaN;
    }
}
