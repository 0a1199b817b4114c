/*
 * Launches the app by chaining callbacks. The permission answer gates everything. After it, the
 * ARCore install check and the in-app update check run, and only the update callback opens the app
 * screen and finishes this activity. Permission and activity results reach the two managers
 * through the forwarding overrides, so each manager must exist before its result arrives.
 */
package world.dimx.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. Once the permissions are granted it checks ARCore and app updates, creates the
 * context and opens the app screen with the launch intent's URL.
 */
public class MainActivity extends Activity {

    PermissionsManager mPermissionsManager;
    AppUpdater mAppUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.warn("MainActivity::onCreate");
        super.onCreate(savedInstanceState);

        // PermissionsManager can answer from inside its constructor when everything is already
        // granted, so the whole chain may run before onCreate returns.
        mPermissionsManager = new PermissionsManager(this, granted -> {
            if (!granted) {
                finish();
                return;
            }

            ArCoreApkManager.checkInstall(this);

            // The app screen opens whatever the update's outcome.
            mAppUpdater = new AppUpdater(this, result -> showAppScreen());
            mAppUpdater.checkAndUpdate();
        });
    }

    private void showAppScreen() {
        // A fresh AppConfig is passed on every launch; the launcher tests expect its default app
        // URL to be saved only when ARCore is available.
        Context.initializeWithConfig(getApplicationContext(), new AppConfig());
        // Without ArCore no context was made above, so it is made from the saved config.
        Context.initializeOnce(getApplicationContext());
        // getDataString gives null when the launch intent carries no URL, and that null is passed
        // on as is.
        Context.inst().showAppScreen(this, getIntent().getDataString());
        // The launcher tests wait on isFinishing to know that the chain reached this point.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAppUpdater.onActivityResult(requestCode, resultCode, data);
    }
}
