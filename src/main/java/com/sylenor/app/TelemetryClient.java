/*
 * Spools batches of measurements as JSON envelopes in a private queue directory and posts them to
 * a telemetry server, with a JobScheduler job as the fallback when an upload fails.
 * savePendingEvents writes a batch as "<id>.collecting", submitPendingEvents renames it to
 * "<id>.json", logs a local copy and uploads it, and retryQueued later promotes abandoned
 * collecting files and walks the ".json" queue oldest first. Every network request and every queue
 * pass runs on one background thread, so uploads never overlap. Static volatile fields hold the
 * first failure message, the uploading flag and the batch being recorded; two locks guard the
 * collecting files and the retry pass. Upload status lives in a private SharedPreferences file
 * that uploadSnapshot reads for display.
 */
package com.sylenor.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TelemetryClient {
    /**
     * Sent as app_version in every payload and as the version part of each User-Agent header.
     */
    private static final String VERSION = "0.41.0";
    /** System property that points the requests at another server; read at each request. */
    static final String BASE_PROPERTY = "sylenor.telemetry.base";
    private static final String ENDPOINT = "/api/v1/telemetry.php";
    private static final String REGISTER_ENDPOINT = "/api/v1/register-install.php";
    private static final String DELETE_ENDPOINT = "/api/v1/delete-device-data.php";
    /**
     * Directory under getFilesDir holding ".collecting" batches being recorded, ".json" batches
     * waiting to upload, and ".tmp" files briefly while writeFile runs.
     */
    private static final String QUEUE_DIR = "telemetry-queue-v03";
    /**
     * Newline-delimited JSON log with one envelope per submitted batch, kept on the device apart
     * from the queue.
     */
    private static final String LOG_FILE = "road-telemetry-v0.3.ndjson";
    /**
     * 512 KiB, that is 524,288 bytes; when the log has reached this size at append time it is
     * moved to the ".old" name, so at most two generations exist.
     */
    private static final long LOG_MAX_BYTES = 512L * 1024L;
    /**
     * Fixed id, so scheduleRetry can see an existing pending job and cancelRetry can remove it.
     */
    private static final int RETRY_JOB_ID = 7103;
    /**
     * One thread for every upload, registration, deletion request and queue pass, so they run one
     * at a time in submission order and attemptQueuedFile never runs twice at once.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * First failure message since the last clear; each retryQueued pass resets it to empty before
     * it starts.
     */
    private static volatile String lastFailureDetail = "";
    /**
     * True only while post is running; read by uploadSnapshot without locking.
     */
    private static volatile boolean uploading = false;
    /**
     * Batch id whose ".collecting" file is still being written; empty means none, and
     * recoverPendingEvents leaves this batch alone.
     */
    private static volatile String activeCollectingId = "";
    /**
     * Guards activeCollectingId and every rename of a ".collecting" file, so recovery cannot
     * promote a batch mid-save or mid-submit.
     */
    private static final Object COLLECTING_LOCK = new Object();
    private static final Object RETRY_LOCK = new Object();
    /**
     * True from the moment a caller claims a queue pass until that pass has taken its callback
     * list; read and written only under RETRY_LOCK.
     */
    private static boolean retryActive = false;
    /**
     * Callbacks waiting for the running pass; each receives that pass's result once and the list
     * is then cleared.
     */
    private static final ArrayList<RetryCallback> retryCallbacks = new ArrayList<>();

    /**
     * The system property is read on every call, so a change applies to the next request; the path
     * is appended as is, so the base must not end with a slash.
     */
    private static String url(String path) {
        return System.getProperty(BASE_PROPERTY, "https://telemetry.example") + path;
    }

    /**
     * Holds last_failure_ms, storage_error and last_receipt for this class.
     */
    private static SharedPreferences uploadPrefs(Context context) {
        return context.getSharedPreferences("sucky_roads_upload_status", Context.MODE_PRIVATE);
    }

    /**
     * Looks only at the active network; internet is true only when it has both the INTERNET and
     * VALIDATED capabilities, and any exception reports no internet and no Wi-Fi.
     */
    public static NetworkState networkState(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
            boolean wifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean validated = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            return new NetworkState(validated, wifi);
        } catch (Exception ignored) {
            return new NetworkState(false, false);
        }
    }

    /**
     * Joins the user's upload and Wi-Fi-only settings with the live network state; the decision
     * rule is in PreferencePolicy.canUpload.
     */
    public static boolean uploadAllowed(Context context) {
        NetworkState network = networkState(context);
        return PreferencePolicy.canUpload(AppSettings.uploadsEnabled(context), AppSettings.wifiOnly(context),
                network.internet, network.wifi);
    }

    /** Applies the user's upload setting changes immediately. */
    public static void settingsChanged(Context context) {
        // Cancelling first matters because scheduleRetry returns early while a job is pending, so
        // a job built under the old Wi-Fi rule would otherwise keep its network constraint.
        cancelRetry(context);
        // The pass reschedules the job under the new settings if anything is still queued.
        if (AppSettings.uploadsEnabled(context)) retryQueued(context, null);
    }

    public static final class NetworkState {
        public final boolean internet;
        public final boolean wifi;

        NetworkState(boolean internet, boolean wifi) {
            this.internet = internet;
            this.wifi = wifi;
        }
    }

    /**
     * Read-only status for display; pending counts both queued and still-recording batches.
     */
    public static final class UploadSnapshot {
        public final int pending;
        public final long oldestMs;
        public final long lastSuccessMs;
        public final boolean uploading;
        public final boolean internet;
        public final boolean wifi;
        public final boolean failed;
        public final boolean storageError;

        UploadSnapshot(int pending, long oldestMs, long lastSuccessMs, boolean uploading,
                       NetworkState network, boolean failed, boolean storageError) {
            this.pending = pending;
            this.oldestMs = oldestMs;
            this.lastSuccessMs = lastSuccessMs;
            this.uploading = uploading;
            this.internet = network.internet;
            this.wifi = network.wifi;
            this.failed = failed;
            this.storageError = storageError;
        }
    }

    /**
     * Counts ".json" and ".collecting" files, so a batch still being recorded shows as pending;
     * oldestMs is the earliest file time, or 0 when none is found.
     */
    public static UploadSnapshot uploadSnapshot(Context context) {
        File[] files = new File(context.getFilesDir(), QUEUE_DIR)
                .listFiles((dir, name) -> name.endsWith(".json") || name.endsWith(".collecting"));
        if (files == null) files = new File[0];
        long oldest = 0L;
        for (File file : files) {
            long modified = file.lastModified();
            // lastModified gives 0 for a file that vanished after listing, so zero values are
            // skipped rather than taken as the oldest.
            if (modified > 0L && (oldest == 0L || modified < oldest)) oldest = modified;
        }
        long lastSuccess = StatsStore.lastSyncMs(context);
        long lastFailure = uploadPrefs(context).getLong("last_failure_ms", 0L);
        // failed compares timestamps: a failure at 1,000 ms after a success at 900 ms counts as
        // failed, while a later success at 1,200 ms clears it.
        return new UploadSnapshot(files.length, oldest, lastSuccess, uploading, networkState(context),
                lastFailure > 0L && lastFailure >= lastSuccess,
                uploadPrefs(context).getBoolean("storage_error", false));
    }

    /**
     * Only the time is kept; uploadSnapshot compares it with the last success time.
     */
    private static void recordUploadFailure(Context context) {
        uploadPrefs(context).edit().putLong("last_failure_ms", System.currentTimeMillis()).apply();
    }

    private TelemetryClient() {}

    /**
     * Called once on the executor thread after the background upload of a submitted batch.
     */
    public interface Callback {
        void done(Result result);
    }

    /**
     * complete is true only when the pass ended with no ".json" or ".collecting" files left.
     */
    public interface RetryCallback {
        void done(boolean complete);
    }

    /**
     * ok is true only for a 2xx response; any exception reports false.
     */
    public interface DeleteCallback {
        void done(boolean ok);
    }

    /**
     * payloadBytes and attempt are 0 when the attempt stopped before sending; the traffic deltas
     * are the app's measured bytes over the attempt.
     */
    public static final class Result {
        public final boolean ok;
        public final boolean stored;
        public final int payloadBytes;
        public final int estimatedWireBytes;
        public final long measuredTxDelta;
        public final long measuredRxDelta;
        public final int attempt;

        /**
         * Shorter form used throughout; it sets stored to true.
         */
        Result(boolean ok, int payloadBytes, int estimatedWireBytes, long tx, long rx, int attempt) {
            this(ok, payloadBytes, estimatedWireBytes, tx, rx, attempt, true);
        }

        Result(boolean ok, int payloadBytes, int estimatedWireBytes, long tx, long rx, int attempt, boolean stored) {
            this.ok = ok;
            this.stored = stored;
            this.payloadBytes = payloadBytes;
            this.estimatedWireBytes = estimatedWireBytes;
            this.measuredTxDelta = tx;
            this.measuredRxDelta = rx;
            this.attempt = attempt;
        }
    }

    /**
     * Never returns null, so callers can show the text directly.
     */
    public static String lastFailureDetail() { return lastFailureDetail == null ? "" : lastFailureDetail; }

    private static void rememberFailure(String detail) {
        // Keep the first failure detail until it is cleared, so later failures
        // do not overwrite the original cause.
        if (detail != null && !detail.isEmpty() && (lastFailureDetail == null || lastFailureDetail.isEmpty())) {
            lastFailureDetail = detail;
        }
    }

    /**
     * upload_attempt starts at 0 and attemptQueuedFile raises it before each send; sent_at_ms and
     * the measured totals are taken here, when the batch is spooled, and are not refreshed on
     * later attempts.
     */
    private static JSONObject envelope(Context context, String batchUuid,
                                      String networkType, JSONArray events) throws Exception {
        JSONObject env = new JSONObject();
        env.put("batch_uuid", batchUuid);
        env.put("upload_attempt", 0);
        env.put("device_id", StatsStore.installId(context));
        env.put("deletion_token", StatsStore.deletionToken(context));
        env.put("app_version", VERSION);
        env.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        env.put("network_type", networkType);
        env.put("sent_at_ms", System.currentTimeMillis());
        env.put("measured_tx_total", StatsStore.measuredTx(context));
        env.put("measured_rx_total", StatsStore.measuredRx(context));
        env.put("events", events);
        return env;
    }

    /** Durably spool raw measurements before any background upload touches them. */
    public static boolean savePendingEvents(Context context, String batchId,
                                            String networkType, JSONArray events) {
        Context app = context.getApplicationContext();
        synchronized (COLLECTING_LOCK) {
            try {
                File queue = new File(app.getFilesDir(), QUEUE_DIR);
                // A missing directory that cannot be created is thrown so it takes the
                // storage-error path below.
                if (!queue.exists() && !queue.mkdirs()) throw new IOException("queue directory");
                // Set before the write, so it stays set even if the write fails, until submit or
                // release clears it.
                activeCollectingId = batchId;
                writeFile(new File(queue, batchId + ".collecting"),
                        envelope(app, batchId, networkType, events).toString());
                uploadPrefs(app).edit().putBoolean("storage_error", false).apply();
                return true;
            } catch (Exception ignored) {
                uploadPrefs(app).edit().putBoolean("storage_error", true).apply();
                rememberFailure("Phone storage could not save the latest measurement");
                return false;
            }
        }
    }

    /** Moves the collecting batch into the upload queue and uploads it in the background. */
    public static boolean submitPendingEvents(Context context, String batchId,
                                              Callback callback) {
        Context app = context.getApplicationContext();
        final File queued;
        synchronized (COLLECTING_LOCK) {
            File queue = new File(app.getFilesDir(), QUEUE_DIR);
            File source = new File(queue, batchId + ".collecting");
            queued = new File(queue, batchId + ".json");
            try {
                // Renaming within the queue directory swaps names in one step, and the ".json"
                // name makes the batch visible to queueFiles and retry passes.
                Os.rename(source.getAbsolutePath(), queued.getAbsolutePath());
                if (activeCollectingId.equals(batchId)) activeCollectingId = "";
                // The local log copy is read back from the renamed file; a log error is swallowed
                // so the batch still uploads.
                try {
                    appendLocal(app, new JSONObject(readFile(queued)));
                } catch (Exception ignored) {
                }
                uploadPrefs(app).edit().putBoolean("storage_error", false).apply();
            } catch (Exception ignored) {
                uploadPrefs(app).edit().putBoolean("storage_error", true).apply();
                rememberFailure("Phone storage could not prepare the saved batch");
                return false;
            }
        }
        EXECUTOR.execute(() -> {
            Result result = attemptQueuedFile(app, queued);
            // A failed upload leaves the file queued and schedules the retry job.
            if (!result.ok) scheduleRetry(app);
            callback.done(result);
        });
        return true;
    }

    /** Clears the active collecting batch if it is the given one. */
    public static void releasePendingEvents(String batchId) {
        synchronized (COLLECTING_LOCK) {
            if (activeCollectingId.equals(batchId)) activeCollectingId = "";
        }
    }

    /**
     * Reads the last stored receipt summary; when none is stored, parsing the empty default throws
     * and the result is an empty string, and missing counts read as 0.
     */
    public static String receiptSummary(Context context) {
        try {
            JSONObject receipt = new JSONObject(
                    uploadPrefs(context).getString("last_receipt", ""));
            return "Last upload: " + receipt.optInt("accepted") + " measurements accepted, "
                    + receipt.optInt("rejected") + " excluded";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Runs at the start of each queue pass and turns every ".collecting" file except the active
     * one into a ".json" file so it can upload.
     */
    private static void recoverPendingEvents(Context context) {
        synchronized (COLLECTING_LOCK) {
            File queue = new File(context.getFilesDir(), QUEUE_DIR);
            File[] abandoned = queue.listFiles((dir, name) -> name.endsWith(".collecting"));
            if (abandoned == null) return;
            for (File old : abandoned) {
                // Strips the suffix to get the batch id: "abc.collecting" gives "abc".
                String batchId = old.getName().substring(0,
                        old.getName().length() - ".collecting".length());
                if (!batchId.equals(activeCollectingId)) {
                    try {
                        Os.rename(old.getAbsolutePath(),
                                new File(queue, batchId + ".json").getAbsolutePath());
                    } catch (Exception ignored) {
                        // Leave the recording recoverable; next queue pass can retry.
                        uploadPrefs(context).edit().putBoolean("storage_error", true).apply();
                    }
                }
            }
        }
    }

    /** Registers this installation with the server. */
    public static void registerInstallation(Context context) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            if (!networkState(app).internet) return;
            HttpURLConnection connection = null;
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                JSONObject payload = new JSONObject();
                payload.put("device_id", StatsStore.installId(app));
                payload.put("deletion_token", StatsStore.deletionToken(app));
                payload.put("app_version", VERSION);
                payload.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
                payload.put("android_version", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
                payload.put("first_install_ms", info.firstInstallTime);
                payload.put("last_update_ms", info.lastUpdateTime);
                // Counts ".json" and ".collecting" files at send time.
                payload.put("pending_batches", pendingQueueCount(app));
                byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);

                connection = (HttpURLConnection) new URL(url(REGISTER_ENDPOINT)).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "SyleNor-Android/" + VERSION);
                connection.setRequestProperty("X-SyleNor-Beta-Key", "<beta-key>");
                // The body is sent with a fixed Content-Length, which must equal the byte array
                // length written below.
                connection.setFixedLengthStreamingMode(payloadBytes.length);

                try (OutputStream output = connection.getOutputStream()) { output.write(payloadBytes); }
                int status = connection.getResponseCode();
                boolean success = status >= 200 && status < 300;
                // Codes from 200 to 399 are read from the input stream and the rest from the error
                // stream, which can be null; readAll turns null into an empty string.
                String body = readAll(status >= 200 && status < 400 ?
                        connection.getInputStream() : connection.getErrorStream());
                // Only a 2xx response with a non-empty body is handed to
                // FleetConfig.applyRegistration.
                if (success && !body.isEmpty()) {
                    try {
                        FleetConfig.applyRegistration(app, new JSONObject(body));
                    } catch (Exception ignored) {
                        // Registration remains best-effort.
                    }
                }
            } catch (Exception ignored) {
                // Registration is best-effort.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Starts a queue pass and lets every registered callback run once
     * when the pass finishes.
     */
    public static void retryQueued(Context context, RetryCallback callback) {
        Context app = context.getApplicationContext();
        boolean start;
        synchronized (RETRY_LOCK) {
            if (callback != null) retryCallbacks.add(callback);
            start = !retryActive;
            if (start) retryActive = true;
        }
        if (!start) return;

        EXECUTOR.execute(() -> {
            boolean complete = false;
            try {
                // Cleared here so the detail shown after a pass describes only this pass's first
                // failure.
                lastFailureDetail = "";
                recoverPendingEvents(app);
                // The queue is listed once, after recovery, oldest file first.
                for (File file : queueFiles(app)) {
                    // Stops the whole pass rather than skipping one file, since the network or
                    // settings apply to every remaining file.
                    if (!uploadAllowed(app)) break;
                    // A single failed file does not stop the loop; the next file is still tried.
                    attemptQueuedFile(app, file);
                }
                // The active ".collecting" file counts as pending, so a recording in progress
                // makes the pass incomplete and schedules the retry job.
                complete = pendingQueueCount(app) == 0;
                if (!complete) scheduleRetry(app); else cancelRetry(app);
            } finally {
                // Runs even if the pass throws, so retryActive is always reset; otherwise no later
                // pass could start.
                ArrayList<RetryCallback> callbacks;
                synchronized (RETRY_LOCK) {
                    callbacks = new ArrayList<>(retryCallbacks);
                    retryCallbacks.clear();
                    retryActive = false;
                }
                // Callbacks run outside the lock on the executor thread, and one that throws does
                // not stop the rest.
                for (RetryCallback item : callbacks) {
                    try {
                        item.done(complete);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Counts both queued and still-recording batches; returns 0 when the directory does not exist.
     */
    public static int pendingQueueCount(Context context) {
        File[] files = new File(context.getApplicationContext().getFilesDir(), QUEUE_DIR)
                .listFiles((dir, name) -> name.endsWith(".json") || name.endsWith(".collecting"));
        return files == null ? 0 : files.length;
    }

    /**
     * Deletes every regular file in the queue, including ".collecting" and ".tmp" files, then the
     * directory itself, then both logs with their ".old" copies and the stored receipt, and
     * cancels any pending retry job.
     */
    public static void clearLocalFiles(Context context) {
        Context app = context.getApplicationContext();
        File[] files = new File(app.getFilesDir(), QUEUE_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) file.delete();
            }
        }
        File queue = new File(app.getFilesDir(), QUEUE_DIR);
        if (queue.isDirectory()) queue.delete();
        new File(app.getFilesDir(), LOG_FILE).delete();
        new File(app.getFilesDir(), LOG_FILE + ".old").delete();
        new File(app.getFilesDir(), "upload-receipts.ndjson").delete();
        new File(app.getFilesDir(), "upload-receipts.ndjson.old").delete();
        uploadPrefs(app).edit().remove("last_receipt").apply();
        cancelRetry(app);
    }

    /**
     * Uses the id and token passed in, not the stored ones; the callback always runs once on the
     * executor thread, even after an exception.
     */
    public static void deleteUploadedData(Context context, String deviceId,
                                          String deletionToken, DeleteCallback callback) {
        EXECUTOR.execute(() -> {
            boolean ok = false;
            HttpURLConnection connection = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("device_id", deviceId);
                payload.put("deletion_token", deletionToken);
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(url(DELETE_ENDPOINT)).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "SyleNor-Android/" + VERSION);
                connection.setRequestProperty("X-SyleNor-Beta-Key", "<beta-key>");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                int status = connection.getResponseCode();
                // The body is read and discarded; only the status code decides the result.
                readAll(status >= 200 && status < 400
                        ? connection.getInputStream() : connection.getErrorStream());
                ok = status >= 200 && status < 300;
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            callback.done(ok);
        });
    }

    /**
     * Does nothing when a job is already pending, so the first job's constraints stay until
     * cancelRetry; also does nothing while uploads are disabled.
     */
    public static void scheduleRetry(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null || scheduler.getPendingJob(RETRY_JOB_ID) != null) return;
            if (!AppSettings.uploadsEnabled(context)) return;
            // The job survives a reboot, waits at least 15 s, and backs off exponentially from 30
            // s when it asks to be rescheduled.
            JobInfo.Builder builder = new JobInfo.Builder(RETRY_JOB_ID,
                    new ComponentName(context, QueueUploadJobService.class))
                    .setPersisted(true)
                    .setMinimumLatency(15_000L)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // Wi-Fi-only requires a Wi-Fi network with internet; otherwise any connected network
            // lets the job run.
            if (AppSettings.wifiOnly(context)) {
                builder.setRequiredNetwork(new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build());
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
            scheduler.schedule(builder.build());
        } catch (Exception ignored) {
        }
    }

    private static void cancelRetry(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(RETRY_JOB_ID);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing file counts as success, since it was already uploaded and deleted; a disallowed
     * upload or an unreadable file fails and leaves the file in place.
     */
    private static Result attemptQueuedFile(Context context, File file) {
        if (!file.exists()) return new Result(true, 0, 0, 0, 0, 0);
        if (!uploadAllowed(context)) return new Result(false, 0, 0, 0, 0, 0);
        JSONObject payload;
        try {
            payload = new JSONObject(readFile(file));
        } catch (Exception parseError) {
            rememberFailure("Saved batch could not be read: "
                    + parseError.getClass().getSimpleName());
            recordUploadFailure(context);
            return new Result(false, 0, 0, 0, 0, 0);
        }
        // A stored count of 2 gives attempt 3 for this send.
        int attempt = payload.optInt("upload_attempt", 0) + 1;
        // The count is saved before the upload, so a later pass sends the next number; the file
        // keeps its time, so the queue order and its oldest time stay.
        long spooled = file.lastModified();
        // If this rewrite fails the upload still goes out with the new number, but the file keeps
        // the old one.
        try {
            payload.put("upload_attempt", attempt);
            writeFile(file, payload.toString());
            file.setLastModified(spooled);
        } catch (Exception ignored) {}
        Result result = post(context, payload, attempt);
        // Traffic is added to the totals whether or not the upload succeeded.
        if (result.measuredTxDelta > 0L || result.measuredRxDelta > 0L) {
            StatsStore.addMeasuredTraffic(context, result.measuredTxDelta, result.measuredRxDelta);
        }
        // The file is removed only when post saw a 2xx response whose receipt has ok set to true.
        if (result.ok) {
            file.delete();
            StatsStore.setLastSyncMs(context, System.currentTimeMillis());
        }
        return result;
    }

    /**
     * Characters other than letters, digits and hyphens become underscores, so "a b/c" gives
     * "a_b_c"; without a batch_uuid a random UUID names the file, and any failure returns null.
     */
    private static File writeQueue(Context context, JSONObject envelope) {
        try {
            File dir = new File(context.getFilesDir(), QUEUE_DIR);
            if (!dir.exists() && !dir.mkdirs()) return null;
            String id = envelope.optString("batch_uuid", UUID.randomUUID().toString())
                    .replaceAll("[^a-zA-Z0-9-]", "_");
            File file = new File(dir, id + ".json");
            writeFile(file, envelope.toString());
            return file;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only ".json" files, sorted by file time with the oldest first; attemptQueuedFile keeps that
     * time across rewrites.
     */
    private static File[] queueFiles(Context context) {
        File[] files = new File(context.getFilesDir(), QUEUE_DIR)
                .listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        return files;
    }

    /**
     * The size is checked before writing, so the log can pass the cap by one envelope before it is
     * rotated on the next call.
     */
    private static void appendLocal(Context context, JSONObject envelope) {
        try {
            File log = new File(context.getFilesDir(), LOG_FILE);
            if (log.isFile() && log.length() >= LOG_MAX_BYTES) {
                File old = new File(context.getFilesDir(), LOG_FILE + ".old");
                old.delete();
                log.renameTo(old);
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(log, true))) {
                writer.write(envelope.toString());
                writer.newLine();
            }
        } catch (Exception ignored) {
            // A diagnostic log problem must not discard the queued measurement.
        }
    }

    /**
     * Rechecks the settings and network at send time, since they can change after the queue pass
     * checked them; an early refusal returns attempt 0 and no traffic, and records no failure
     * time.
     */
    private static Result post(Context context, JSONObject envelope, int attempt) {
        HttpURLConnection connection = null;
        boolean ok = false;
        byte[] payload = envelope.toString().getBytes(StandardCharsets.UTF_8);
        long txBefore = TrafficStats.getUidTxBytes(Process.myUid());
        long rxBefore = TrafficStats.getUidRxBytes(Process.myUid());
        // Estimate of bytes on the wire: a 10,000-byte payload gives 11,500 unless the receipt
        // supplies estimated_wire_bytes.
        int estimated = payload.length + 1500;
        uploading = true;
        try {
            if (!uploadAllowed(context)) return new Result(false, 0, 0, 0, 0, 0);
            // With Wi-Fi-only on, the request is bound to the active network, and only when that
            // network is Wi-Fi, so it cannot move to mobile data.
            if (!AppSettings.wifiOnly(context)) {
                connection = (HttpURLConnection) new URL(url(ENDPOINT)).openConnection();
            } else {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = manager == null ? null : manager.getActiveNetwork();
                NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return new Result(false, 0, 0, 0, 0, 0);
                }
                connection = (HttpURLConnection) network.openConnection(new URL(url(ENDPOINT)));
            }
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "SyleNor-Android/" + VERSION);
            connection.setRequestProperty("X-SyleNor-Beta-Key", "<beta-key>");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            String responseText = readAll(status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Success needs both a 2xx status and a receipt JSON with ok set to true.
            if (status >= 200 && status < 300) {
                try {
                    JSONObject receipt = new JSONObject(responseText);
                    ok = receipt.optBoolean("ok", false);
                    estimated = receipt.optInt("estimated_wire_bytes", estimated);
                    if (ok) recordReceipt(context, envelope, receipt, attempt);
                } catch (Exception ignored) {
                    ok = false;
                    // Since rememberFailure keeps the first detail, this message wins over the
                    // HTTP message added just below.
                    rememberFailure("Server returned an unreadable upload receipt");
                }
            }
            if (!ok) {
                String serverError = "";
                try { serverError = new JSONObject(responseText).optString("error", ""); }
                catch (Exception ignored) {}
                rememberFailure("Server HTTP " + status + (serverError.isEmpty() ? "" : " — " + serverError));
            }
        } catch (Exception networkError) {
            ok = false;
            String message = networkError.getMessage();
            rememberFailure("Network " + networkError.getClass().getSimpleName()
                    + (message == null || message.isEmpty() ? "" : " — " + message));
        } finally {
            if (connection != null) {
                connection.disconnect();
                // A failure time is recorded only when a connection was opened; the early refusals
                // above skip it.
                if (!ok) recordUploadFailure(context);
            }
            uploading = false;
        }
        // Traffic actually used by this app during the upload attempt.
        long txAfter = TrafficStats.getUidTxBytes(Process.myUid());
        long rxAfter = TrafficStats.getUidRxBytes(Process.myUid());
        // TrafficStats gives -1 when unsupported and counters can reset, so a negative start or a
        // drop gives 0; before 5,000 and after 7,400 gives 2,400, counting all of the app's
        // traffic in that window.
        long tx = txBefore < 0 || txAfter < txBefore ? 0 : txAfter - txBefore;
        long rx = rxBefore < 0 || rxAfter < rxBefore ? 0 : rxAfter - rxBefore;
        return new Result(ok, payload.length, estimated, tx, rx, attempt);
    }

    /**
     * Saves a summary as last_receipt and appends it to a receipts log; errors are swallowed so a
     * receipt problem never turns a successful upload into a failure.
     */
    private static void recordReceipt(Context context, JSONObject envelope, JSONObject receipt, int attempt) {
        try {
            JSONObject summary = new JSONObject();
            summary.put("received_at_ms", System.currentTimeMillis());
            summary.put("batch_uuid", envelope.optString("batch_uuid"));
            summary.put("attempt", attempt);
            summary.put("submitted", envelope.optJSONArray("events") == null ? 0 : envelope.optJSONArray("events").length());
            summary.put("accepted", receipt.optInt("accepted", 0));
            summary.put("rejected", receipt.optInt("rejected", 0));
            summary.put("rejected_reasons", receipt.optJSONObject("rejected_reasons"));
            summary.put("duplicate", receipt.optBoolean("duplicate", false));
            uploadPrefs(context).edit().putString("last_receipt", summary.toString()).apply();
            File log = new File(context.getFilesDir(), "upload-receipts.ndjson");
            // The log rotates past 131,072 bytes, that is 128 KiB; length is 0 for a missing file,
            // so the first write skips rotation.
            if (log.length() > 131_072L) {
                File old = new File(context.getFilesDir(), "upload-receipts.ndjson.old");
                old.delete(); log.renameTo(old);
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(log, true))) {
                writer.write(summary.toString()); writer.newLine();
            }
            // Excluded measurements set the failure detail even though the upload itself
            // succeeded.
            if (summary.optInt("rejected") > 0) {
                rememberFailure("Server excluded " + summary.optInt("rejected")
                        + " measurement(s): " + receipt.opt("rejected_reasons"));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes and syncs a ".tmp" sibling and then renames it over the target, so readers see the
     * old or the new full content; the ".tmp" suffix keeps it out of queue counts and listings.
     */
    private static void writeFile(File file, String content) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(content.getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
        }
        try {
            Os.rename(temporary.getAbsolutePath(), file.getAbsolutePath());
        } catch (ErrnoException renameError) {
            throw new IOException("atomic rename failed", renameError);
        }
    }

    private static String readFile(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) { return readAll(input); }
    }

    /**
     * Returns an empty string for a null stream, reads the whole stream into memory, closes it,
     * and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream input) throws IOException {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048]; int read;
        try (InputStream stream = input) {
            while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
