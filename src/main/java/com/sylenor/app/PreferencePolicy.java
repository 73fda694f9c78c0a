/*
 * Pure boolean rules: uploads need the toggle and the service on, plus an unmetered network when
 * wifiOnly is set; keeping awake also needs recording, and charging when chargingOnly is set.
 */
package com.sylenor.app;

/** Pure preference rules. */
public final class PreferencePolicy {
    private PreferencePolicy() {
    }

    public static boolean canUpload(boolean uploads, boolean wifiOnly, boolean service,
            boolean unmetered) {
        return uploads && service && (!wifiOnly || unmetered);
    }

    public static boolean keepAwake(boolean enabled, boolean chargingOnly, boolean charging,
            boolean recording, boolean uploads) {
        return enabled && recording && uploads && (!chargingOnly || charging);
    }
}
