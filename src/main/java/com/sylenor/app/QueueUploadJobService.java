/*
 * Scheduled job that reruns queued uploads; returning true keeps the job open until the callback
 * calls jobFinished, which asks for a reschedule only when the retry failed and uploads are still
 * enabled.
 */
package com.sylenor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Job that retries queued uploads. */
public class QueueUploadJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        TelemetryClient.retryQueued(getApplicationContext(), success ->
                jobFinished(parameters, !success && AppSettings.uploadsEnabled(this)));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the scheduler to run the job again, so a stop reschedules only while
        // uploads stay on.
        return AppSettings.uploadsEnabled(this);
    }
}
