package com.sylenor.app;

public final class ReminderPolicy {
    /**
     * Ten days in milliseconds: 864,000,000.
     */
    public static final long INTERVAL_MS = 10L * 24L * 60L * 60L * 1000L;

    private ReminderPolicy() {
    }

    public static boolean due(boolean enabled, boolean muted, long anchor,
            long sentFor, long now) {
        // Due only when sentFor differs from anchor. A clock set earlier than
        // anchor never triggers it.
        return enabled && !muted && anchor > 0 && sentFor != anchor
                && now >= anchor && now - anchor >= INTERVAL_MS;
    }
}
