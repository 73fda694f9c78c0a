package com.sylenor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent becomes an empty action, which the check below ignores.
        String action = intent == null ? "" : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        // Local data is never cleared while telemetry is running.
        if (!LiveTelemetry.isRunning()) {
            // After an app update, or after a reboot when maintenance is not
            // paused, discard local drive data before collection resumes.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                    || !FleetConfig.isMaintenancePaused(context)) {
                StatsStore.clearLocalDriveData(context.getApplicationContext());
            }
        }
        // The reminder and collector are restored for both actions, whether or not data was
        // cleared.
        DriveReminder.refresh(context.getApplicationContext());
        FleetConfig.ensureCollectorRunning(context.getApplicationContext());
    }
}
