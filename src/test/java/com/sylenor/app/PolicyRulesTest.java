/*
 * Plain JUnit checks of the pure decision classes behind measuring and uploading: which location
 * fixes count and how long a leg is, when a drive may start, impact peak tracking, calibration
 * gating, handling detection, collector recovery, upload and wake rules, status text and the
 * reminder. No Android runtime is used; each test feeds chosen inputs and pins the returned
 * decisions and strings.
 */
package com.sylenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the measuring and upload jobs rest on. */
public class PolicyRulesTest {
    /**
     * Scale for the fix timestamps passed to TripLocationPolicy.accept.
     */
    private static final long S = 1_000_000_000L;

    @Test
    public void tripFixesAndLegs() {
        TripLocationPolicy trip = new TripLocationPolicy();
        // The policy keeps state between calls, so order matters: the repeated-fix case reuses the
        // 10 S time of this first accepted fix, and a network fix accepted at 25 S is refused at
        // 11 S.
        assertTrue(trip.accept(true, 10 * S, 10 * S, 12));
        assertFalse("network fix while GPS is recent", trip.accept(false, 11 * S, 11 * S, 12));
        assertFalse("stale fix", trip.accept(true, 12 * S, 23 * S, 12));
        assertFalse("repeated fix", trip.accept(true, 10 * S, 11 * S, 12));
        assertTrue(trip.accept(false, 25 * S, 25 * S, 12));
        // legMeters returns the 12 only when the first flag is set, and 0 for the 1.0 case and for
        // the 200 jump.
        assertEquals(12f, TripLocationPolicy.legMeters(true, 1, 12, 5, 5, 12), 0f);
        assertEquals(0f, TripLocationPolicy.legMeters(false, 1, 12, 5, 5, 12), 0f);
        assertEquals(0f, TripLocationPolicy.legMeters(true, 1, 1, 5, 5, 1.0), 0f);
        assertEquals(0f, TripLocationPolicy.legMeters(true, 1, 200, 5, 5, 12), 0f);
    }

    @Test
    public void driveStartsOnSteadySpeedOrAgreeingFix() {
        assertTrue(DrivingMotionPolicy.canStartImmediately(true, 5, 1.2, 5, 0.1, 0, 0, 0, 0));
        assertFalse(DrivingMotionPolicy.canStartImmediately(true, 5, 1.5, 5, 0.1, 0, 0, 0, 0));
        assertTrue(DrivingMotionPolicy.canStartImmediately(true, 12, -1, 5, 0.1, 12, 5, 1, 12));
        assertFalse("fix disagrees",
                DrivingMotionPolicy.canStartImmediately(true, 12, -1, 5, 0.1, 12, 5, 1, 30));
        assertFalse("sensors not ready",
                DrivingMotionPolicy.canStartImmediately(false, 12, 0.2, 5, 0.1, 0, 0, 0, 0));
    }

    /** Feeds one value every 20 ms from..to and returns the last finished peak. */
    private static Float feed(ImpactPeakTracker tracker, long from, long to, float value) {
        Float finished = null;
        // Steps of 20 ms, inclusive, so 0..280 is 15 samples; every call passes 3.2 as the
        // threshold and keeps only the latest non-null peak.
        for (long t = from; t <= to; t += 20) {
            Float peak = tracker.add(value, t, 3.2f);
            if (peak != null) finished = peak;
        }
        return finished;
    }

    @Test
    public void impactTrackerNeedsValleyAndDropsCancelledExcursion() {
        ImpactPeakTracker tracker = new ImpactPeakTracker();
        // A steady 4 above 3.2 finishes nothing up to 280 ms; at 300 ms the peak 4 is released
        // with no_valley, and a dip to 1 followed by 5 is then accepted.
        assertNull(feed(tracker, 0, 280, 4f));
        assertEquals(4f, feed(tracker, 300, 300, 4f), 0f);
        assertEquals("no_valley", tracker.lastDecision());
        feed(tracker, 320, 380, 1f);
        feed(tracker, 400, 400, 5f);
        assertEquals("accepted", tracker.lastDecision());
        // Cancel drops the excursion in progress, so the following valley releases no peak.
        tracker.cancel();
        assertNull(feed(tracker, 420, 800, 1f));
    }

