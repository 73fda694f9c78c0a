/*
 * Builds the app's single screen in code and keeps it current by re-reading stored and live state
 * in refresh. Two triggers call refresh, and both run only between onResume and onPause: a
 * self-rescheduling poll and a receiver for the measuring service's status broadcast. Start-up
 * work runs through step, which records failures with StartupGuard so the start is not marked
 * healthy, and a crash pending at launch is shown in a dialog. The drive button leads through a
 * one-time disclosure and the permission requests before it starts RoadMeasureService, or it sends
 * the service a stop action. The updating flag is set while refresh changes switches in code, so
 * their listeners do not write those changes back as user choices.
 */
package com.sylenor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** The app's one screen, built in code: drive status and controls, uploads, history, settings. */
public class MainActivity extends Activity {
    /**
     * Read by showReminder from the launching intent and from each new intent; when true, the
     * reminder text is shown and the screen scrolls to the top.
     */
    public static final String EXTRA_DRIVE_REMINDER = "open_drive_reminder";
    /**
     * Request codes that tell onRequestPermissionsResult which of the two permission requests is
     * answering.
     */
    private static final int REQUEST_DRIVE = 1;
    private static final int REQUEST_BACKGROUND = 2;
    private static final long REFRESH_MS = 500L;

    /**
     * Main-thread handler; callbacks from uploads, contribution refresh and deletion post their UI
     * work through it so views are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScrollView root;
    private TextView reminder;
    private Button driveButton;
    private TextView status;
    private TextView power;
    private RoadMotionView roadView;
    private MovementDotView dotView;
    private TextView uploads;
    private TextView drives;
    private TextView contribution;
    private LinearLayout fleetPanel;
    private TextView fleetText;
    private Switch pauseSwitch;
    private Switch wifiSwitch;
    private TextView backgroundText;
    private Button backgroundButton;
    private TextView notice;
    /**
     * Last LiveTelemetry impact sequence seen by refresh; a larger live value adds an impact
     * marker to the road view, and launchService resets it to 0 along with the view.
     */
    private long impactSequence;
    /**
     * Set by step when a start-up stage throws, which stops onCreate from marking this start
     * healthy.
     */
    private boolean startupFailed;
    /**
     * True only while refresh sets switch states in code; the switch listeners check it and do
     * nothing, so a resync never counts as a user change.
     */
    private boolean updating;

