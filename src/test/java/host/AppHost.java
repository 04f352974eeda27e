package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's host for the start command (README): Robolectric creates the manifest's Application, then this
 * starts the launcher activity (or -Dhost.activity=NAME), follows the activities each one starts, prints the
 * log and saves a PNG of each screen in build/app/target/screens. -Dhost.broadcast=ACTION sends a broadcast,
 * -Dhost.worker=NAME runs a worker, for the components that only the system starts. The local servers from
 * stubs/ run meanwhile and the app's base URLs point at them. It stands for the device's user too: it presses the
 * positive button of each dialog a screen shows (saving a PNG of it) and answers each permission request as
 * -Dhost.permissions says (grant, the default, or deny); the device is at -Dhost.location (lat,lon; Tunis).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final int MAX_SCREENS = 8;

    private final List<ActivityController<?>> started = new ArrayList<>();
    private LocalServers servers;

    @Before
    public void startServers() throws Exception {
        ShadowLog.stream = System.out;
        servers = LocalServers.start();
        // As on a device: the default process is named after the package (WorkManager runs work only there), and
        // the start-up provider of the merged manifest starts WorkManager.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        // As the system binds a service: the one service the app binds (the SDK's passive measurements, found by its
        // manifest intent filter) answers with its binder.
        Intent bind = new Intent("com.bradania.android.sdk.passive.START_SERVICE")
                .setComponent(new ComponentName(app, PassiveMeasurementsService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(PassiveMeasurementsService.class, bind).create().get().onBind(bind));
    }

    @After
    public void stopServers() {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        servers.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("HOST application: " + app.getClass().getName());
        String[] place = System.getProperty("host.location", "36.8065,10.1815").split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(place[0]));
        location.setLongitude(Double.parseDouble(place[1]));
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        String broadcast = System.getProperty("host.broadcast", "");
        String worker = System.getProperty("host.worker", "");
        if (!broadcast.isEmpty()) {
            System.out.println("HOST broadcast: " + broadcast);
            app.sendBroadcast(new Intent(broadcast).setPackage(app.getPackageName()));
            idle(2000);
        } else if (!worker.isEmpty()) {
            runWorker(app, worker);
        } else {
            String name = System.getProperty("host.activity", "");
            Intent intent = name.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setComponent(new ComponentName(app, name));
            followActivities(app, intent);
        }
    }

    private void followActivities(Application app, Intent intent) throws Exception {
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("HOST screen " + screen + ": " + type.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            idle(1000);
            save(controller.get().getWindow().getDecorView(), screen + "-" + type.getSimpleName());
            intent = actAsUser(app, controller.get(), screen, Long.getLong("host.wait", 3000));
        }
    }

    /**
     * Answers the screen's dialogs and permission requests until it starts another activity or nothing happens for
     * the given time.
     */
    private Intent actAsUser(Application app, Activity activity, int screen, long millis) throws Exception {
        boolean grant = !"deny".equals(System.getProperty("host.permissions", "grant"));
        ShadowActivity.PermissionsRequest answered = null;
        Dialog pressed = null;
        int dialogs = 0;
        long end = System.currentTimeMillis() + millis;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            idle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != pressed && dialog.isShowing() && dialog instanceof androidx.appcompat.app.AlertDialog) {
                pressed = dialog;
                save(dialog.getWindow().getDecorView(), screen + "-" + activity.getClass().getSimpleName() + "-dialog" + (++dialogs));
                Button button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                System.out.println("HOST dialog: " + texts(dialog.getWindow().getDecorView()) + " -> presses " + button.getText());
                button.performClick();
                end = System.currentTimeMillis() + millis;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("HOST permissions asked (" + request.requestCode + "): "
                        + String.join(", ", request.requestedPermissions) + " -> " + (grant ? "granted" : "denied"));
                int[] results = new int[request.requestedPermissions.length];
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    shadowOf(app).denyPermissions(request.requestedPermissions);
                    java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
                }
                // As the system's permission screen answers: Activity.dispatchRequestPermissionsResult ends the request
                // and calls onRequestPermissionsResult.
                Intent answer = new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
                java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
                dispatch.setAccessible(true);
                dispatch.invoke(activity, request.requestCode, answer);
                end = System.currentTimeMillis() + millis;
            }
            next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("HOST system screen: " + next.getAction());
                next = null;
            }
        }
        return next;
    }

    /** The texts a view tree shows, for the log. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "\"" + text + "\" ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    private void runWorker(Application app, String name) throws Exception {
        Class<? extends ListenableWorker> type = Class.forName(name).asSubclass(ListenableWorker.class);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(type).setInputData(Data.EMPTY).build();
        WorkManager.getInstance(app).enqueue(request);
        long deadline = System.currentTimeMillis() + Long.getLong("host.wait", 60000);
        WorkInfo info = null;
        while (System.currentTimeMillis() < deadline) {
            idle(200);
            info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            if (info != null && info.getState().isFinished()) break;
        }
        System.out.println("HOST worker " + name + ": " + (info == null ? "not run" : info.getState()));
    }

    /** Runs the main looper for about the given time while background threads work. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View root, String name) throws Exception {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("HOST saved " + file.getAbsolutePath());
    }
}
