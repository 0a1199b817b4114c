/*
 * Checks ArcoreApkManager's two entry points: the cached availability query and the install check
 * that either logs the status or shows a toast. Each test sets the ArCoreApk answers on its
 * singleton before calling in.
 */
package world.dimx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ArCoreApkManagerTest extends AppHarness {
    @Test
    public void onlyAPositiveAnswerIsCached() {
        ArCoreApk arCore = ArCoreApk.getInstance();
        arCore.availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED;
        // A negative answer is not cached, so the next call asks again and sees the change.
        assertFalse(ArCoreApkManager.isArCoreAvailable(app));

        arCore.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
        assertTrue(ArCoreApkManager.isArCoreAvailable(app));

        arCore.availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED;
        // After one positive answer the cached true wins, even though ARCore now reports not
        // installed.
        assertTrue(ArCoreApkManager.isArCoreAvailable(app));
    }

    @Test
    public void checkInstallLogsStatusOrToastsItsFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArCoreApk.getInstance().installStatus = ArCoreApk.InstallStatus.INSTALL_REQUESTED;
        ArCoreApkManager.checkInstall(activity);
        assertLogged("ArCoreApk requestInstall returned INSTALL_REQUESTED");
        // A normal install status is only logged and raises no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        ArCoreApk.getInstance().installFailure = new UnavailableUserDeclinedInstallationException();
        ArCoreApkManager.checkInstall(activity);
        // A declined install gets its own message, while any other exception falls to the general
        // unavailable toast below.
        assertEquals("Live View won't be available without ArCore", ShadowToast.getTextOfLatestToast());

        ArCoreApk.getInstance().installFailure = new IllegalStateException("no device support");
        ArCoreApkManager.checkInstall(activity);
        assertEquals("ArCore is unavailable. Live View won't be available.", ShadowToast.getTextOfLatestToast());
    }
}