    /**
     * Refreshes at once on the service's status broadcast rather than waiting up to REFRESH_MS for
     * the next poll.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Refreshes, then schedules itself again; onPause removes it, which ends the chain until
     * onResume posts it again.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartupGuard.install(this);
        StartupGuard.begin(this);
        // Read before the start-up steps run, so the dialog covers only the report that was
        // pending at launch.
        boolean crashPending = StartupGuard.hasPendingCrash(this);
        buildScreen();
        step("register", () -> TelemetryClient.registerInstallation(this));
        step("reminder", () -> DriveReminder.refresh(this));
        showContribution(ContributionClient.cached(this));
        showReminder(getIntent());
        if (crashPending) showCrash();
        // A start-up step that failed keeps its report pending for the next start.
        handler.post(() -> {
            // Posting defers this check until onCreate has returned and both steps have run.
            if (!startupFailed) StartupGuard.markHealthy(this);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent.
        setIntent(intent);
        showReminder(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(RoadMeasureService.ACTION_STATUS);
        // On Android 13 and later a runtime receiver must declare whether it is exported; not
        // exported limits it to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        handler.post(poll);
        // The updated flag is ignored: the snapshot is always shown, on the main thread.
        ContributionClient.refresh(this, (snapshot, updated) ->
                handler.post(() -> showContribution(snapshot)));
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the receiver and the poll stop together, so nothing refreshes while
        // paused.
        unregisterReceiver(statusReceiver);
        handler.removeCallbacks(poll);
        super.onPause();
    }

    /**
     * Catches only RuntimeException; the stage name is stored with the error so the report shows
     * which step failed.
     */
    private void step(String stage, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException error) {
            startupFailed = true;
            StartupGuard.recordCaught(this, error, stage);
        }
    }

    private void buildScreen() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        root = new ScrollView(this);
        root.addView(content);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView badge = new ImageView(this);
        badge.setImageResource(R.drawable.sylenor_badge);
        header.addView(badge, new LinearLayout.LayoutParams(dp(40), dp(40)));
        content.addView(header);
        // Added to the header row, so the title sits to the right of the 40 dp badge, with 12 dp
        // between them.
        TextView title = text(header, 22);
        title.setText("SyleNor road roughness");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(12), 0, 0, 0);

        reminder = text(content, 16);
        reminder.setText("Ready for your next drive? Mount your phone, then tap Start Drive"
                + " while parked.");
        // Hidden until showReminder finds the reminder extra; launchService hides it again.
        reminder.setVisibility(View.GONE);
        driveButton = button(content, "Start Drive", v -> onDriveButton());
        status = text(content, 15);
        power = text(content, 15);
        roadView = new RoadMotionView(this);
        content.addView(roadView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
        dotView = new MovementDotView(this);
        LinearLayout.LayoutParams dial = new LinearLayout.LayoutParams(dp(120), dp(120));
        dial.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(dotView, dial);

        section(content, "Uploads");
        uploads = text(content, 15);
        // The completion callback may arrive off the main thread, so the refresh is posted.
        button(content, "Upload now", v -> TelemetryClient.retryQueued(this,
                complete -> handler.post(this::refresh)));
        section(content, "Recent drives");
        drives = text(content, 15);
        section(content, "Your contribution");
        contribution = text(content, 15);

        // Shown or hidden by refreshFleet according to FleetConfig.isEnabled.
        fleetPanel = new LinearLayout(this);
        fleetPanel.setOrientation(LinearLayout.VERTICAL);
        content.addView(fleetPanel);
        section(fleetPanel, "Fleet collector");
        fleetText = text(fleetPanel, 15);
        button(fleetPanel, "Mounted in vehicle", v -> FleetConfig.setMounted(this, true));
        button(fleetPanel, "Not mounted", v -> FleetConfig.setMounted(this, false));
        pauseSwitch = new Switch(this);
        pauseSwitch.setText("Pause for maintenance");
        pauseSwitch.setOnCheckedChangeListener((v, paused) -> {
            if (!updating) setMaintenancePaused(paused);
        });
        fleetPanel.addView(pauseSwitch);
        backgroundText = text(fleetPanel, 15);
        backgroundText.setText("Unattended recording needs location access set to"
                + " \u201cAllow all the time\u201d.");
        // The answer returns with REQUEST_BACKGROUND, whatever the user chooses.
        backgroundButton = button(fleetPanel, "Allow all the time", v -> requestPermissions(
                new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                REQUEST_BACKGROUND));

        section(content, "Settings");
        RadioGroup theme = new RadioGroup(this);
        theme.setOrientation(LinearLayout.HORIZONTAL);
        // Each option keeps its setting value as its tag, and its label capitalises the first
        // letter, so "system" shows as "System". The stored theme is checked before the listener
        // is attached, so building the group writes nothing.
        for (String value : new String[] {"system", "light", "dark"}) {
            RadioButton option = new RadioButton(this);
            // RadioGroup reports the checked option by id, and the listener looks the option up by
            // that id, so each option needs a unique id.
            option.setId(View.generateViewId());
            option.setText(value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1));
            option.setTag(value);
            theme.addView(option);
            if (value.equals(AppSettings.theme(this))) option.setChecked(true);
        }
        theme.setOnCheckedChangeListener((group, id) -> {
            AppSettings.setTheme(this, (String) group.findViewById(id).getTag());
            // Repaints the whole view tree in the new colours, then refreshes.
            applyColours();
        });
        content.addView(theme);
        setting(content, "Upload measurements", "uploads_enabled",
                AppSettings.uploadsEnabled(this));
        // Only this switch is kept, because refresh resyncs it with the stored value on every
        // pass.
        wifiSwitch = setting(content, "Upload on Wi-Fi only", "wifi_only",
                AppSettings.wifiOnly(this));
        setting(content, "Keep screen awake while driving", "keep_awake",
                AppSettings.keepAwake(this));
        setting(content, "Only while charging", "charging_only", AppSettings.chargingOnly(this));
        setting(content, "Show movement dial", "show_movement", AppSettings.showMovement(this));
        // Not built with setting: it writes through DriveReminder rather than AppSettings and is
        // not guarded by updating.
        Switch reminders = new Switch(this);
        reminders.setText("Drive reminders");
        reminders.setChecked(DriveReminder.enabled(this));
        reminders.setOnCheckedChangeListener((v, on) -> DriveReminder.setEnabled(this, on));
        content.addView(reminders);

        section(content, "Privacy");
        button(content, "Delete my data", v -> confirmDelete());
        notice = text(content, 15);

        setContentView(root);
        applyColours();
    }

    /**
     * Creates a switch bound to one AppSettings key. The two upload keys also notify
     * TelemetryClient, and every change refreshes so keep-awake and the displays follow at once.
     */
    private Switch setting(LinearLayout parent, String label, String key, boolean value) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setChecked(value);
        toggle.setOnCheckedChangeListener((v, on) -> {
            if (updating) return;
            AppSettings.set(this, key, on);
            if (key.equals("uploads_enabled") || key.equals("wifi_only")) {
                TelemetryClient.settingsChanged(this);
            }
            refresh();
        });
        parent.addView(toggle);
        return toggle;
    }

    private TextView text(LinearLayout parent, int size) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    private void section(LinearLayout parent, String title) {
        TextView view = text(parent, 18);
        view.setText(title);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(16), 0, dp(4));
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    /**
     * Converts dp to pixels by screen density and rounds; at density 2.75, dp(16) is 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Light or dark as AppSettings.dark says; buttons keep the brand yellow in both. */
    private void applyColours() {
        boolean dark = AppSettings.dark(this);
        root.setBackgroundColor(dark ? getColor(R.color.brand_black) : Color.WHITE);
        paint(root, dark ? Color.WHITE : getColor(R.color.brand_black));
        refresh();
    }

    private void paint(View view, int textColour) {
        // A CompoundButton such as Switch or RadioButton is also a Button, so it gets the theme's
        // text colour like plain text; only a plain Button gets the yellow background with black
        // text. Groups are then walked recursively.
        if (view instanceof CompoundButton || !(view instanceof Button)) {
            if (view instanceof TextView) ((TextView) view).setTextColor(textColour);
            if (view instanceof RadioButton) {
                ((RadioButton) view).setButtonTintList(ColorStateList.valueOf(textColour));
            }
        } else {
            view.setBackgroundColor(getColor(R.color.brand_yellow));
            ((Button) view).setTextColor(getColor(R.color.brand_black));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) paint(group.getChildAt(i), textColour);
        }
    }

    private void refresh() {
        // Returns early if the screen has not been built.
        if (root == null) return;
        long now = System.currentTimeMillis();
        StatsStore.Snapshot s = StatsStore.snapshot(this);
        driveButton.setText(s.running ? "Stop Drive" : "Start Drive");
        status.setText("State: " + stateLabel(s.measurementState)
                + "\nGPS: " + (s.gpsReady ? "ready" : "not ready")
                + " · last fix " + StatusText.age(s.lastGpsMs, now)
                + String.format(Locale.US, "\nSpeed: %.0f mph · GPS accuracy %.0f m",
                LiveTelemetry.speedMph(), LiveTelemetry.gpsAccuracyM())
                + String.format(Locale.US, "\nDistance: %.2f miles", s.distanceMeters / 1609.344)
                + "\nSamples: " + s.samples + " · impacts: " + s.impacts
                + "\nWorst: " + RecentDriveStore.suckLevel(s.worstImpact)
                + "\nLast impact: " + (s.lastImpactMs > 0
                ? String.format(Locale.US, "%.1f g · ", s.lastImpactMagnitude) : "")
                + StatusText.age(s.lastImpactMs, now)
                + "\nCalibration: " + (s.calibrationReady ? "ready" : "learning")
                + String.format(Locale.US, " · baseline %.2f g · factor %.2f · %d windows",
                s.calibrationBaseline, s.calibrationFactor, s.calibrationWindows)
                + "\nCollector recoveries: " + StatsStore.collectorRecoveries(this)
                + " · last " + StatusText.age(StatsStore.lastCollectorRecoveryMs(this), now));
        PowerStatus battery = PowerStatus.read(this);
        power.setText("Power: " + battery.label);
        // A low battery is highlighted with the brand yellow and black text; otherwise the
        // background is transparent.
        power.setBackgroundColor(battery.low ? getColor(R.color.brand_yellow) : Color.TRANSPARENT);
        if (battery.low) power.setTextColor(getColor(R.color.brand_black));

        // The live view follows the running drive; a new impact adds a marker.
        if (LiveTelemetry.isRunning()) {
            long sequence = LiveTelemetry.impactSequence();
            // For example, a stored sequence of 4 and a live value of 5 mean one new impact, so
            // this sample carries a marker.
            roadView.addSample(LiveTelemetry.motionMps2(), sequence > impactSequence);
            impactSequence = sequence;
        }
        // The dial is hidden when the setting is off, and motion is only pushed to it while
        // visible.
        boolean movement = AppSettings.showMovement(this);
        dotView.setVisibility(movement ? View.VISIBLE : View.GONE);
        if (movement) {
            dotView.setMotion(LiveTelemetry.motionX(), LiveTelemetry.motionY(),
                    LiveTelemetry.motionZ(), LiveTelemetry.motionMps2());
        }

        TelemetryClient.UploadSnapshot u = TelemetryClient.uploadSnapshot(this);
        StringBuilder upload = new StringBuilder(StatusText.uploadHeadline(u.pending,
                u.uploading, u.internet, u.wifi, u.failed));
        upload.append("\nSaved batches: ").append(u.pending);
        if (u.pending > 0) upload.append(" · oldest ").append(StatusText.age(u.oldestMs, now));
        upload.append("\nLast successful upload: ").append(StatusText.age(u.lastSuccessMs, now));
        // Optional lines: the receipt summary, the last failure detail and the storage warning are
        // each added only when non-empty.
        for (String line : new String[] {TelemetryClient.receiptSummary(this),
                TelemetryClient.lastFailureDetail(), u.storageError
                ? "Phone storage error: the latest measurements may not be saved" : ""}) {
            if (!line.isEmpty()) upload.append("\n").append(line);
        }
        uploads.setText(upload);
        drives.setText(RecentDriveStore.summary(this));

        // PreferencePolicy weighs the keep-awake and charging-only settings, live charging state,
        // the running drive and the uploads setting; the window flag is then set or cleared to
        // match.
        boolean keepAwake = PreferencePolicy.keepAwake(AppSettings.keepAwake(this),
                AppSettings.chargingOnly(this),
                getSystemService(BatteryManager.class).isCharging(), s.running,
                AppSettings.uploadsEnabled(this));
        if (keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        updating = true;
        wifiSwitch.setChecked(AppSettings.wifiOnly(this));
        updating = false;
        refreshFleet();
    }

    /**
     * Maps known measurement states to labels; any other state string is shown unchanged.
     */
    private static String stateLabel(String state) {
        if ("gps".equals(state)) return "Waiting for GPS and movement";
        if ("measuring".equals(state)) return "Measuring";
        if ("stopped".equals(state)) return "Stopped";
        return state;
    }

    private void refreshFleet() {
        boolean fleet = FleetConfig.isEnabled(this);
        fleetPanel.setVisibility(fleet ? View.VISIBLE : View.GONE);
        if (!fleet) return;
        // Three cases: no mount choice made yet asks the question, otherwise the stored choice is
        // stated.
        fleetText.setText(FleetConfig.name(this) + "\n" + (!FleetConfig.hasMountChoice(this)
                ? "Is this phone mounted in the vehicle?"
                : FleetConfig.isMounted(this) ? "Phone mounted in the vehicle"
                : "Phone not mounted in the vehicle"));
        updating = true;
        pauseSwitch.setChecked(FleetConfig.isMaintenancePaused(this));
        updating = false;
        // Text and button explaining background location disappear together once it is granted.
        int background = FleetConfig.backgroundLocationGranted(this) ? View.GONE : View.VISIBLE;
        backgroundText.setVisibility(background);
        backgroundButton.setVisibility(background);
    }

    /**
     * Stores the pause, then either stops the running service with the stop action or asks
     * FleetConfig to bring the collector back.
     */
    private void setMaintenancePaused(boolean paused) {
        FleetConfig.setMaintenancePaused(this, paused);
        if (paused) {
            startService(new Intent(this, RoadMeasureService.class)
                    .setAction(RoadMeasureService.ACTION_STOP));
        } else {
            FleetConfig.ensureCollectorRunning(this);
        }
    }

    /**
     * Figures appear only when the snapshot has data; the two ages are always appended.
     */
    private void showContribution(ContributionClient.Snapshot c) {
        long now = System.currentTimeMillis();
        contribution.setText((c.hasData
                ? String.format(Locale.US, "About %.1f miles measured · %d named roads helped"
                        + "\n%d road measurements accepted · %d possible rough spots",
                c.milesMeasured, c.roadsHelped, c.measurementsAccepted, c.roughSpots)
                : "No accepted road data yet: figures appear after your first uploaded drive.")
                + "\nLast contribution: " + StatusText.age(c.lastContributionMs, now)
                + " · refreshed " + StatusText.age(c.refreshedMs, now));
    }

    private void showReminder(Intent intent) {
        // Does nothing without the reminder extra; otherwise shows the reminder, scrolls to the
        // top and focuses the drive button.
        if (intent == null || !intent.getBooleanExtra(EXTRA_DRIVE_REMINDER, false)) return;
        reminder.setVisibility(View.VISIBLE);
        root.scrollTo(0, 0);
        driveButton.requestFocus();
    }

    /**
     * Close has no listener of its own, but any dismissal, including Close, clears the pending
     * report, so the dialog appears once per crash.
     */
    private void showCrash() {
        new AlertDialog.Builder(this, dialogTheme())
                .setTitle("SyleNor stopped unexpectedly")
                .setMessage("Recorded " + StatusText.age(StartupGuard.lastCrashTime(this),
                        System.currentTimeMillis()) + "\n\n" + StartupGuard.lastCrash(this))
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> StartupGuard.clearPending(this))
                .show();
    }

    private int dialogTheme() {
        return AppSettings.dark(this) ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    /**
     * Three paths: a running drive is stopped; a first drive shows the disclosure; otherwise the
     * drive starts directly.
     */
    private void onDriveButton() {
        if (StatsStore.snapshot(this).running) {
            startService(new Intent(this, RoadMeasureService.class)
                    .setAction(RoadMeasureService.ACTION_STOP));
        } else if (!StatsStore.disclosureSeen(this)) {
            new AlertDialog.Builder(this, dialogTheme())
                    .setTitle("Before your first drive")
                    .setMessage("While a drive is recording, SyleNor reads the phone's motion"
                            + " sensors and its location (GPS and network), with speed and"
                            + " accuracy. It sends road roughness samples, probable impacts and"
                            + " short sensor traces with their locations, a random install ID,"
                            + " a deletion token, the app version and the phone model to the"
                            + " SyleNor road server, which maps rough roads from them."
                            + " Measurements wait on this phone until they are uploaded. You"
                            + " can turn uploads off in Settings and delete your data at any"
                            + " time.")
                    .setPositiveButton("Accept", (d, w) -> {
                        // Marked seen only on Accept; Decline leaves it unseen, so the disclosure
                        // appears again on the next tap.
                        StatsStore.setDisclosureSeen(this);
                        startDrive();
                    })
                    .setNegativeButton("Decline", null)
                    .show();
        } else {
            startDrive();
        }
    }

    /**
     * Fine and coarse location are requested together when fine is missing. Notification
     * permission exists only on Android 13 and later. The service starts directly only when
     * nothing is missing.
     */
    private void startDrive() {
        ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (missing.isEmpty()) {
            launchService();
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_DRIVE);
        }
    }

    private void launchService() {
        // CollectorPolicy decides from the live and stored running flags whether the road view and
        // the impact sequence start afresh.
        if (CollectorPolicy.mayResetDisplay(LiveTelemetry.isRunning(),
                StatsStore.snapshot(this).running)) {
            roadView.clear();
            impactSequence = 0L;
        }
        reminder.setVisibility(View.GONE);
        // A service started this way must call startForeground soon after; RoadMeasureService does
        // so on every start command.
        startForegroundService(new Intent(this, RoadMeasureService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A drive starts only if fine location was granted; a refused notification permission does
        // not block it. Any answer to the background request makes FleetConfig check the
        // collector, then refreshes.
        if (requestCode == REQUEST_DRIVE && checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            launchService();
        } else if (requestCode == REQUEST_BACKGROUND) {
            FleetConfig.ensureCollectorRunning(this);
            refresh();
        }
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this, dialogTheme())
                .setTitle("Delete my data?")
                .setMessage("The server deletes the road data uploaded from this phone, then"
                        + " this phone removes its saved batches, drive figures and"
                        + " contribution summary.")
                .setPositiveButton("Delete", (d, w) -> {
                    notice.setText("Deleting your data\u2026");
                    // The server request carries the install ID and deletion token; the result is
                    // posted back to the main thread.
                    TelemetryClient.deleteUploadedData(this, StatsStore.installId(this),
                            StatsStore.deletionToken(this),
                            ok -> handler.post(() -> deleted(ok)));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A failure changes nothing locally. On success, saved batches and the contribution cache are
     * cleared and drive figures are cleared only when no drive is running; the contribution panel
     * shows the emptied cache.
     */
    private void deleted(boolean ok) {
        if (!ok) {
            notice.setText("The server could not be reached or refused the request. Nothing was"
                    + " deleted; your data stays on this phone.");
            return;
        }
        TelemetryClient.clearLocalFiles(this);
        // As after a reboot, drive figures are not cleared while telemetry runs.
        if (!LiveTelemetry.isRunning()) StatsStore.clearLocalDriveData(this);
        ContributionClient.clearCache(this);
        showContribution(ContributionClient.cached(this));
        notice.setText("Your uploaded data was deleted from the server and from this phone.");
        refresh();
    }
}
