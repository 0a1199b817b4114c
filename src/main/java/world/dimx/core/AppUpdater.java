/*
 * Runs a Play Core in-app update check and reports one UpdateResult through the callback.
 * checkAndUpdate fetches update info asynchronously. If an update is available, or an update the
 * developer triggered is still in progress, and an immediate update is allowed, the full-screen
 * update flow starts from the given activity. Otherwise the result is NO_UPDATE. The outcome of a
 * started flow arrives only through onActivityResult, so the host activity must forward its
 * results there.
 */
package world.dimx.core;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdater {
    public enum UpdateResult {
        SUCCESS,
        CANCELED,
        FAILED,
        NO_UPDATE
    }

    public interface Callback {
        void onUpdateResult(UpdateResult result);
    }

    /**
     * Request code used to recognise this flow's result among all the results an activity
     * receives.
     */
    private static final int RC_APP_UPDATE = 1001;

    private final AppUpdateManager manager;
    private final Activity activity;
    private final Callback callback;

    public AppUpdater(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        this.manager = AppUpdateManagerFactory.create(activity);
    }

    public void checkAndUpdate() {
        manager.getAppUpdateInfo()
                .addOnSuccessListener(this::handleInfo)
                .addOnFailureListener(e -> {
                    Logger.error("AppUpdater - failed to get update info: " + e);
                    callback.onUpdateResult(UpdateResult.FAILED);
                });
    }

    private void handleInfo(AppUpdateInfo info) {
        Logger.info("AppUpdater updateAvailability: " + info.updateAvailability());
        Logger.info("AppUpdater isUpdateTypeAllowed: " + info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
        // Including DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS lets an immediate update that was
        // already running be started again.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                Logger.info("AppUpdater - starting immediate update");
                launchImmediate(info);
                return;
            }

        }

        Logger.info("AppUpdater - no update available");
        // Also reached when an update exists but the immediate type is not allowed.
        callback.onUpdateResult(UpdateResult.NO_UPDATE);
    }

    private void launchImmediate(AppUpdateInfo info) {
        try {
            // This call only starts the flow; SUCCESS, CANCELED or FAILED is reported later from
            // onActivityResult.
            manager.startUpdateFlowForResult(
                    info,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    RC_APP_UPDATE
            );
        } catch (IntentSender.SendIntentException e) {
            Logger.error("AppUpdater - failed to start update flow: " + e);
            callback.onUpdateResult(UpdateResult.FAILED);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so a host can forward every result here.
        if (requestCode != RC_APP_UPDATE) return;
        if (resultCode == Activity.RESULT_OK) {
            Logger.info("AppUpdater - activity result success code: " + resultCode);
            callback.onUpdateResult(UpdateResult.SUCCESS);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.info("AppUpdater - activity result canceled code: " + resultCode);
            callback.onUpdateResult(UpdateResult.CANCELED);
        } else {
            Logger.error("AppUpdater - activity result failed code: " + resultCode);
            callback.onUpdateResult(UpdateResult.FAILED);
        }
    }
}
