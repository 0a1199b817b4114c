/*
 * Runs MainActivity from the package's launch intent through the permission request to the app
 * screen. launch grants every permission, feeds the answer back and waits until the activity
 * finishes, which happens only once the update check has reported. The three tests cover a normal
 * start, a device without ARCore and a refused permission. They show that the app screen always
 * gets the launch URL once permissions are granted.
 */
package world.dimx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.ar.core.ArCoreApk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainActivityTest extends AppHarness {
    private MainActivity launch() throws InterruptedException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setData(Uri.parse("https://go.app.example/d/7"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permissions are requested in this exact order, and all three at once.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Granting on the shadow application first keeps later permission checks consistent with
        // the result passed in below.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A zero-filled array means every entry is PERMISSION_GRANTED, whose value is 0.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // The update check answers asynchronously, so finishing is awaited rather than asserted at
        // once.
        waitFor(activity::isFinishing);
        return activity;
    }

    private void assertAppScreenOpened(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://go.app.example/d/7", next.getDataString());
    }

    @Test
    public void grantedLaunchSavesConfigAndOpensAppScreenWithLaunchUrl() throws Exception {
        MainActivity activity = launch();

        assertLogged("ArCoreApk requestInstall returned INSTALLED");
        // The Play update lookup fails under Robolectric, yet the app screen still opens.
        assertTrue(loggedStartingWith("AppUpdater - failed to get update info"));
        // The default app URL is saved only on this path, where ARCore is available.
        assertEquals("https://go.app.example", app.getSharedPreferences("AppConfig", 0).getString("default_app_url", null));
        assertTrue(loggedStartingWith("engine initServices("));
        assertAppScreenOpened(activity);
    }

    @Test
    public void withoutArCoreToastsAndStillOpensAppScreen() throws Exception {
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED;

        MainActivity activity = launch();

        assertEquals("ArCore is unavailable. Live View won't be available.", ShadowToast.getTextOfLatestToast());
        // Without ARCore nothing is saved, yet the context is still started from the saved config,
        // as the initServices line shows.
        assertFalse(app.getSharedPreferences("AppConfig", 0).contains("default_app_url"));
        assertTrue(loggedStartingWith("engine initServices("));
        assertAppScreenOpened(activity);
    }

    @Test
    public void refusedPermissionsFinishWithoutContext() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        // Denying every permission makes the callback receive false.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        // The refusal finishes synchronously inside the result callback, so no waiting is needed.
        assertTrue(activity.isFinishing());
        assertLogged("MainActivity: not all permissions are granted! Exiting..");
        assertFalse(loggedStartingWith("engine initServices("));
    }
}
