/*
 * Static accessors over one private SharedPreferences file that holds the theme choice and several
 * on/off toggles. Each getter reads the stored value when called and supplies its own default when
 * the key has never been written.
 */
package com.sylenor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

public final class AppSettings {
    private AppSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sucky_roads_settings", Context.MODE_PRIVATE);
    }

    public static String theme(Context context) {
        return prefs(context).getString("theme", "system");
    }

    public static void setTheme(Context context, String value) {
        prefs(context).edit().putString("theme", value).apply();
    }

    /**
     * A stored "dark" gives true and any value other than "dark" or "system" gives false. Only
     * "system" follows the night-mode bits of the current resource configuration, so its answer
     * can change when the system night mode changes.
     */
    public static boolean dark(Context context) {
        String theme = theme(context);
        if ("dark".equals(theme)) return true;
        if (!"system".equals(theme)) return false;
        int mode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean uploadsEnabled(Context context) {
        return prefs(context).getBoolean("uploads_enabled", true);
    }

    public static boolean wifiOnly(Context context) {
        // Until the key is written, the default comes from FleetConfig.isEnabled, so the effective
        // value can change without any write here.
        return prefs(context).getBoolean("wifi_only", FleetConfig.isEnabled(context));
    }

    public static boolean keepAwake(Context context) {
        return prefs(context).getBoolean("keep_awake", false);
    }

    public static boolean showMovement(Context context) {
        return prefs(context).getBoolean("show_movement", false);
    }

    public static boolean chargingOnly(Context context) {
        return prefs(context).getBoolean("charging_only", true);
    }

    /**
     * Writes any boolean key, but the getters above only read their fixed keys; apply() commits
     * asynchronously.
     */
    public static void set(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
