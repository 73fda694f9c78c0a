/*
 * Keeps a short, time-ordered history of vertical-acceleration estimates made two ways: one
 * projects raw acceleration onto the gravity vector and the other onto the vector passed as
 * rotation. observe appends points with strictly rising times and prunes the history to 1.4 s and
 * 256 entries. triggerMagnitude looks up the held estimate near a trigger, and window summarizes a
 * time span with peaks and a thinned trace of at most 50 points.
 */
package com.sylenor.app;

import java.util.ArrayList;
import java.util.List;

/** Records gravity-derived vertical estimates so a probable event can compare both paths. */
public final class SensorComparison {
    public static final float GRAVITY = 9.80665f;
    public static final long TRACE_STEP_MS = 20L;
    public static final long KEEP_MS = 1400L;
    public static final long FRESH_MS = 50L;

    /**
     * One accepted reading: held and live are the gravity-based and rotation-based vertical
     * estimates, norm is the raw magnitude, angle is the angle in degrees between the two
     * reference vectors, and delay is receipt time minus sample time, floored at zero.
     */
    public static final class Point {
    public final long time;
    public final float held;
    public final float live;
        public final float norm;
        public final float angle;
        public final float delay;

        Point(long time, float held, float live, float norm, float angle, float delay) {
            this.time = time;
            this.held = held;
            this.live = live;
            this.norm = norm;
            this.angle = angle;
            this.delay = delay;
        }
    }

    /**
     * Summary of the ring points within a span, holding absolute peaks of both estimates with
     * their times, the largest delay, and first and last times, which stay -1 when the span is
     * empty.
     */
    public static final class Window {
        public final List<Point> trace;
    public final int count;
    public final float heldPeak;
    public final float livePeak;
        public final float maxDelay;
        public final long first;
        public final long last;
    public final long heldPeakTime;
    public final long livePeakTime;

        Window(List<Point> trace, int count, float heldPeak, float livePeak, float maxDelay,
           long first, long last, long heldPeakTime, long livePeakTime) {
    this.trace = trace;
    this.count = count;
    this.heldPeak = heldPeak;
    this.livePeak = livePeak;
    this.maxDelay = maxDelay;
    this.first = first;
    this.last = last;
    this.heldPeakTime = heldPeakTime;
    this.livePeakTime = livePeakTime;
}
    }

    private final ArrayList<Point> ring = new ArrayList<>();

    public static float vertical(float rawX, float rawY, float rawZ,
            float gravityX, float gravityY, float gravityZ) {
        double norm = Math.sqrt((double) gravityX * gravityX + (double) gravityY * gravityY
                + (double) gravityZ * gravityZ);
        // A near-zero or non-finite reference vector cannot give a direction, so the result is
        // NaN.
        if (!Double.isFinite(norm) || norm < 0.01) return Float.NaN;
        // Subtracts standard gravity so a device at rest reads about zero; raw (0,0,9.80665) with
        // gravity (0,0,9.8) gives 9.80665 − 9.80665 = 0.
        return (float) ((rawX * gravityX + rawY * gravityY + rawZ * gravityZ) / norm - GRAVITY);
    }

