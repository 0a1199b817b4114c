/*
 * Gives answers from public fields and ignores every argument. Real ARCore can also report
 * unknown, unsupported or too-old availability, values that do not exist here.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the device's ARCore service (com.google.ar:core is not served here), with only what
 * the app calls. It answers as a device with ARCore installed; a test may set another answer.
 */
public class ArCoreApk {
    public enum Availability {
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_INSTALLED
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private static final ArCoreApk sInstance = new ArCoreApk();

    public Availability availability = Availability.SUPPORTED_INSTALLED;
    public InstallStatus installStatus = InstallStatus.INSTALLED;
    /**
     * Thrown by requestInstall in place of a status when set, such as an
     * UnavailableUserDeclinedInstallationException for a declined install.
     */
    public Exception installFailure;

    public static ArCoreApk getInstance() {
        return sInstance;
    }

    public Availability checkAvailability(Context context) {
        return availability;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) throws Exception {
        if (installFailure != null) {
            throw installFailure;
        }
        return installStatus;
    }
}
