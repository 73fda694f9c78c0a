/*
 * Keeps a short rolling history of vertical readings and opens a capture when a reading crosses
 * the candidate threshold, when an auxiliary reading does, or when the detector reports phone
 * handling. The capture starts with that history and keeps growing until it is POST_MS old.
 * observe takes each sample and returns the completed Snapshot on the first sample after that age,
 * while finish closes an open capture on demand. Candidates are spaced at least CANDIDATE_GAP_MS
 * apart and capped per minute and per drive, and refused ones are counted in dropped. During a
 * capture the peak, time and context follow the largest magnitude, but an accepted detection fixes
 * the reason until phone handling overrides it.
 */
package com.sylenor.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded, diagnostic-only pre-trigger capture around impact candidates.
 */
public final class ImpactDiagnostics {
    /**
     * Times are sensor milliseconds, and the per-minute cap uses 60 s buckets of sensor time.
     */
    public static final long CANDIDATE_GAP_MS = 5_000L;
    public static final long PRE_MS = 400L;
    public static final long POST_MS = 400L;
    public static final long TRACE_STEP_MS = 20L;
    public static final float CANDIDATE_THRESHOLD = 2.4f;
    public static final int MAX_PER_MINUTE = 12;
    public static final int MAX_PER_DRIVE = 600;

    /**
     * One sampled trace point; observe rounds the vertical value to three decimals before storing
     * it.
     */
    public static final class Point {
        public final long time;
        public final float vertical;

        public Point(long time, float vertical) {
            this.time = time;
            this.vertical = vertical;
        }
    }

    public static final class Context {
        public final Double lat;
        public final Double lon;
        public final Double accuracy;
        public final float speed;
        public final String state;
        public final Map<String, Object> handling;
        public final Map<String, Object> sensors;

        public Context(Double lat, Double lon, Double accuracy, float speed, String state) {
            this(lat, lon, accuracy, speed, state, Collections.<String, Object>emptyMap());
        }

        public Context(Double lat, Double lon, Double accuracy, float speed, String state,
                       Map<String, Object> handling) {
            this(lat, lon, accuracy, speed, state, handling, Collections.<String, Object>emptyMap());
        }

        public Context(Double lat, Double lon, Double accuracy, float speed, String state,
                       Map<String, Object> handling, Map<String, Object> sensors) {
            this.lat = lat;
            this.lon = lon;
            this.accuracy = accuracy;
            this.speed = speed;
            this.state = state;
            // Both maps are copied into new HashMaps, so later changes to the caller's maps do not
            // alter a stored context.
            this.handling = new HashMap<String, Object>(handling);
            this.sensors = new HashMap<String, Object>(sensors);
        }
    }

    public static final class Snapshot {
        public final long recordedAt;
        public final long peakTime;
        public final float peak;
        public final float threshold;
        public final String reason;
        public final Context context;
        public final List<Point> trace;
        /**
         * Running count of candidates refused by the caps up to the moment this snapshot was
         * taken.
         */
        public final int dropped;

        Snapshot(long recordedAt, long peakTime, float peak, float threshold,
                 String reason, Context context, List<Point> trace, int dropped) {
            this.recordedAt = recordedAt;
            this.peakTime = peakTime;
            this.peak = peak;
            this.threshold = threshold;
            this.reason = reason;
            this.context = context;
            this.trace = trace;
            this.dropped = dropped;
        }
    }

    /**
     * The pre-trigger ring holds at most 24 points spanning at most PRE_MS; trace holds the points
     * of the open capture.
     */
    private final ArrayList<Point> ring = new ArrayList<Point>();
    private final ArrayList<Point> trace = new ArrayList<Point>();
    private long lastSensor = -1L;
    private long lastTrace = -1L;
    /**
     * Sensor time at which the open capture began, or -1 when no capture is open.
     */
    private long started = -1L;
    private long lastCandidate = -1L;
    private long minute = -1L;
    private int minuteCount;
    private int total;
    private int dropped;
    private float peak;
    private long peakTime;
    private long recordedAt;
    private float threshold;
    private String reason;
    private Context context;
    /**
     * True while the capture reason is locked to accepted.
     */
    private boolean startedDetection;

    public Snapshot observe(float vertical, long sensorMs, long now, float threshold,
                            String detectionReason, Context context) {
        return observe(vertical, sensorMs, now, threshold, detectionReason,
                context, 0f);
    }

