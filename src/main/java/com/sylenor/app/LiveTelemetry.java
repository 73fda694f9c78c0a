/*
 * Holds the latest measurement readings in static volatile fields, so other threads in the process
 * see recent values without locking. Writers call the setters as data arrives, and readers use the
 * matching getters. Each field is written on its own, so a reader may see values from different
 * updates. impactSequence lets a reader notice a new impact even when its magnitude is unchanged.
 */
package com.sylenor.app;

/**
 * Process-local live measurement state shared across the app.
 */
public final class LiveTelemetry {
    private static volatile boolean running;
    private static volatile long lastSensorMs;
    private static volatile float speedMps;
    private static volatile float gpsAccuracyM;
    private static volatile float motionMps2;
    private static volatile float motionX;
    private static volatile float motionY;
    private static volatile float motionZ;
    private static volatile float lastImpactMps2;
    private static volatile long lastImpactMs;
    private static volatile long impactSequence;

    private LiveTelemetry() {}

    public static void setRunning(boolean value) {
        running = value;
        // Stopping zeroes speed and motion magnitude; accuracy, the motion vector and the impact
        // fields keep their last values.
        if (!value) {
            speedMps = 0f;
            motionMps2 = 0f;
        }
    }

    public static boolean isRunning() { return running; }

    public static void sensorReceived() {
        // Stored as wall-clock milliseconds, so staleness checks must compare it with
        // System.currentTimeMillis.
        lastSensorMs = System.currentTimeMillis();
    }

    public static long lastSensorMs() { return lastSensorMs; }

    public static void setLocation(float speed, float accuracy) {
        // Negative inputs are clamped to zero.
        speedMps = Math.max(0f, speed);
        gpsAccuracyM = Math.max(0f, accuracy);
    }

    public static float speedMps() { return speedMps; }
    /**
     * Converts metres per second to miles per hour; for example, 10 m/s reads as about 22.4 mph.
     */
    public static float speedMph() { return speedMps * 2.2369363f; }
    public static float gpsAccuracyM() { return gpsAccuracyM; }

    public static void setMotion(float magnitude) {
        motionMps2 = Math.max(0f, magnitude);
    }

    public static void setMotionVector(float x, float y, float z) {
        motionX = x;
        motionY = y;
        motionZ = z;
    }

    public static float motionX() { return motionX; }
    public static float motionY() { return motionY; }
    public static float motionZ() { return motionZ; }
    public static float motionMps2() { return motionMps2; }

    public static void setImpact(float magnitude) {
        lastImpactMps2 = Math.max(0f, magnitude);
        lastImpactMs = System.currentTimeMillis();
        // Goes up on every impact, so readers can detect repeated impacts of equal magnitude.
        impactSequence++;
    }

    public static float lastImpactMps2() { return lastImpactMps2; }
    public static long lastImpactMs() { return lastImpactMs; }
    public static long impactSequence() { return impactSequence; }

    public static void clearImpact() {
        lastImpactMps2 = 0f;
        lastImpactMs = 0L;
        impactSequence = 0L;
    }
}
