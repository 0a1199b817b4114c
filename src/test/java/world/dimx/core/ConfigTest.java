/*
 * Checks how AppConfig serializes, how a saved config is restored by Context, and what the engine
 * receives at service start. It also checks that AppSettings keeps the web app host across
 * instances. The middle test saves a config, clears the context singleton and rebuilds the context
 * from storage alone.
 */
package world.dimx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** AppConfig, AppSettings and what Context hands the engine's initServices. */
public class ConfigTest extends AppHarness {
    @Test
    public void jsonHasDimensionsOnlyOnceOneIsAdded() {
        AppConfig config = new AppConfig();
        config.setSharePhotoEnabled(true);
        // The keys come in a fixed order, and the dimensions key is absent until a dimension is
        // added.
        assertEquals("{\"back_enabled\":true,\"qrcode_enabled\":false,\"share_photo_enabled\":true,\"share_video_enabled\":false}", config.toJsonString());

        config.addDimension("dim-1");
        // Once present, dimensions comes first, ahead of the flags.
        assertTrue(config.toJsonString().startsWith("{\"dimensions\":[\"dim-1\"],\"back_enabled\":true"));
    }

    @Test
    public void savedConfigComesBackAndReachesEngineWithAssets() throws Exception {
        AppConfig config = new AppConfig();
        config.setDefaultAppUrl("https://go.app.example/home");
        config.setExtMediaDir("Shots");
        config.addDimension("dim-1");
        // Port 1 on loopback is only stored and read back here; this test never fetches it.
        config.addWebVersion("http://127.0.0.1:1/version.txt");
        Context.initializeWithConfig(app, config);

        // Dropping the singleton makes initializeOnce build the context from the saved preferences
        // instead of the object above.
        setField(null, Context.class, "sInstance", null);
        Context.initializeOnce(app);

        AppConfig loaded = Context.inst().appConfig();
        assertEquals("https://go.app.example/home", loaded.defaultAppUrl());
        assertEquals("Shots", loaded.extMediaDir());
        assertEquals(Arrays.asList("http://127.0.0.1:1/version.txt"), loaded.webVersions());
        String id = Context.inst().settings().getAppInstanceId();
        // Expects two initServices calls, one per context creation, both with the same instance
        // id. The asset list is ';'-separated with a trailing ';', and the media dir is prefixed
        // with DCIM/.
        assertEquals(2, log().stream().filter(line -> line.startsWith("engine initServices(appInstanceId=" + id
                + ", assetRoot=data, assetFiles=data/a.txt;data/m/b.bin;, filesDir=" + app.getFilesDir().getAbsolutePath()
                + ", cacheDir=" + app.getCacheDir().getAbsolutePath() + ", extMediaDir=DCIM/Shots, dimxConfig={\"dimensions\":[\"dim-1\"],")).count());
    }

    @Test
    public void webAppHostHasDefaultAndKeepsASetOne() {
        assertEquals("https://meta.app.example", new AppSettings(app).getWebAppHost());
        // A separate AppSettings instance sees the value, so the host is persisted rather than
        // held in memory.
        new AppSettings(app).setWebAppHost("http://localhost:8080");
        assertEquals("http://localhost:8080", new AppSettings(app).getWebAppHost());
    }
}
