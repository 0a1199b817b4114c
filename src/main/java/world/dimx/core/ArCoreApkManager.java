/*
 * Provides static ARCore helpers: a cached check for whether ARCore is supported and installed,
 * and a request to install it. The install request shows a toast when the user declines or the
 * request fails.
 */
package world.dimx.core;

import android.app.Activity;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApkManager {
    /**
     * Only a positive result is cached; once true, availability is never checked again, while a
     * false result is checked again on every call.
     */
    private static boolean sArCoreAvailable = false;

    public static boolean isArCoreAvailable(android.content.Context applicationContext) {
        if (!sArCoreAvailable) {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(applicationContext);

            // Only SUPPORTED_INSTALLED counts; states such as an unsupported device or an outdated
            // or missing ARCore install all give false.
            sArCoreAvailable = availability == ArCoreApk.Availability.SUPPORTED_INSTALLED;
            Logger.info("ArCoreApk isArCoreAvailable: " + availability);
        }

        return sArCoreAvailable;
    }

    public static void checkInstall(Activity activity) {
        try {
            // Passing true asks ARCore to prompt for installation. INSTALL_REQUESTED means its
            // install flow has started; INSTALLED means nothing more is needed.
            ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance().requestInstall(activity, true /* userRequestedInstall */);
            Logger.info("ArCoreApk requestInstall status: " + installStatus);

            switch (installStatus) {
                case INSTALLED:
                    Logger.info("ArCoreApk requestInstall returned INSTALLED");
                    return;
                case INSTALL_REQUESTED:
                    Logger.info("ArCoreApk requestInstall returned INSTALL_REQUESTED");
                    return;
            }

        } catch (UnavailableUserDeclinedInstallationException e) {
            // A declined install is told apart from other errors only by the toast text; neither
            // is rethrown.
            Logger.error("ArCoreApk requestInstall user declined exception: " + e.getMessage());
            Toast.makeText(activity, "Live View won't be available without ArCore", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.error("ArCoreApk requestInstall exception: " + e.getMessage());
            Toast.makeText(activity, "ArCore is unavailable. Live View won't be available.", Toast.LENGTH_LONG).show();
        }
    }
}
