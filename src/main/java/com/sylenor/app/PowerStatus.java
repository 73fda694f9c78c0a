/*
 * Reads the current battery broadcast once and turns it into a display label plus a low-power
 * flag. read pulls the sticky battery intent, derives a percentage, charge state and power source,
 * and passes them to StatusText for both fields. A missing intent or any thrown exception yields
 * the fixed unavailable label with low set to false.
 */
package com.sylenor.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** User-visible power state. */
public final class PowerStatus {
    public final String label;
    public final boolean low;

    private PowerStatus(String label, boolean low) {
        this.label = label;
        this.low = low;
    }

    public static PowerStatus read(Context context) {
        try {
            // Passing a null receiver registers nothing and only returns the last sticky battery
            // broadcast, or null when there is none.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return new PowerStatus("Battery status unavailable", false);
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percent is -1 when level or scale is missing; for example, level 150 on scale 200
            // gives round(75.0) = 75, capped at 100.
            int percent = level >= 0 && scale > 0 ? Math.min(100, Math.round(level * 100f / scale)) : -1;
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            boolean pluggedIn = plugged > 0;
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
            String source = plugged == BatteryManager.BATTERY_PLUGGED_USB ? "USB" :
                    plugged == BatteryManager.BATTERY_PLUGGED_AC ? "AC" :
                            plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "Wireless" : "";
            String label = StatusText.power(percent, pluggedIn, isCharging, isFull, source);
            // Counts as charging only when plugged in and either charging or full.
            return new PowerStatus(label, StatusText.lowPower(percent, pluggedIn && (isCharging || isFull)));
        } catch (Exception ignored) {
            return new PowerStatus("Battery status unavailable", false);
        }
    }
}
