/*
 * Robolectric UI tests for the drive screen: status lines built from stored and live figures, the
 * Start/Stop Drive button, manual upload with its receipt, the server contribution line and the
 * movement dial toggle. Tests seed StatsStore, LiveTelemetry or the upload queue before launch,
 * then assert on visible text.
 */
package com.sylenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sylenor.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drive screen: status, the drive button, uploads, contribution and the live view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Phone phone;

    @Before
    public void boot() throws Exception {
        phone = new Phone().boot();
    }

    /**
     * Depth-first search of the view tree; returns the first view of the given type, or null when
     * there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void statusShowsStoredAndLiveFigures() {
        StatsStore.resetDrive(phone.app);
        StatsStore.setMeasurementState(phone.app, "measuring");
        // 3218.688 m is exactly 2 × 1609.344 m, giving "Distance: 2.00 miles"; 3 and 40 show as
        // impacts and samples, and the worst value 5.0 shows as Suck Level 4.
        StatsStore.save(phone.app, 3218.688f, 3, 40, 5.0f, 0, 0);
        // A live speed of 10 m/s is about 22.4 mph and shows as 22 mph, next to the 4 m accuracy.
        LiveTelemetry.setLocation(10f, 4f);
        phone.launch();

        assertTrue(phone.shows("State: Measuring"));
        assertTrue(phone.shows("Speed: 22 mph · GPS accuracy 4 m"));
        assertTrue(phone.shows("Distance: 2.00 miles"));
        assertTrue(phone.shows("Samples: 40 · impacts: 3"));
        assertTrue(phone.shows("Worst: Suck Level 4 (Really Sucky)"));
    }

    @Test
    public void driveButtonStartsAndStopsTheService() throws Exception {
        // Marking the disclosure as seen skips the first-run dialog, so Start Drive starts the
        // service directly.
        StatsStore.setDisclosureSeen(phone.app);
        phone.launch();
        phone.tap("Start Drive");
        assertNotNull(phone.service(RoadMeasureService.class));
        assertTrue(phone.shows("Stop Drive"));

        phone.tap("Stop Drive");
        // Stopping is asynchronous, so the test waits for the service to go away before checking
        // the button label and the state.
        assertTrue(phone.await(() -> phone.service(RoadMeasureService.class) == null));
        assertTrue(phone.shows("Start Drive"));
        assertTrue(phone.shows("State: Stopped"));
    }

    @Test
    public void uploadNowSendsQueuedBatchAndShowsReceipt() throws Exception {
        phone.network("none");
        BootAndQueueTest.queueBatch(phone, "batch-1");
        phone.launch();
        // No network at submit time leaves the batch queued, and that produces this headline.
        assertTrue(phone.shows("Saved on phone — waiting for internet"));

        phone.network("wifi");
        phone.tap("Upload now");
        assertTrue(phone.await(() -> phone.shows("Last upload: 1 measurements accepted, 0 excluded")));
        assertTrue(phone.shows("No saved batches waiting"));
        assertEquals(1, phone.server.accepted(StatsStore.installId(phone.app)).size());
    }

    @Test
    public void contributionShowsServerFigures() throws Exception {
        BootAndQueueTest.queueBatch(phone, "batch-1");
        assertTrue(phone.await(() -> TelemetryClient.pendingQueueCount(phone.app) == 0));
        phone.launch();

        assertTrue(phone.await(() -> phone.shows("1 road measurements accepted · 0 possible rough"
                + " spots")));
        assertTrue(ContributionClient.cached(phone.app).hasData);
    }

    @Test
    public void movementDialFollowsItsSetting() {
        phone.launch();
        View dial = find(phone.screen.get().getWindow().getDecorView(), MovementDotView.class);
        // The dial starts hidden and becomes visible only once its setting is switched on.
        assertEquals(View.GONE, dial.getVisibility());

        phone.tap("Show movement dial");
        assertTrue(AppSettings.showMovement(phone.app));
        assertEquals(View.VISIBLE, dial.getVisibility());
    }
}