    @Test
    public void calibrationLearnsOnlyCleanMovingWindows() {
        CalibrationMotionGate gate = new CalibrationMotionGate();
        gate.confirmFix(12, 5, 5, 1, 12, 0.3);
        gate.observeSample(0.3, 12, true);
        assertTrue(gate.canLearn());
        gate.observeSample(0.3, 12, false);
        gate.observeSample(0.3, 12, true);
        assertFalse("one untrusted sample spoils the window", gate.canLearn());
        gate.resetWindow();
        assertTrue(gate.canLearn());

        AutomaticCalibration calibration = new AutomaticCalibration(0.27f, 0, false);
        // Eleven clean windows are not enough and a window with peak 7 is refused; the next clean
        // window makes calibration ready with factor 1.25.
        for (int i = 0; i < 11; i++) assertFalse(calibration.addWindow(0.18f, 1f));
        assertFalse("severe peak", calibration.addWindow(0.18f, 7f));
        assertTrue(calibration.addWindow(0.18f, 1f));
        assertTrue(calibration.isReady());
        assertEquals(1.25f, calibration.normalizationFactor(), 0f);
        calibration.resetForOrientationChange();
        assertEquals(1.0f, calibration.normalizationFactor(), 0f);
    }

    @Test
    public void handlingNeedsHeldTiltAndLargeAnglesWait() {
        HandlingMotionPolicy handling = new HandlingMotionPolicy();
        // Tilt must persist: two updates return null and the third, 400 ms after the first,
        // reports continued_tilt.
        assertNull(handling.update(false, true, 0, 1.0, 0));
        assertNull(handling.update(false, true, 0, 1.0, 200));
        assertEquals("continued_tilt", handling.update(false, true, 0, 1.0, 400));
        handling.reset();
        for (long t = 0; t < 1_500; t += 100) assertNull(handling.update(true, false, 30, 0, t));
        assertEquals("large_orientation", handling.update(true, false, 30, 0, 1_500));
    }

    @Test
    public void collectorRecoveryWaitsForGraceAndBacksOff() {
        // An empty string means no recovery: nothing at 19 999 ms, motion at 30 000 ms, and
        // gravity when the fourth argument is 29 000.
        assertEquals("", CollectorPolicy.recoveryReason(19_999, true, 1, 0, 0, true, 0, 0, 0, 0));
        assertEquals("motion",
                CollectorPolicy.recoveryReason(30_000, true, 1, 0, 0, true, 0, 0, 0, 0));
        assertEquals("gravity",
                CollectorPolicy.recoveryReason(30_000, true, 1, 29_000, 0, true, 0, 0, 0, 0));
        // Non-zero last two arguments, 10 000 and 2, hold recovery back even at 100 000 ms.
        assertEquals("", CollectorPolicy.recoveryReason(100_000, true, 1, 0, 0, true, 0, 0,
                10_000, 2));
        assertEquals(300_000L, CollectorPolicy.recoveryDelayMs(9));
        assertFalse(CollectorPolicy.mayResetDisplay(false, true));
    }

    @Test
    public void uploadRulesAndHeadlines() {
        assertFalse(PreferencePolicy.canUpload(true, true, true, false));
        assertTrue(PreferencePolicy.canUpload(true, false, true, false));
        assertFalse(PreferencePolicy.keepAwake(true, true, false, true, true));
        assertEquals("Uploading saved road data…",
                StatusText.uploadHeadline(3, true, false, false, true));
        assertEquals("Saved on phone — Wi-Fi has no internet",
                StatusText.uploadHeadline(3, false, false, true, false));
        assertEquals("Upload failed — saved data will retry",
                StatusText.uploadHeadline(3, false, true, true, true));
        // 90 001 − 1 is 90 000 ms, one and a half minutes, shown as 1 min; 25 h is shown as 1 day.
        assertEquals("1 min ago", StatusText.age(0 + 1, 90_001));
        assertEquals("1 day ago", StatusText.age(1, 25 * 3_600_000L + 1));
    }

    @Test
    public void reminderIsDueOnceAfterTenDays() {
        long day = 24 * 3_600_000L;
        // With the third argument at one day, 10 days is not due and 11 days is; a non-zero fourth
        // argument blocks it.
        assertFalse(ReminderPolicy.due(true, false, day, 0, 10 * day));
        assertTrue(ReminderPolicy.due(true, false, day, 0, 11 * day));
        assertFalse("already sent", ReminderPolicy.due(true, false, day, day, 11 * day));
        assertEquals("Suck Level 2 (Getting Sucky)", RecentDriveStore.suckLevel(3.2f));
    }
}
