/*
 * Checks how AppUpdater turns the Play update flow into UpdateResult callbacks. Every callback
 * lands in results, in order. fakeStore swaps the updater's private manager for
 * FakeAppUpdateManager so an available update can be offered. Without that swap the real manager
 * runs, and under Robolectric it cannot reach the store.
 */
package world.dimx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class AppUpdaterTest extends AppHarness {
    /**
     * JUnit builds a new test object per test, so results, activity and updater start fresh each
     * time.
     */
    final List<AppUpdater.UpdateResult> results = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AppUpdater updater = new AppUpdater(activity, results::add);

    FakeAppUpdateManager fakeStore(int allowedType) throws Exception {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        // Offers version code 2 and allows only the given update type.
        fake.setUpdateAvailable(2, allowedType);
        // Must run before checkAndUpdate, which is where the manager gets used.
        setField(updater, AppUpdater.class, "manager", fake);
        return fake;
    }

    @Test
    public void failsWithoutPlayStore() throws Exception {
        updater.checkAndUpdate();
        // The failure arrives on another thread and is posted back, so the looper has to be pumped
        // until it shows up.
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(AppUpdater.UpdateResult.FAILED), results);
    }

    @Test
    public void availableUpdateRunsImmediatelyAndItsResultIsMapped() throws Exception {
        FakeAppUpdateManager fake = fakeStore(AppUpdateType.IMMEDIATE);
        updater.checkAndUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fake.isImmediateFlowVisible());
        assertTrue(results.isEmpty());

        // Request code 7 is ignored. Code 1001 maps OK to SUCCESS, CANCELED to CANCELED and any
        // other code to FAILED, one callback each.
        updater.onActivityResult(7, Activity.RESULT_OK, null);
        updater.onActivityResult(1001, Activity.RESULT_OK, null);
        updater.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        updater.onActivityResult(1001, Activity.RESULT_FIRST_USER, null);
        assertEquals(List.of(AppUpdater.UpdateResult.SUCCESS, AppUpdater.UpdateResult.CANCELED,
                AppUpdater.UpdateResult.FAILED), results);
    }

    @Test
    public void updateNotAllowedImmediatelyIsNoUpdate() throws Exception {
        FakeAppUpdateManager fake = fakeStore(AppUpdateType.FLEXIBLE);
        updater.checkAndUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        // An update the store allows only flexibly counts as no update, and no immediate flow is
        // started.
        assertEquals(List.of(AppUpdater.UpdateResult.NO_UPDATE), results);
        assertFalse(fake.isImmediateFlowVisible());
    }
}
