/*
 * Runs the app's activities in turn under Robolectric, each built from the intent the last one
 * started. Unlike a device, an earlier activity is never paused when the next one starts, and the
 * run ends when none starts within three seconds.
 */
package world.dimx.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Stand-in for the Android host, with Robolectric in its place: the start (mvn exec:exec@start).
 * It starts the manifest's launcher activity, answers a permission request as a user tapping
 * Allow would, starts each activity that the app asks to start and prints the app's log (tag
 * DimensionX) as it goes. It is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final long WAIT_FOR_NEXT_ACTIVITY_MS = 3000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.contains("/" + Logger.TAG + ": ")) {
                    super.println(line);
                }
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = nextStartedActivity(activity);
        }
    }

    private static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        long end = System.currentTimeMillis() + WAIT_FOR_NEXT_ACTIVITY_MS;
        while (System.currentTimeMillis() < end) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("host: Allow " + Arrays.toString(request.requestedPermissions));
                // Every request is granted, whereas a real device lets the user deny it.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The permission dialog's intent, with no component, is answered above.
            for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    return next;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
