/*
 * Robolectric tests for what survives a device reboot and for the retry path of the upload queue,
 * each starting from a freshly booted Phone harness. queueBatch spools one road sample under a
 * batch id and submits it at once, so whether the batch stays queued depends on the network the
 * test set before calling it; the other test classes reuse it to seed the queue.
 */
package com.sylenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;

import com.sylenor.stubs.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootAndQueueTest {
    private Phone phone;

    @Before
    public void boot() throws Exception {
        phone = new Phone().boot();
    }

    /** Spools one batch and submits it; returns its id. */
    static String queueBatch(Phone phone, String id) throws Exception {
        JSONObject sample = new JSONObject().put("type", "road_sample").put("t", 1_800_000_000_000L)
                .put("lat", 51.5).put("lon", -0.12).put("speed", 12).put("accuracy", 5)
                .put("rms_g", 0.3);
        // Saving first puts the batch in the pending queue that pendingQueueCount and the retry
        // job read; the submit callback is ignored because the tests check the queue and
        // phone.server instead.
        TelemetryClient.savePendingEvents(phone.app, id, "none", new JSONArray().put(sample));
        TelemetryClient.submitPendingEvents(phone.app, id, result -> { });
        return id;
    }

    @Test
    public void bootClearsDriveDataUnlessTelemetryRuns() throws Exception {
        StatsStore.save(phone.app, 900f, 2, 30, 4f, 1, 0);
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, StatsStore.snapshot(phone.app).samples);

        StatsStore.save(phone.app, 900f, 2, 30, 4f, 1, 0);
        // With telemetry marked running, the same boot broadcast must keep the 30 samples; the
        // flag is static, so it is cleared afterwards to stop it leaking into later tests.
        LiveTelemetry.setRunning(true);
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(30, StatsStore.snapshot(phone.app).samples);
        LiveTelemetry.setRunning(false);
    }

    @Test
    public void retryJobUploadsQueuedBatch() throws Exception {
        phone.network("none");
        queueBatch(phone, "batch-1");
        JobScheduler jobs = phone.app.getSystemService(JobScheduler.class);
        // With no network the submit fails and exactly one retry job is left pending.
        assertTrue(phone.await(() -> jobs.getAllPendingJobs().size() == 1));
        assertEquals(1, TelemetryClient.pendingQueueCount(phone.app));

        phone.network("wifi");
        phone.runJobs();
        assertTrue(phone.await(() -> TelemetryClient.pendingQueueCount(phone.app) == 0));
        assertEquals(1, phone.server.accepted(StatsStore.installId(phone.app)).size());
    }
}
