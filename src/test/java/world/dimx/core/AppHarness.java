/*
 * Puts every test in this package on a common starting point and gives it shared helpers. The
 * @Before step resets the static state that survives between tests in one JVM: the context
 * singleton and the cached ARCore answer. The log helpers read the app's tag from ShadowLog, and
 * waitFor pumps the main looper for answers that other threads post to it.
 */
package world.dimx.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.ar.core.ArCoreApk;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Each test starts as a fresh process would: no dimx context, no cached ARCore answer, and a
 * device with ARCore installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null target makes setField write a static field; clearing sInstance forces the next
        // initialization to build a new context.
        setField(null, Context.class, "sInstance", null);
        // The ARCore check caches only a positive answer, so a true left over from an earlier test
        // would hide an unavailable device.
        setField(null, ArCoreApkManager.class, "sArCoreAvailable", false);
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
        ArCoreApk.getInstance().installStatus = ArCoreApk.InstallStatus.INSTALLED;
        ArCoreApk.getInstance().installFailure = null;
    }

    /**
     * Reflection reaches private fields; getDeclaredField looks only in the given class, not its
     * superclasses.
     */
    static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The app's log (tag DimensionX), the engine stand-in's reports included. */
    static List<String> log() {
        return ShadowLog.getLogsForTag(Logger.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static void assertLogged(String line) {
        // The failure message includes the whole log, which shows what was logged instead.
        assertTrue("[" + line + "] in " + log(), log().contains(line));
    }

    static boolean loggedStartingWith(String prefix) {
        return log().stream().anyMatch(line -> line.startsWith(prefix));
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 200 times with 25 ms sleeps, about five seconds, before the final
        // assertion fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
