/*
 * Checks that PermissionsManager requests only the permissions not yet held and reports one
 * boolean per matching answer. Each call appends to results, so the list records both the order
 * and the values of the callbacks.
 */
package world.dimx.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManagerTest extends AppHarness {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<Boolean> results = new ArrayList<>();

    @Test
    public void grantedAlreadyAnswersAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        // With all three already granted, the callback runs inside the constructor and no request
        // is made.
        new PermissionsManager(activity, results::add);
        assertEquals(List.of(true), results);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestsOnlyMissingAndReportsTheAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionsManager manager = new PermissionsManager(activity, results::add);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] missing = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION};
        // CAMERA was granted, so only the other two are asked for, keeping their relative order.
        assertArrayEquals(missing, request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;

        // A foreign request code is not handled: the method returns false and the callback stays
        // silent.
        assertFalse(manager.onRequestPermissionsResult(request.requestCode + 1, missing, new int[]{granted, granted}));
        assertTrue(results.isEmpty());
        // One denial makes the answer false, yet the call still counts as handled.
        assertTrue(manager.onRequestPermissionsResult(request.requestCode, missing, new int[]{granted, PackageManager.PERMISSION_DENIED}));
        assertTrue(manager.onRequestPermissionsResult(request.requestCode, missing, new int[]{granted, granted}));
        // Each handled answer reports on its own; a later all-granted answer yields true.
        assertEquals(List.of(false, true), results);
    }
}
