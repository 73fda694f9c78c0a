/*
 * Posts one reminder notification after a stretch without recorded driving activity. Three stored
 * values drive it: "anchor" marks the start of the current inactivity period, "last_measurement"
 * limits writes to one a minute, and "sent_for" holds the anchor already notified. recordActivity
 * starts a new period and clears any shown reminder. refresh cancels the single alarm and re-arms
 * it unless reminders are off or already sent. onReceive runs when the alarm fires, rechecks the
 * conditions, and posts the notification. Every alarm time is moved into the 9:00–20:00 daytime
 * window.
 */
package com.sylenor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

public final class DriveReminder extends BroadcastReceiver {
    private static final String CHANNEL = "driving_reminders";
    /**
     * Used as the notification id and as the request code of both PendingIntents, so cancel() and
     * the alarm always refer to the same ones.
     */
    private static final int ID = 64010;
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sucky_roads_reminders", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", true);
    }

    /**
     * On API 33 and later this also needs the runtime permission; on all versions the app-level
     * notification switch must be on.
     */
    public static boolean notificationsAllowed(Context context) {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= 33) {
            permitted = context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return permitted && ((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
        refresh(context);
    }

    public static void recordActivity(Context context) {
        try {
            recordActivitySafely(context);
        } catch (RuntimeException ignored) {
            // Best effort.
        }
    }

    private static void recordActivitySafely(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = prefs(context);
        // Skips the write when activity was recorded less than a minute ago. A clock that moved
        // backwards (now before the stored time) records anyway.
        if (now >= prefs.getLong("last_measurement", 0)
                && now - prefs.getLong("last_measurement", 0) < 60_000L) return; // recorded within the last minute
        // A new anchor with sent_for reset to 0 opens a fresh inactivity period, so a reminder can
        // be sent again later.
        prefs.edit()
            .putLong("anchor", now)
            .putLong("last_measurement", now)
            .putLong("sent_for", 0)
            .apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
        refresh(context);
    }

    /**
     * The same request code, intent and flags give an equal PendingIntent each time, which lets
     * refresh cancel the previously set alarm.
     */
    private static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, ID, new Intent(context, DriveReminder.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Examples: 22:30 moves to 10:00 the next day, 07:15 to 10:00 the same day, and 14:00 stays
     * unchanged.
     */
    private static long daytime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour < 9 || hour >= 20) {
            if (hour >= 20) c.add(Calendar.DAY_OF_YEAR, 1);
            c.set(Calendar.HOUR_OF_DAY, 10);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c.getTimeInMillis();
    }

    private static void schedule(Context context, long trigger) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP can wake the device, but set() is inexact, so delivery may be somewhat late.
        alarms.set(AlarmManager.RTC_WAKEUP, daytime(trigger), alarm(context));
    }

    public static void refresh(Context context) {
        try {
            refreshSafely(context);
        } catch (RuntimeException ignored) {
            // Scheduling is best-effort.
        }
    }

    private static void refreshSafely(Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // Seeding the anchor on first run makes the interval count from then.
        if (!prefs.contains("anchor")) prefs.edit().putLong("anchor", now).apply();
        long anchor = prefs.getLong("anchor", now);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps at most one alarm pending, including when reminders have just
        // been turned off.
        alarms.cancel(alarm(context));
        if (!enabled(context) || !notificationsAllowed(context)) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
            return;
        }
        // Nothing is rescheduled until recordActivity supplies a new anchor.
        if (prefs.getLong("sent_for", 0) == anchor) return; // already sent for this inactivity period
        // Keeps the alarm at least a minute ahead. If anchor + interval is already past, it fires
        // about a minute from now, adjusted to daytime.
        long due = Math.max(now + 60_000L, anchor + ReminderPolicy.INTERVAL_MS);
        schedule(context, due);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        if (!enabled(context) || !notificationsAllowed(context)) {
            refresh(context);
            return;
        }
        if (LiveTelemetry.isRunning()) {
            // Don't notify during a drive; check again in six hours.
            schedule(context, now + 6L * 60L * 60L * 1000L);
            return;
        }
        long anchor = prefs.getLong("anchor", 0);
        // When the policy says the reminder is not yet due, refresh re-arms the alarm for the
        // remaining time.
        if (!ReminderPolicy.due(enabled(context), false, anchor,
                prefs.getLong("sent_for", 0), now)) {
            refresh(context);
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every delivery is harmless; an existing channel id is updated
        // rather than duplicated.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Driving reminders",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("An optional reminder after 10 days without a recorded drive.");
        manager.createNotificationChannel(channel);
        // Tapping the notification opens MainActivity with the reminder extra and reuses an
        // instance already on top.
        PendingIntent open = PendingIntent.getActivity(context, ID,
                new Intent(context, MainActivity.class).putExtra("open_drive_reminder", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = "Heading out? Mount your phone and tap Start Drive while parked"
                + " to help map rough roads.";
        try {
            manager.notify(ID, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_road)
                    .setContentTitle("Ready for your next drive?")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
            // sent_for is written only after notify succeeds, so a SecurityException leaves this
            // period marked unsent.
            prefs.edit().putLong("sent_for", anchor).apply();
        } catch (SecurityException ignored) {
            // Notification permission may be missing.
        }
    }
}
