/*
 * Robolectric tests that run RoadMeasureService against scripted sensor and GPS input from the
 * Phone harness and check what reaches StatsStore, RecentDriveStore and phone.server. start grants
 * fine location and starts the service in the foreground. drive then feeds a level, still phone at
 * 12 m/s and lets ten seconds pass, and spike adds a short vertical jolt. stop sends ACTION_STOP
 * and waits for the service to end, and by then the drive's batch has been submitted.
 */
package com.sylenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.SensorManager;

import com.sylenor.stubs.Phone;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadMeasureServiceTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone().boot();
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.app.startForegroundService(new Intent(phone.app, RoadMeasureService.class));
        phone.pump();
    }

    /** A level phone at rest in a car driving north at 12 m/s. */
    private void drive() throws Exception {
        // Gravity and raw acceleration both read 9.81 on z, with zero linear acceleration and an
        // identity rotation, so the phone is level and not being handled.
        phone.step("gravity", "0 0 9.81");
        phone.step("accel", "0 0 9.81");
        phone.step("linear", "0 0 0");
        phone.step("rotation", "0 0 0 1");
        phone.step("gps", "51.5 -0.12 12 5");
        phone.advanceTo(10_000);
    }

    private void spike(long at) throws Exception {
        phone.advanceTo(at);
        // 45 m/s² on z for 60 ms, about 35 above gravity, is the jolt; the 2 s tail gives the peak
        // time to be processed before the next step.
        phone.step("accel", "0 0 45");
        phone.advanceTo(at + 60);
        phone.step("accel", "0 0 9.81");
        phone.advanceTo(at + 2_000);
    }

    private void stop() throws Exception {
        phone.app.startService(new Intent(phone.app, RoadMeasureService.class)
                .setAction(RoadMeasureService.ACTION_STOP));
        assertTrue(phone.await(() -> phone.service(RoadMeasureService.class) == null));
    }

    private List<JSONObject> accepted() {
        return phone.server.accepted(StatsStore.installId(phone.app));
    }

    private static long count(List<JSONObject> events, String type) {
        return events.stream().filter(e -> type.equals(e.optString("type"))).count();
    }

    @Test
    public void driveGivesSamplesDistanceImpactAndAcceptedBatch() throws Exception {
        // Before any input the service waits for GPS; the first fix and steady motion move it to
        // measuring.
        assertEquals("gps", StatsStore.snapshot(phone.app).measurementState);
        drive();
        assertEquals("measuring", StatsStore.snapshot(phone.app).measurementState);
        // A road that keeps the phone at about 0.3 g vertical: calibration learns from it.
        phone.step("accel", "0 0 12.8");
        phone.advanceTo(25_000);
        assertTrue(StatsStore.snapshot(phone.app).calibrationReady);
        spike(26_000);
        stop();

        StatsStore.Snapshot s = StatsStore.snapshot(phone.app);
        assertEquals("stopped", s.measurementState);
        assertTrue(s.samples >= 20);
        assertTrue(s.distanceMeters > 100);
        // Exactly one impact is stored and one impact event accepted, and every stored sample also
        // reached the server.
        assertEquals(1, s.impacts);
        assertEquals(1, s.uploadsOk);
        List<JSONObject> events = accepted();
        assertEquals(s.samples, count(events, "road_sample"));
        assertEquals(1, count(events, "impact"));
        assertTrue(RecentDriveStore.summary(phone.app).contains("All batches uploaded"));
    }

    @Test
    public void handlingTiltDuringSpikeRecordsNoImpact() throws Exception {
        drive();
        // Linear acceleration of 3 on x just before the spike marks the phone as handled, so the
        // spike is reported with reason phone_handling rather than counted.
        phone.step("linear", "3 0 0");
        spike(10_400);
        stop();

        assertEquals(0, StatsStore.snapshot(phone.app).impacts);
        assertTrue(accepted().stream().anyMatch(e -> "phone_handling".equals(e.optString(
                "reason"))));
    }

    @Test
    public void orientationChangeRestartsCalibration() throws Exception {
        // Seeds a ready calibration, then restarts the service so that it starts from the stored
        // values.
        StatsStore.setCalibration(phone.app, true, 0.3f, 0.9f, 40);
        stop();
        phone.app.startForegroundService(new Intent(phone.app, RoadMeasureService.class));
        phone.pump();
        phone.step("gravity", "0 0 9.81");
        phone.step("linear", "0 0 0");
        phone.advanceTo(1_000);
        assertTrue(StatsStore.snapshot(phone.app).calibrationReady);
        // Gravity (0, 6, 7.7) tilts the phone about 38° from level (acos(7.7 / 9.76)), which must
        // discard the calibration and its window count.
        phone.step("gravity", "0 6 7.7");
        phone.advanceTo(3_000);

        StatsStore.Snapshot s = StatsStore.snapshot(phone.app);
        assertFalse(s.calibrationReady);
        assertEquals(0, s.calibrationWindows);
    }

    @Test
    public void stalledSensorsAreRecovered() {
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        // No sensor events arrive for 30 s, so the collector recovers once and registers the
        // service as a listener again.
        phone.advanceTo(30_000);

        assertEquals(1, StatsStore.collectorRecoveries(phone.app));
        assertTrue(shadowOf(sensors).hasListener(phone.service(RoadMeasureService.class)));
    }

    @Test
    public void stopWithoutNetworkLeavesBatchQueued() throws Exception {
        drive();
        // The network is cut only after driving, so the upload at stop fails and the batch stays
        // queued.
        phone.network("none");
        stop();

        assertEquals(1, TelemetryClient.pendingQueueCount(phone.app));
        assertEquals(1, StatsStore.snapshot(phone.app).uploadsFailed);
        assertTrue(RecentDriveStore.summary(phone.app).contains("1 batch still queued"));
        assertTrue(accepted().isEmpty());
    }
}
