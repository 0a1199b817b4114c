/*
 * Checks camera, internet and fine location permissions for an activity and reports through a
 * callback whether all are granted. The constructor checks current grants and either calls back
 * with true at once or requests only the missing ones. The activity must pass its permission
 * result to onRequestPermissionsResult, which updates the grants and calls back with true or
 * false.
 */
package world.dimx.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.function.Consumer;

public class PermissionsManager {
    ArrayList<PermissionInfo> mPermissions;
    private static final int PERMISSION_REQUEST_CODE = 12345;
    Consumer<Boolean> mCallback;

    public PermissionsManager(Activity activity, Consumer<Boolean> callback) {
        // The callback may run inside this constructor, before the caller holds the returned
        // object.
        handlePermissions(activity, callback);
    }

    private void handlePermissions(Activity activity, Consumer<Boolean> callback) {
        mPermissions = new ArrayList<>();
        mPermissions.add(new PermissionInfo(Manifest.permission.CAMERA));
        mPermissions.add(new PermissionInfo(Manifest.permission.INTERNET));
        mPermissions.add(new PermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION));

        // update granted permissions
        for (PermissionInfo info : mPermissions) {
            if (ActivityCompat.checkSelfPermission(activity, info.name)
                    == PackageManager.PERMISSION_GRANTED) {
                info.granted = true;
            }
        }

        if (allPermissionsGranted()) {
            callback.accept(true);
        } else {
            mCallback = callback;
            requestPermissions(activity);
        }
    }

    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Returns false for other request codes so the activity can handle those results itself.
        if (requestCode != PERMISSION_REQUEST_CODE)
            return false;

        // If the dialog is cancelled the arrays are empty, nothing changes, and the callback gets
        // false.
        processPermissionsResult(permissions, grantResults);

        if (allPermissionsGranted()) {
            mCallback.accept(true);
        } else {
            Logger.error("MainActivity: not all permissions are granted! Exiting..");
            mCallback.accept(false);
        }

        return true;
    }

    boolean allPermissionsGranted() {
        boolean granted = true;
        for (PermissionInfo info : mPermissions) {
            if (!info.granted) {
                granted = false;
                break;
            }
        }

        return granted;
    }

    void requestPermissions(Activity activity) {
        // request only not yet granted permissions
        ArrayList<String> permArray = new ArrayList<>();
        for (PermissionInfo info: mPermissions) {
            if (!info.granted) { permArray.add(info.name); }
        }

        String[] permList = permArray.toArray(new String[0]);
        ActivityCompat.requestPermissions(activity, permList, PERMISSION_REQUEST_CODE);
    }

    void processPermissionsResult(String[] permissions, int[] grantResults) {
        // update granted permissions
        for (int i = 0; i < permissions.length; i++) {
            for (PermissionInfo info : mPermissions) {
                if (info.name.equals(permissions[i])) {
                    // Names in the result that are not tracked are ignored, and a denial sets
                    // granted back to false.
                    info.granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
    }

}
