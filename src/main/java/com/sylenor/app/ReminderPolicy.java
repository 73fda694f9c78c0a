package com.sylenor.app;

public final class ReminderPolicy {
    /**
     * Ten days in milliseconds: 864,000,000.
     */
    public static final long INTERVAL_MS = 10L * 24L * 60L * 60L * 1000L;

    private ReminderPolicy() {
    }

    public static boolean due(boolean enabled, boolean muted, long firstLaunch,
            long lastReminder, long now) {
        // Due only when lastReminder differs from firstLaunch. A clock set earlier than
        // firstLaunch never triggers it.
        return enabled && !muted && firstLaunch > 0 && lastReminder != firstLaunch
                && now >= firstLaunch && now - firstLaunch >= INTERVAL_MS;
    }
}
