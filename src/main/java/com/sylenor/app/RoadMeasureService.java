/*
 * Measures a drive as a foreground service: onStartCommand always calls startForeground, then
 * starts a drive once, until a stop action ends it. Gravity and rotation-vector readings keep the
 * orientation state; linear acceleration feeds the live display and phone-handling detection;
 * accelerometer readings are projected onto gravity to drive impact tracking, diagnostics and
 * one-second roughness windows. Location fixes smooth speed, decide when measuring begins and add
 * distance. Every event joins a JSON batch that is saved on each add and submitted at 60 events or
 * 60 seconds; a stop submits the last batch and records the drive once that upload has answered.
 */
package com.sylenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that measures a drive: sensors and location in, road samples, impacts and
 * diagnostics out, spooled in batches through TelemetryClient.
 */
public class RoadMeasureService extends Service implements SensorEventListener, LocationListener {
    public static final String ACTION_STOP = "com.sylenor.app.STOP";
    public static final String ACTION_STATUS = "com.sylenor.app.STATUS";
    private static final String CHANNEL = "drive_recording";
    private static final int NOTIFICATION_ID = 64020;
    /**
     * Types without a default sensor on the phone are skipped when registering.
     */
    private static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR};
    /** Sensor time covered by one roughness window. */
    private static final long WINDOW_MS = 1_000L;
    /** A batch is submitted once it holds this many events, or once its first event is this old. */
    private static final int BATCH_MAX_EVENTS = 60;
    private static final long BATCH_MAX_AGE_MS = 60_000L;
    /** Period of the stalled-sensor and batch-age check. */
    private static final long CHECK_MS = 5_000L;
    /** A window is located by a fix at most this old. */
    private static final long FIX_CURRENT_MS = 10_000L;
    /** Sensor comparison kept with an impact, before the peak's window closed. */
    private static final long IMPACT_CONTEXT_MS = 1_000L;
    /** Weight of a new fix in the smoothed speed and its jitter. */
    private static final double SMOOTHING = 0.5;
    /** Accepted fixes needed before the jitter counts as an estimate. */
    private static final int JITTER_FIXES = 3;
    /**
     * Divisor that turns m/s² into g throughout.
     */
    private static final float G = SensorComparison.GRAVITY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CalibrationMotionGate gate = new CalibrationMotionGate();
    private final TripLocationPolicy tripPolicy = new TripLocationPolicy();
    private final HandlingMotionPolicy handling = new HandlingMotionPolicy();
    private final ImpactPeakTracker tracker = new ImpactPeakTracker();
    private final ImpactDiagnostics diagnostics = new ImpactDiagnostics();
    private final SensorComparison comparison = new SensorComparison();
    /**
     * Rebuilt for each drive in startDrive from the stored calibration figures.
     */
    private AutomaticCalibration calibration;
    private SensorManager sensors;
    /**
     * running spans start to stop; measuring turns true only after a fix lets DrivingMotionPolicy
     * start measuring, and gates samples, impacts and distance.
     */
    private boolean running;
    private boolean measuring;
    private long startedAtMs;

    // Latest gravity (sensor ms), the gravity direction from the rotation vector, and the gravity
    // direction the tilt angle is measured against.
    private final float[] gravity = new float[3];
    private final float[] rotationGravity = new float[3];
    /**
     * The first gravity reading, replaced after a phone-orientation change; the tilt angle passed
     * to handling detection is measured from it.
     */
    private float[] referenceGravity;
    /**
     * Stays -1 until the first gravity reading, which blocks measuring from starting.
     */
    private long gravityMs = -1L;
    /**
     * Non-null while the phone is being handled: diagnostics are labelled phone_handling and the
     * calibration gate is told not to learn from the sample.
     */
    private String handlingReason;

    // Wall-clock times for the stalled-sensor check.
    private long lastMotionMs;
    private long lastGravityMs;
    private long lastLinearMs;
    private long lastRoadSampleMs;
    private long lastRecoveryMs;
    /**
     * Counts recoveries in a row; cleared once motion arrives after the latest recovery.
     */
    private int recoveryAttempts;

    // The open window, and the samples since the last fix.
    private long windowStartMs = -1L;
    private double windowSquares;
    private int windowCount;
    private float windowPeak;
    private double fixSquares;
    private int fixCount;

    private Location lastFix;
    private long lastFixMs;
    private int fixes;
    private double smoothedSpeed;
    private double deviation;
    /**
     * -1 until JITTER_FIXES accepted fixes exist.
     */
    private double speedJitter = -1d;

    private float distance;
    private int samples;
    private int impacts;
    private float worst;
    private int uploadsOk;
    private int uploadsFailed;

    /**
     * Each batch has its own ID, under which its events are saved and then submitted.
     */
    private String batchId = UUID.randomUUID().toString();
    private JSONArray events = new JSONArray();
    private long batchStartedMs;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkCollector();
            handler.postDelayed(this, CHECK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop is not restarted by the system after the process ends.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopDrive();
            return START_NOT_STICKY;
        }
        // Every startForegroundService call must be answered with startForeground.
        showForeground();
        // Repeated start commands keep the running drive instead of resetting its figures.
        if (!running) startDrive();
        // If the system recreates the service, it may deliver a null intent, which takes the start
        // path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running) {
            // Ended without a stop: the spooled batch stays for the next queue pass.
            running = false;
            release();
            // Passes the current batch ID to TelemetryClient so its saved events stay for a later
            // queue pass.
            TelemetryClient.releasePendingEvents(batchId);
            StatsStore.setRunning(this, false);
            LiveTelemetry.setRunning(false);
        }
        super.onDestroy();
    }

    private void showForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Drive recording",
                NotificationManager.IMPORTANCE_LOW));
        // The notification opens the main screen; FLAG_IMMUTABLE keeps the intent from being
        // changed by whoever sends it.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_road)
                .setContentTitle("Measuring road roughness")
                .setContentText("Tap to see the drive; Stop Drive ends it.")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // From Android 10, the service declares the location type when it enters the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void startDrive() {
        running = true;
        // The drive figures are reset before the snapshot is read, and the calibration is built
        // from the stored calibration values in that snapshot.
        StatsStore.resetDrive(this);
        StatsStore.setRunning(this, true);
        LiveTelemetry.setRunning(true);
        LiveTelemetry.clearImpact();
        StatsStore.Snapshot saved = StatsStore.snapshot(this);
        calibration = new AutomaticCalibration(saved.calibrationBaseline,
                saved.calibrationWindows, saved.calibrationReady);
        startedAtMs = System.currentTimeMillis();
        registerSensors();
        LocationManager locations = getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            try {
                // Updates at most every second with no distance threshold, delivered on the main
                // looper.
                locations.requestLocationUpdates(provider, 1_000L, 0f, this,
                        Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Without the permission or the provider, the drive keeps waiting for GPS.
            }
        }
        // The first collector check runs CHECK_MS after the start.
        handler.postDelayed(check, CHECK_MS);
        broadcastStatus();
    }

    private void stopDrive() {
        // With no drive running, only stops the service; nothing is submitted or recorded.
        if (!running) {
            stopSelf();
            return;
        }
        running = false;
        release();
        StatsStore.setRunning(this, false);
        LiveTelemetry.setRunning(false);
        StatsStore.setMeasurementState(this, "stopped");
        broadcastStatus();
        // The notification is removed before the final batch's upload answers.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The drive is saved once the last batch's upload answered, so its pending count is true.
        submitBatch(() -> {
            RecentDriveStore.add(this, StatsStore.snapshot(this),
                    TelemetryClient.pendingQueueCount(this));
            broadcastStatus();
            stopSelf();
        });
    }

    private void release() {
        sensors.unregisterListener(this);
        getSystemService(LocationManager.class).removeUpdates(this);
        handler.removeCallbacks(check);
    }

    private void registerSensors() {
        sensors = getSystemService(SensorManager.class);
        // Also used by recovery, which re-registers every available type.
        for (int type : SENSOR_TYPES) {
            Sensor sensor = sensors.getDefaultSensor(type);
            if (sensor != null) {
                sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    private void checkCollector() {
        long now = System.currentTimeMillis();
        // An empty reason means the sensors look healthy; any other reason is recorded, and all
        // listeners are unregistered and registered again.
        String reason = CollectorPolicy.recoveryReason(now, running, startedAtMs, lastMotionMs,
                lastGravityMs, sensors.getDefaultSensor(Sensor.TYPE_GRAVITY) != null,
                lastLinearMs, lastRoadSampleMs, lastRecoveryMs, recoveryAttempts);
        if (!reason.isEmpty()) {
            StatsStore.recordCollectorRecovery(this, reason);
            sensors.unregisterListener(this);
            registerSensors();
            lastRecoveryMs = now;
            recoveryAttempts++;
        } else if (lastMotionMs > lastRecoveryMs) {
            recoveryAttempts = 0;
        }
        // Submitting here covers a batch whose age passes BATCH_MAX_AGE_MS while no new events
        // arrive.
        if (events.length() > 0 && now - batchStartedMs >= BATCH_MAX_AGE_MS) submitBatch(null);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor timestamps are nanoseconds; 12_345_678_901 ns becomes 12_345 ms.
        long ms = event.timestamp / 1_000_000L;
        long now = System.currentTimeMillis();
        float[] v = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GRAVITY:
                System.arraycopy(v, 0, gravity, 0, 3);
                gravityMs = ms;
                lastGravityMs = now;
                // The first gravity reading becomes the tilt reference.
                if (referenceGravity == null) referenceGravity = gravity.clone();
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                float[] matrix = new float[9];
                SensorManager.getRotationMatrixFromVector(matrix, v);
                // The world's up axis in phone coordinates is the matrix's last row.
                for (int i = 0; i < 3; i++) rotationGravity[i] = matrix[6 + i] * G;
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                onLinear(v, ms, now);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                onRaw(v, ms, now);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void onLinear(float[] v, long ms, long now) {
        lastLinearMs = now;
        // Length of the linear-acceleration vector, in m/s², for the live display.
        LiveTelemetry.setMotion((float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        LiveTelemetry.setMotionVector(v[0], v[1], v[2]);
        // Handling detection needs a reference gravity, so it waits for the first gravity reading.
        if (referenceGravity == null) return;
        double rate = HandlingMotionPolicy.tiltRate(v[0], v[1], v[2],
                gravity[0], gravity[1], gravity[2]);
        handlingReason = handling.update(FleetConfig.isMounted(this), measuring,
                angle(referenceGravity, gravity), rate, ms);
        if (handlingReason == null) return;
        // Drops any peak being tracked, so handling is not recorded as an impact.
        tracker.cancel();
        // A reason ending in "orientation" restarts calibration learning and takes the current
        // gravity as the new reference.
        if (handlingReason.endsWith("orientation")) {
            calibration.resetForOrientationChange();
            saveCalibration();
            referenceGravity = gravity.clone();
        }
    }

    private void onRaw(float[] v, long ms, long now) {
        LiveTelemetry.sensorReceived();
        lastMotionMs = now;
        float vertical = RawVerticalMotion.project(v[0], v[1], v[2],
                gravity[0], gravity[1], gravity[2], ms, gravityMs);
        comparison.observe(ms, v[0], v[1], v[2], gravity[0], gravity[1], gravity[2],
                rotationGravity[0], rotationGravity[1], rotationGravity[2],
                SystemClock.elapsedRealtime());
        // The sensor comparison has already seen this reading; only a finite vertical value goes
        // on to impacts and windows.
        if (!Float.isFinite(vertical)) return;
        // Absolute vertical acceleration in g: a reading of 2G gives 2.
        float magnitude = Math.abs(vertical) / G;
        float threshold = calibration.impactThreshold();
        Float peak = tracker.add(magnitude, ms, threshold);
        // Diagnostics work in g, like the impact threshold they are compared with.
        ImpactDiagnostics.Snapshot snapshot = diagnostics.observe(vertical / G, ms, now, threshold,
                handlingReason != null ? "phone_handling" : tracker.lastDecision(),
                new ImpactDiagnostics.Context(lastFix == null ? null : lastFix.getLatitude(),
                        lastFix == null ? null : lastFix.getLongitude(),
                        lastFix == null ? null : (double) lastFix.getAccuracy(),
                        (float) smoothedSpeed, measuring ? "measuring" : "gps"),
                comparison.triggerMagnitude(ms) / G);
        // An impact is recorded only while measuring and only if the calibration accepts the peak.
        if (peak != null && measuring && calibration.shouldRecordImpact(peak)) {
            recordImpact(peak, ms, now);
        }
        if (snapshot != null) addEvent(diagnosticsEvent(snapshot));

        // The first reading opens a window; the reading that reaches WINDOW_MS after the start
        // closes it and is counted in the next window.
        if (windowStartMs < 0L) {
            windowStartMs = ms;
        } else if (ms - windowStartMs >= WINDOW_MS) {
            endWindow(now);
            windowStartMs = ms;
        }
        // The same squares feed both the window and the per-fix RMS used in onLocationChanged.
        windowSquares += magnitude * magnitude;
        windowCount++;
        windowPeak = Math.max(windowPeak, magnitude);
        fixSquares += magnitude * magnitude;
        fixCount++;
        gate.observeSample(magnitude, smoothedSpeed, handlingReason == null);
    }

    private void endWindow(long now) {
        // windowCount is at least one here, since a window only closes after the reading that
        // opened it was counted.
        float rms = (float) Math.sqrt(windowSquares / windowCount);
        // The calibration learns only from windows the motion gate allows; the gate is reset for
        // the next window either way.
        if (gate.canLearn()) {
            calibration.addWindow(rms, windowPeak);
            saveCalibration();
        }
        gate.resetWindow();
        // A sample is written only while measuring and with a fix at most FIX_CURRENT_MS old, so
        // each sample carries a recent position.
        if (measuring && lastFix != null && now - lastFixMs <= FIX_CURRENT_MS) {
            JSONObject sample = located("road_sample", now);
            put(sample, "rms_g", calibration.calibratedSample(rms));
            put(sample, "raw_rms_g", rms);
            put(sample, "peak_g", windowPeak);
            put(sample, "count", windowCount);
            samples++;
            lastRoadSampleMs = now;
            saveCounters();
            StatsStore.setLastSampleMs(this, now);
            DriveReminder.recordActivity(this);
            addEvent(sample);
        }
        windowSquares = 0d;
        windowCount = 0;
        windowPeak = 0f;
    }

    /**
     * Builds an impact event with the sensor comparison from IMPACT_CONTEXT_MS before the peak up
     * to the peak, plus the tracker's RMS and sample count, then updates counters and live state.
     */
    private void recordImpact(float peak, long ms, long now) {
        float magnitude = calibration.impactMagnitude(peak);
        SensorComparison.Window window = comparison.window(ms - IMPACT_CONTEXT_MS, ms);
        JSONArray trace = new JSONArray();
        for (SensorComparison.Point point : window.trace) {
            // Each trace point is a compact array; array writes a non-finite value as null.
            trace.put(array(point.time, point.held, point.live, point.norm, point.angle,
                    point.delay));
        }
        JSONObject sensorsAround = new JSONObject();
        put(sensorsAround, "count", window.count);
        put(sensorsAround, "held_peak", window.heldPeak);
        put(sensorsAround, "live_peak", window.livePeak);
        put(sensorsAround, "held_peak_time", window.heldPeakTime);
        put(sensorsAround, "live_peak_time", window.livePeakTime);
        put(sensorsAround, "max_delay", window.maxDelay);
        put(sensorsAround, "first", window.first);
        put(sensorsAround, "last", window.last);
        put(sensorsAround, "trace", trace);
        JSONObject impact = located("impact", now);
        put(impact, "magnitude_g", magnitude);
        put(impact, "severity", AutomaticCalibration.severity(magnitude));
        put(impact, "rms_g", tracker.completedRms());
        put(impact, "count", tracker.completedSampleCount());
        put(impact, "comparison", sensorsAround);
        impacts++;
        worst = Math.max(worst, magnitude);
        saveCounters();
        StatsStore.setLastImpact(this, now, magnitude);
        // LiveTelemetry takes the magnitude back in m/s².
        LiveTelemetry.setImpact(magnitude * G);
        addEvent(impact);
    }

    private JSONObject diagnosticsEvent(ImpactDiagnostics.Snapshot snapshot) {
        JSONObject event = new JSONObject();
        put(event, "type", "impact_diagnostics");
        put(event, "t", snapshot.recordedAt);
        put(event, "peak_time", snapshot.peakTime);
        put(event, "peak", snapshot.peak);
        put(event, "threshold", snapshot.threshold);
        put(event, "reason", snapshot.reason);
        put(event, "lat", snapshot.context.lat);
        put(event, "lon", snapshot.context.lon);
        put(event, "accuracy", snapshot.context.accuracy);
        put(event, "speed", snapshot.context.speed);
        put(event, "state", snapshot.context.state);
        put(event, "dropped", snapshot.dropped);
        JSONArray trace = new JSONArray();
        for (ImpactDiagnostics.Point point : snapshot.trace) {
            trace.put(array(point.time, point.vertical));
        }
        put(event, "trace", trace);
        return event;
    }

    @Override
    public void onLocationChanged(Location location) {
        boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        float speed = location.getSpeed();
        // Fixes the trip policy rejects change nothing: no live update, smoothing or distance.
        if (!tripPolicy.accept(gps, location.getElapsedRealtimeNanos(),
                SystemClock.elapsedRealtimeNanos(), speed)) {
            return;
        }
        long now = System.currentTimeMillis();
        float accuracy = location.getAccuracy();
        LiveTelemetry.setLocation(speed, accuracy);
        // The leg values stay NaN on the first fix, when there is no previous fix.
        double seconds = Double.NaN;
        double meters = Double.NaN;
        double previousAccuracy = Double.NaN;
        boolean legByGps = false;
        if (lastFix != null) {
            seconds = (location.getElapsedRealtimeNanos() - lastFix.getElapsedRealtimeNanos())
                    / 1e9;
            meters = lastFix.distanceTo(location);
            previousAccuracy = lastFix.getAccuracy();
            legByGps = gps && LocationManager.GPS_PROVIDER.equals(lastFix.getProvider());
        }
        fixes++;
        // The first fix seeds the smoothing. After that, with weight 0.5, a smoothed 10 and a new
        // 14 give off 4 and smoothed 12; the deviation starts as the second fix's off and is
        // smoothed afterwards.
        if (fixes == 1) {
            smoothedSpeed = speed;
        } else {
            double off = Math.abs(speed - smoothedSpeed);
            deviation = fixes == 2 ? off : deviation * (1 - SMOOTHING) + off * SMOOTHING;
            smoothedSpeed = smoothedSpeed * (1 - SMOOTHING) + speed * SMOOTHING;
        }
        speedJitter = fixes >= JITTER_FIXES ? deviation : -1d;
        // RMS of the readings since the previous fix, NaN if there were none; the sums restart for
        // the next leg.
        double fixRms = fixCount > 0 ? Math.sqrt(fixSquares / fixCount) : Double.NaN;
        fixSquares = 0d;
        fixCount = 0;
        gate.confirmFix(speed, previousAccuracy, accuracy, seconds, meters, fixRms);

        // Broadcasts only when GPS first becomes ready or measuring starts.
        boolean changed = !StatsStore.snapshot(this).gpsReady;
        if (!measuring && DrivingMotionPolicy.canStartImmediately(
                gravityMs >= 0L && lastMotionMs > 0L, smoothedSpeed, speedJitter, accuracy,
                fixRms, speed, accuracy, seconds, meters)) {
            measuring = true;
            StatsStore.setMeasurementState(this, "measuring");
            changed = true;
        }
        // Distance counts only while measuring; TripLocationPolicy turns the leg into metres.
        if (measuring) {
            distance += TripLocationPolicy.legMeters(legByGps, seconds, meters,
                    previousAccuracy, accuracy, speed);
            saveCounters();
        }
        lastFix = location;
        lastFixMs = now;
        StatsStore.setGpsReady(this, true);
        StatsStore.setLastGpsMs(this, now);
        if (changed) broadcastStatus();
    }

    /**
     * Needs lastFix; both callers ensure one, since measuring is only set in onLocationChanged,
     * which stores the fix.
     */
    private JSONObject located(String type, long now) {
        JSONObject event = new JSONObject();
        put(event, "type", type);
        put(event, "t", now);
        put(event, "lat", lastFix.getLatitude());
        put(event, "lon", lastFix.getLongitude());
        put(event, "speed", lastFix.getSpeed());
        put(event, "accuracy", lastFix.getAccuracy());
        return event;
    }

    /**
     * The whole open batch is saved again on every add, tagged with the current network type.
     */
    private void addEvent(JSONObject event) {
        long now = System.currentTimeMillis();
        if (events.length() == 0) batchStartedMs = now;
        events.put(event);
        TelemetryClient.NetworkState network = TelemetryClient.networkState(this);
        TelemetryClient.savePendingEvents(this, batchId,
                network.wifi ? "wifi" : network.internet ? "cellular" : "none", events);
        if (events.length() >= BATCH_MAX_EVENTS || now - batchStartedMs >= BATCH_MAX_AGE_MS) {
            submitBatch(null);
        }
    }

    /** Submits the open batch, if it holds events, and runs then once its upload answered. */
    private void submitBatch(Runnable then) {
        // When the batch is empty or not submitted, then runs at once; otherwise it runs after the
        // upload result is posted back. A fresh batch starts in both cases.
        boolean submitted = events.length() > 0 && TelemetryClient.submitPendingEvents(this,
                batchId, result -> handler.post(() -> {
                    if (result.ok) uploadsOk++; else uploadsFailed++;
                    saveCounters();
                    if (then != null) then.run();
                }));
        batchId = UUID.randomUUID().toString();
        events = new JSONArray();
        if (!submitted && then != null) then.run();
    }

    private void saveCounters() {
        StatsStore.save(this, distance, impacts, samples, worst, uploadsOk, uploadsFailed);
    }

    private void saveCalibration() {
        StatsStore.setCalibration(this, calibration.isReady(), calibration.baselineRms(),
                calibration.normalizationFactor(), calibration.learnedWindows());
    }

    private void broadcastStatus() {
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName()));
    }

    /**
     * Angle in degrees between two vectors; clamping keeps rounding from pushing acos outside its
     * range. Equal directions give 0, perpendicular ones 90.
     */
    private static double angle(float[] a, float[] b) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        double norms = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
                * Math.sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]);
        return Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, dot / norms))));
    }

    private static JSONArray array(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            // A non-finite number has no JSON form; it stands as null.
            array.put(value instanceof Number && !Double.isFinite(((Number) value).doubleValue())
                    ? JSONObject.NULL : value);
        }
        return array;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
            // A non-finite number has no JSON form; the field is left out.
        }
    }
}