    public void observe(long time, float rawX, float rawY, float rawZ,
            float gravityX, float gravityY, float gravityZ,
            float rotationX, float rotationY, float rotationZ,
            long receivedAt) {
        // Duplicate or earlier timestamps are dropped, which keeps the ring sorted by time.
        if (time < 0 || !ring.isEmpty() && time <= ring.get(ring.size() - 1).time) return;
        float gravityEstimate = vertical(rawX, rawY, rawZ, gravityX, gravityY, gravityZ);
        float rotationEstimate = vertical(rawX, rawY, rawZ, rotationX, rotationY, rotationZ);
        float norm = (float) Math.sqrt((double) rawX * rawX + (double) rawY * rawY + (double) rawZ * rawZ);
        double gravityNorm = Math.sqrt((double) gravityX * gravityX
                + (double) gravityY * gravityY + (double) gravityZ * gravityZ);
        double rotationNorm = Math.sqrt((double) rotationX * rotationX
                + (double) rotationY * rotationY + (double) rotationZ * rotationZ);
        double cosine = (gravityX * rotationX + gravityY * rotationY + gravityZ * rotationZ)
                / (gravityNorm * rotationNorm);
        // Clamping stops rounding from pushing the cosine past ±1; a zero-length vector makes the
        // cosine NaN, and the finite check below then rejects the point.
        float divergence = (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosine))));
        float delay = Math.max(0L, receivedAt - time);
        if (!Float.isFinite(gravityEstimate) || !Float.isFinite(rotationEstimate)
                || !Float.isFinite(norm) || !Float.isFinite(divergence)
                || Math.abs(gravityEstimate) > 100f || Math.abs(rotationEstimate) > 100f
                || norm > 150 || delay > 60_000f) return;
        ring.add(new Point(time, gravityEstimate, rotationEstimate, norm, divergence,
                delay));
        // Pruning is relative to the newest time: with KEEP_MS at 1400, a point at 1000 is removed
        // once a point later than 2400 arrives.
        while (!ring.isEmpty() && (time - ring.get(0).time > KEEP_MS || ring.size() > 256)) {
            ring.remove(0);
        }
    }

    public float triggerMagnitude(long triggerTime) {
        for (int i = ring.size() - 1; i >= 0; i--) {
            Point point = ring.get(i);
            if (point.time > triggerTime) continue;
            // Uses the newest point at or before the trigger; if that point is more than 50 ms
            // older, the result is 0 rather than a stale value.
            return triggerTime - point.time <= FRESH_MS ? Math.abs(point.held) : 0f;
        }
        return 0f;
    }

    public Window window(long start, long end) {
        ArrayList<Point> trace = new ArrayList<>();
        int count = 0;
        float heldPeak = 0f;
        float livePeak = 0f;
        float maxDelay = 0f;
        long first = -1;
        long last = -1;
        Point maxHeldPoint = null;
        Point maxLivePoint = null;
        long lastTrace = -1;
        for (Point point : ring) {
            if (point.time < start || point.time > end) continue;
            if (first < 0) first = point.time;
            last = point.time;
            count++;
            // The first in-range point always seeds the peak, and ties keep the earlier point.
            if (maxHeldPoint == null || Math.abs(point.held) > heldPeak) {
                heldPeak = Math.abs(point.held);
                maxHeldPoint = point;
            }
            if (maxLivePoint == null || Math.abs(point.live) > livePeak) {
                livePeak = Math.abs(point.live);
                maxLivePoint = point;
            }
            maxDelay = Math.max(maxDelay, point.delay);
            // Trace points are at least 20 ms apart and capped at 50, so the peaks can fall
            // between them and are added below.
            if (lastTrace < 0 || point.time - lastTrace >= TRACE_STEP_MS) {
                if (trace.size() < 50) {
                    trace.add(point);
                    lastTrace = point.time;
                }
            }
        }
        if (maxHeldPoint != null && !trace.contains(maxHeldPoint)) trace.add(maxHeldPoint);
        if (maxLivePoint != null && !trace.contains(maxLivePoint)) trace.add(maxLivePoint);
        trace.sort((a, b) -> Long.compare(a.time, b.time));
        // Adding both peaks can push the trace to 52 points; this loop removes the latest non-peak
        // points until 50 remain.
        while (trace.size() > 50) {
            for (int i = trace.size() - 1; i >= 0; i--) {
                Point point = trace.get(i);
                if (point != maxHeldPoint && point != maxLivePoint) {
                    trace.remove(i);
                    break;
                }
            }
        }
        // An empty span reports 0 for both peaks and both peak times.
        long heldPeakTime = maxHeldPoint == null ? 0 : maxHeldPoint.time;
        long livePeakTime = maxLivePoint == null ? 0 : maxLivePoint.time;
        return new Window(trace, count, heldPeak, livePeak, maxDelay, first, last,
                heldPeakTime, livePeakTime);
    }

    public void reset() {
        ring.clear();
    }
}
