// Stand-in for the phone, its system and its user, run by Robolectric. It does the host's part and
// no more: it starts RoadsServer and points the app at it, gives the phone a validated network and
// the sensors the service uses, launches MainActivity, answers permission requests with Allow,
// starts the services the app starts (and hands later intents to them), and plays a script.
//
// Script (-Dphone.script=<file>): one step a line, "<ms since start> <step>", the clock advanced to
// that time first, once the app's threads have answered the steps before. Sensors and location keep reporting their last values (sensors every 20 ms,
// fixes every second, moving north at the given speed) while anything listens to them.
//   tap <text> | accel|gravity|linear x y z | rotation x y z w | gps|net lat lon speed accuracy
//   network wifi|mobile|none | battery <percent> ac|usb|wireless|none | broadcast boot|update
//   alarms | jobs | notifications | open-notification | reopen (Home, then back from the launcher)
//   screen <file.png> (prints the text, and "screen kept on" when the window keeps it on)
package com.sylenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylenor.app.LiveTelemetry;
import com.sylenor.app.MainActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final long SENSOR_STEP_MS = 20L;
    private static final Map<String, Integer> SENSORS = new LinkedHashMap<>();

    static {
        SENSORS.put("accel", Sensor.TYPE_ACCELEROMETER);
        SENSORS.put("gravity", Sensor.TYPE_GRAVITY);
        SENSORS.put("linear", Sensor.TYPE_LINEAR_ACCELERATION);
        SENSORS.put("rotation", Sensor.TYPE_ROTATION_VECTOR);
    }

    public RoadsServer server;
    public Application app;
    public ActivityController<MainActivity> screen;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, float[]> readings = new HashMap<>();
    private final Map<String, Location> fixes = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private long startedAt;
    private long nextFixAt;
    private int startId;

    /** Plays the script named by -Dphone.script. */
    @Test
    public void play() throws Exception {
        String script = System.getProperty("phone.script");
        if (script == null) throw new IllegalStateException("set -Dphone.script=<file>");
        boot();
        launch();
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            settle();
            advanceTo(Long.parseLong(parts[0]));
            System.out.println("> " + line);
            step(parts[1], parts.length > 2 ? parts[2] : "");
        }
        server.stop();
    }

    /** A fresh phone: the server, the app's process state, network, sensors and location. */
    public Phone boot() throws Exception {
        server = RoadsServer.start(0);
        System.setProperty("sylenor.telemetry.base", server.url());
        System.setProperty("sylenor.contribution.base", server.url());
        app = RuntimeEnvironment.getApplication();
        // The phone's wall clock starts at the host's time and then moves with the script.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        LiveTelemetry.setRunning(false);
        LiveTelemetry.clearImpact();
        // Animations off, as a user can set them, and frames drawn at once: otherwise each frame
        // moves Robolectric's clock, and the sensors go silent while the screen animates.
        Settings.Global.putFloat(app.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        ValueAnimator.setDurationScale(0f);
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        network("wifi");
        battery(80, "ac");
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        for (int type : SENSORS.values()) sensors.addSensor(ShadowSensor.newInstance(type));
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startedAt = SystemClock.uptimeMillis();
        return this;
    }

    public MainActivity launch() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return screen.get();
    }

    public void step(String verb, String args) throws Exception {
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (verb) {
            case "tap":
                tap(args);
                break;
            case "accel":
            case "gravity":
            case "linear":
            case "rotation":
                float[] values = new float[a.length];
                for (int i = 0; i < a.length; i++) values[i] = Float.parseFloat(a[i]);
                readings.put(verb, values);
                break;
            case "gps":
            case "net":
                Location fix = new Location(verb.equals("gps") ? LocationManager.GPS_PROVIDER
                        : LocationManager.NETWORK_PROVIDER);
                fix.setLatitude(Double.parseDouble(a[0]));
                fix.setLongitude(Double.parseDouble(a[1]));
                fix.setSpeed(Float.parseFloat(a[2]));
                fix.setAccuracy(Float.parseFloat(a[3]));
                fixes.put(fix.getProvider(), fix);
                deliverFixes();
                break;
            case "network":
                network(args);
                break;
            case "battery":
                battery(Integer.parseInt(a[0]), a[1]);
                break;
            case "broadcast":
                broadcast(new Intent(args.equals("boot") ? Intent.ACTION_BOOT_COMPLETED
                        : Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
                break;
            case "alarms":
                fireAlarms();
                break;
            case "jobs":
                runJobs();
                break;
            case "notifications":
                for (Notification n : notifications()) System.out.println("  " + describe(n));
                break;
            case "open-notification":
                openNotification();
                break;
            case "reopen":
                screen.pause().stop();
                pump();
                screen.restart().resume();
                break;
            case "screen":
                screen(args);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
        pump();
    }

    /** Advances the clock to this many ms after boot, streaming sensors while anything listens. */
    public void advanceTo(long ms) {
        long target = startedAt + ms;
        while (SystemClock.uptimeMillis() < target) {
            boolean listening = !shadowOf(app.getSystemService(SensorManager.class))
                    .getListeners().isEmpty();
            long step = listening ? Math.min(SENSOR_STEP_MS, target - SystemClock.uptimeMillis())
                    : target - SystemClock.uptimeMillis();
            // With nothing listening the phone sleeps: the clock jumps and due work runs once.
            if (listening) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                deliverSensors();
                if (SystemClock.uptimeMillis() >= nextFixAt) deliverFixes();
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            }
            pump();
        }
    }

    /**
     * Each sensor with a reading reports every 20 ms of the script's clock, whatever rate its
     * listener asked for, while Android delivers close to the requested rate.
     */
    private void deliverSensors() {
        SensorManager manager = app.getSystemService(SensorManager.class);
        for (Map.Entry<String, Integer> sensor : SENSORS.entrySet()) {
            float[] values = readings.get(sensor.getKey());
            if (values == null) continue;
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(manager.getDefaultSensor(sensor.getValue()))
                    .setValues(values.clone())
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build());
        }
    }

    /** Reports each receiver's fix, moved north at its speed since the last report. */
    private void deliverFixes() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        for (Location fix : fixes.values()) {
            long now = SystemClock.elapsedRealtimeNanos();
            if (fix.getElapsedRealtimeNanos() > 0) {
                double seconds = (now - fix.getElapsedRealtimeNanos()) / 1e9;
                fix.setLatitude(fix.getLatitude() + fix.getSpeed() * seconds / 111_195d);
            }
            fix.setElapsedRealtimeNanos(now);
            fix.setTime(ShadowSystem.currentTimeMillis());
            shadowOf(manager).simulateLocation(new Location(fix));
        }
        nextFixAt = SystemClock.uptimeMillis() + 1_000L;
    }

    public void network(String kind) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (!kind.equals("none")) {
            shadowOf(caps).addTransportType(kind.equals("wifi")
                    ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    /** The battery the phone reports: charging when plugged in, discharging when not. */
    public void battery(int percent, String plug) {
        int plugged = plug.equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC
                : plug.equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB
                : plug.equals("wireless") ? BatteryManager.BATTERY_PLUGGED_WIRELESS : 0;
        // Only level, scale, status and plug are sent, while Android's battery broadcast also
        // carries health, voltage, temperature and more, and reports BATTERY_STATUS_FULL rather
        // than charging when a plugged-in battery is full.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged > 0
                        ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(plugged > 0);
    }

    /**
     * Runs the main looper and lets the system answer the app: permission requests, started
     * services and services that stopped themselves; again until nothing is left.
     */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Activity activity = screen == null ? null : screen.get();
            ShadowActivity.PermissionsRequest request =
                    activity == null ? null : shadowOf(activity).getLastRequestedPermission();
            // Every permission request is granted at once, with no dialog, and
            // onRequestPermissionsResult is called directly, while Android asks the user, who may
            // deny.
            if (request != null && request != answered) {
                answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode,
                        request.requestedPermissions, results);
                busy = true;
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(intent);
                busy = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                ServiceController<? extends Service> controller = services.get(name);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    services.remove(name);
                    busy = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
        // The start flags are always 0 here, while Android sets START_FLAG_REDELIVERY or
        // START_FLAG_RETRY when it hands an intent over again after restarting a service.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Waits for the app's background threads until the condition holds, at most ten seconds. */
    public boolean await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            pump();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    public void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog != null && dialog.isShowing()
                && click(dialog.getWindow().getDecorView(), text))
                && !click(screen.get().getWindow().getDecorView(), text)) {
            throw new IllegalStateException("nothing on the screen shows \"" + text + "\"");
        }
        pump();
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            // performClick runs the click listener without any touch event, so onTouch listeners
            // and pressed states, which a real tap on Android goes through, are skipped.
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The text the screen shows now, top to bottom, with any open dialog's after it. */
    public String text() {
        StringBuilder out = new StringBuilder();
        collect(screen.get().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    public boolean shows(String text) {
        return text().contains(text);
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof CompoundButton) {
                text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            } else if (view instanceof Button) {
                text = "[" + text + "]";
            }
            out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Lets uploads, jobs and refreshes on the app's threads answer, in real time. */
    private void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(100);
            pump();
        }
    }

    private void screen(String file) throws Exception {
        settle();
        System.out.print("== screen " + file + "\n" + text());
        if ((screen.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            System.out.println("screen kept on");
        }
        View decor = screen.get().getWindow().getDecorView();
        decor.jumpDrawablesToCurrentState();
        ScrollView scroll = find(decor);
        // A scrolling screen is drawn whole, not only the part in the window.
        View shown = scroll != null ? scroll.getChildAt(0) : decor;
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (scroll != null && scroll.getBackground() instanceof ColorDrawable) {
            canvas.drawColor(((ColorDrawable) scroll.getBackground()).getColor());
        }
        shown.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            top.jumpDrawablesToCurrentState();
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, 0);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static ScrollView find(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fires the alarms that are due, delivering each to the receiver it names. */
    public void fireAlarms() throws Exception {
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // An alarm fires only when this method runs, not when the clock passes it as on
            // Android, and every trigger time is compared with the wall clock whatever the alarm's
            // type, while Android measures ELAPSED_REALTIME alarms against elapsedRealtime.
            if (alarm.triggerAtTime > ShadowSystem.currentTimeMillis()) continue;
            System.out.println("  alarm due " + new Date(alarm.triggerAtTime));
            // Every fired alarm is cancelled, repeating ones too, while Android keeps a repeating
            // alarm and schedules its next time.
            manager.cancel(alarm.operation);
            broadcast(shadowOf(alarm.operation).getSavedIntent());
        }
    }

    /** Delivers a broadcast to the manifest's receivers for it, as the system does. */
    public void broadcast(Intent intent) throws Exception {
        // Only receivers declared in the manifest get the broadcast, each as a new instance called
        // on this thread with the application as its context, while Android also delivers to
        // matching receivers registered at run time.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                    .getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        pump();
    }

    /** Runs every scheduled job once, as the system would once its constraints are met. */
    public void runJobs() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Every pending job runs, whatever its constraints, and is cancelled first, while
            // Android runs a job only once its constraints hold and keeps a periodic job scheduled
            // after it runs.
            scheduler.cancel(job.getId());
            JobService service = (JobService) Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class))
                    .create().get();
            // onStartJob is given null, while Android always passes a JobParameters, and the job
            // service is never destroyed and jobFinished is not waited for.
            service.onStartJob(null);
        }
        pump();
    }

    public List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String describe(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Taps the newest notification and shows what it opens. */
    public void openNotification() throws Exception {
        List<Notification> all = notifications();
        Notification newest = all.get(all.size() - 1);
        System.out.println("  tapped " + describe(newest));
        // Sending the content intent leaves the notification posted, while Android removes it on a
        // tap when it has FLAG_AUTO_CANCEL.
        newest.contentIntent.send();
        pump();
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened == null) return;
        System.out.println("  opened " + opened.getComponent().getShortClassName());
        if (screen != null && opened.getComponent().getClassName()
                .equals(MainActivity.class.getName())) {
            // The open screen is singleTop: paused, handed the intent, resumed.
            screen.pause().newIntent(opened).resume();
        } else {
            screen = Robolectric.buildActivity(MainActivity.class, opened).setup();
        }
        pump();
    }
}