    public Snapshot observe(float vertical, long sensorMs, long now, float threshold,
                            String detectionReason, Context context,
                            float auxiliaryVertical) {
        // A rejected sample leaves all state untouched, including any open capture.
        if (!Float.isFinite(vertical) || Math.abs(vertical) > 100f
                || sensorMs < 0L || sensorMs <= lastSensor) return null;
        // The old capture is closed before this sample is stored, so a sample at POST_MS or later
        // goes only to the ring and can start a new capture.
        Snapshot finished = started >= 0L && sensorMs - started >= POST_MS
                ? finish() : null;
        // Only a genuinely discontinuous interval resets the pre-trigger buffer.
        if (lastSensor >= 0L && sensorMs - lastSensor > 100L) {
            ring.clear();
            // Clearing lastTrace makes the first sample after the gap be stored at once.
            lastTrace = -1L;
        }
        lastSensor = sensorMs;

        // Points are thinned to one per TRACE_STEP_MS; for example, samples at 0, 5, 12, 20 and 33
        // ms store points at 0 and 20 only.
        if (lastTrace < 0L || sensorMs - lastTrace >= TRACE_STEP_MS) {
            Point point = new Point(sensorMs,
                    Math.round(vertical * 1000f) / 1000f);
            ring.add(point);
            // During a capture the same Point goes into both lists, so the trace keeps growing
            // past PRE_MS while the ring is still trimmed.
            if (started >= 0L) trace.add(point);
            lastTrace = sensorMs;
        }
        // Keep at most PRE_MS and 24 points of pre-trigger history.
        while (!ring.isEmpty() && (sensorMs - ring.get(0).time > PRE_MS
                || ring.size() > 24)) {
            ring.remove(0);
        }

        float magnitude = Math.abs(vertical);
        if (started < 0L && (magnitude >= CANDIDATE_THRESHOLD
                || (Float.isFinite(auxiliaryVertical)
                && Math.abs(auxiliaryVertical) >= CANDIDATE_THRESHOLD)
                || "phone_handling".equals(detectionReason))) {
            // A candidate inside the 5 s gap is ignored and not counted as dropped; one that
            // passes the gap moves lastCandidate even when a cap then refuses it.
            if (lastCandidate < 0L
                    || sensorMs - lastCandidate >= CANDIDATE_GAP_MS) {
                lastCandidate = sensorMs;
                long currentMinute = sensorMs / 60_000L;
                if (minute != currentMinute) {
                    minute = currentMinute;
                    minuteCount = 0;
                }
                // A refused candidate is counted in dropped, and any snapshot that finished on
                // this sample is still returned.
                if (minuteCount >= MAX_PER_MINUTE) {
                    dropped++;
                    return finished;
                }
                if (total >= MAX_PER_DRIVE) {
                    dropped++;
                    return finished;
                }
                minuteCount++;
                total++;

                started = sensorMs;
                peak = magnitude;
                peakTime = sensorMs;
                recordedAt = now;
                this.threshold = threshold;
                reason = detectionReason;
                this.context = context;
                // An accepted reason locks the label from the first sample of the capture.
                startedDetection = "accepted".equals(detectionReason);
                trace.clear();
                // The capture opens with a copy of the current ring, so it includes up to PRE_MS
                // of earlier points, plus this sample if it was stored.
                trace.addAll(ring);
            }
        }
        // Peak tracking below runs only while a capture is open.
        if (started < 0L) return finished;
        // Once accepted, a later larger peak must not relabel the reason.
        if ("accepted".equals(detectionReason)) {
            startedDetection = true;
            reason = "accepted";
        }
        // A larger magnitude moves the peak time, recordedAt, threshold and context to this
        // sample; the reason follows only while it is not locked to accepted.
        if (magnitude > peak) {
            peak = magnitude;
            peakTime = sensorMs;
            recordedAt = now;
            this.threshold = threshold;
            this.context = context;
            if (!startedDetection) reason = detectionReason;
        }
        if (startedDetection
                && "phone_handling".equals(detectionReason)) {
            // Phone handling overrides an accepted detection.
            reason = "phone_handling";
            this.context = context;
            startedDetection = false;
        }
        return finished;
    }

    public Snapshot finish() {
        // Returns null when no capture is open; otherwise the trace is copied, so the returned
        // list does not change with later samples.
        if (started < 0L) return null;
        Snapshot snapshot = new Snapshot(recordedAt, peakTime, peak, threshold,
                reason, context, new ArrayList<Point>(trace), dropped);
        started = -1L;
        trace.clear();
        return snapshot;
    }

    /**
     * Clears the buffers, the timers and every counter, so the per-minute and per-drive caps start
     * over.
     */
    public void reset() {
        ring.clear();
        trace.clear();
        lastSensor = lastTrace = started = lastCandidate = minute = -1L;
        minuteCount = total = dropped = 0;
    }
}
