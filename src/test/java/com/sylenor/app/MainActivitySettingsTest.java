/*
 * Robolectric UI tests for the main screen's one-off and settings paths: the disclosure gate
 * before the first drive, the upload switch, deleting data on the server and the phone, the crash
 * report, the idle reminder and fleet registration. Each test boots a fresh Phone, seeds state
 * through the stores or phone.server, launches the activity and taps controls by their visible
 * label. It then checks both the screen text and the stored values.
 */
package com.sylenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.sylenor.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First run, settings, privacy, reminders, fleet and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySettingsTest {
    private Phone phone;

    @Before
    public void boot() throws Exception {
        phone = new Phone().boot();
    }

    @Test
    public void disclosureBlocksFirstStartUntilAccepted() {
        phone.launch();
        phone.tap("Start Drive");
        assertTrue(phone.shows("Before your first drive"));
        phone.tap("Decline");
        // Declining must neither start the measuring service nor record the disclosure, so the
        // next Start Drive asks again.
        assertNull(phone.service(RoadMeasureService.class));
        assertFalse(StatsStore.disclosureSeen(phone.app));

        phone.tap("Start Drive");
        phone.tap("Accept");
        assertTrue(StatsStore.disclosureSeen(phone.app));
        assertNotNull(phone.service(RoadMeasureService.class));
    }

    @Test
    public void uploadSwitchWritesItsKeyAndAppliesIt() throws Exception {
        phone.network("none");
        BootAndQueueTest.queueBatch(phone, "batch-1");
        phone.launch();
        phone.network("wifi");
        phone.tap("Upload measurements");
        // Reads the preferences file and key by name, so renaming either breaks this check even if
        // AppSettings still works; the default of true makes a missing key fail.
        assertFalse(phone.app.getSharedPreferences("sucky_roads_settings", Context.MODE_PRIVATE)
                .getBoolean("uploads_enabled", true));
        // Switching uploads off while Wi-Fi is up must leave the queued batch untouched.
        assertEquals(1, TelemetryClient.pendingQueueCount(phone.app));

        phone.tap("Upload measurements");
        assertTrue(AppSettings.uploadsEnabled(phone.app));
        // Turning the switch back on must send the waiting batch with no further action.
        assertTrue(phone.await(() -> TelemetryClient.pendingQueueCount(phone.app) == 0));
    }

    @Test
    public void deleteMyDataClearsServerThenPhone() throws Exception {
        String id = StatsStore.installId(phone.app);
        BootAndQueueTest.queueBatch(phone, "batch-1");
        // The network is up here, so phone.server accepts the batch before the activity loads
        // contribution figures based on it.
        assertTrue(phone.await(() -> phone.server.accepted(id).size() == 1));
        StatsStore.save(phone.app, 500f, 1, 7, 3.3f, 1, 0);
        phone.launch();
        assertTrue(phone.await(() -> ContributionClient.cached(phone.app).hasData));

        phone.tap("Delete my data");
        phone.tap("Delete");
        assertTrue(phone.await(() -> phone.shows("deleted from the server and from this phone")));
        // Success means the server copy, the local stats, the upload receipt and the cached
        // contribution are all gone.
        assertTrue(phone.server.accepted(id).isEmpty());
        assertEquals(0, StatsStore.snapshot(phone.app).samples);
        assertEquals("", TelemetryClient.receiptSummary(phone.app));
        assertFalse(ContributionClient.cached(phone.app).hasData);
    }

    @Test
    public void refusedDeletionKeepsLocalData() throws Exception {
        StatsStore.save(phone.app, 500f, 1, 7, 3.3f, 1, 0);
        phone.launch();
        // With phone.server stopped the deletion request fails, and the local 7 samples must
        // survive.
        phone.server.stop();
        phone.tap("Delete my data");
        phone.tap("Delete");
        assertTrue(phone.await(() -> phone.shows("Nothing was deleted")));
        assertEquals(7, StatsStore.snapshot(phone.app).samples);
    }

    @Test
    public void recordedCrashIsShownOnce() {
        StartupGuard.recordCaught(phone.app, new IllegalStateException("sensor exploded"), "test");
        phone.launch();
        assertTrue(phone.shows("sensor exploded"));
        phone.tap("Close");

        phone.launch();
        // After Close, the same recorded crash must not reappear on the next launch.
        assertFalse(phone.shows("sensor exploded"));
    }

    @Test
    public void reminderAfterTenDaysOpensScreenAtStartDrive() throws Exception {
        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        phone.launch();
        // Moving the clock to 11 days crosses the ten-day mark, so one alarm run posts exactly one
        // notification.
        phone.advanceTo(11L * 24 * 60 * 60 * 1000);
        phone.fireAlarms();
        assertEquals(1, phone.notifications().size());

        phone.openNotification();
        assertTrue(phone.shows("Ready for your next drive? Mount your phone, then tap Start Drive"));
    }

    @Test
    public void fleetRegistrationShowsPanelAndSavesMountChoice() throws Exception {
        phone.server.fleetName = "Depot 4";
        phone.launch();
        // The fleet name comes from phone.server, so the panel appears only after registration
        // answers; hence the await.
        assertTrue(phone.await(() -> phone.shows("Depot 4\nIs this phone mounted in the vehicle?")));
        assertTrue(phone.shows("[x] Upload on Wi-Fi only"));

        phone.tap("Mounted in vehicle");
        assertTrue(FleetConfig.hasMountChoice(phone.app));
        assertTrue(FleetConfig.isMounted(phone.app));
        assertTrue(phone.shows("Phone mounted in the vehicle"));
    }
}
