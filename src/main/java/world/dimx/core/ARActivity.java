/*
 * Runs a full-screen Android activity that hosts an OpenGL ES 3 surface and forwards lifecycle,
 * rendering, layout, touch and key events to a native engine through JniInterface. It also exposes
 * methods the engine can call back: showing the app screen, opening URLs, saving and sharing
 * media, toggling the soft keyboard and requesting a location update. onCreate sets up the window,
 * the surface, the media store, the shared Context and the engine, in that order. onResume hands
 * the current intent's data string and two extras to the engine, then clears the intent so they
 * are delivered only once. onDrawFrame and onDestroy lock the same monitor, so native teardown
 * cannot overlap a frame.
 */
package world.dimx.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ARActivity extends Activity implements GLSurfaceView.Renderer {

    /**
     * The GL view whose renderer is this activity, so the Renderer callbacks below run on the GL
     * thread rather than the UI thread.
     */
    GLSurfaceView mSurfaceView;

    /**
     * Names of the intent extras that onResume reads and passes to the engine; a missing extra is
     * sent as an empty string.
     */
    static final String SettingsDataField = "settings_data";
    static final String AccountDataField = "account_data";

    ExtMediaStore mExtMediaStore;
    Map<String, Uri> mExtMediaUri = new HashMap<>();

    private void setupWindowStyle() {
        // Set fullscreen mode for the app window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly before they hide again.
        findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void configureSurfaceView() {
        mSurfaceView = findViewById(R.id.surfaceview);
        // Keeps the EGL context across onPause and onResume where the device allows, so GL
        // resources need not be recreated after every pause.
        mSurfaceView.setPreserveEGLContextOnPause(true);
        mSurfaceView.setEGLContextClientVersion(3);
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        mSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        mSurfaceView.setRenderer(this);
        mSurfaceView.setOnTouchListener(new TouchListener(this));
    }

    private void initEngine() {
        Logger.info("ARActivity: initEngine");
        JniInterface.onCreate(this);
    }

    private void setupGlobalLayoutListener() {
        final Window rootWindow = getWindow();

        final View decorView = rootWindow.getDecorView();

        // Fires on every layout change, such as the soft keyboard opening, and passes the visible
        // part of the window to the engine as left, top, right and bottom in pixels.
        decorView.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect rect = new Rect();
                        rootWindow.getDecorView().getWindowVisibleDisplayFrame(rect);
                        JniInterface.onGlobalLayout(rect.left, rect.top, rect.right, rect.bottom);
                    }
                }
        );
    }

    /**
     * Never returns null: with no intent or no data string the result is "", so the engine always
     * receives a string.
     */
    private String getIntentString() {
        String s = "";
        if ((getIntent() != null) && (getIntent().getDataString() != null)) {
            s = getIntent().getDataString();
        }
        Logger.info("ARActivity intent str [" + s + "]");
        return s;
    }

    /**
     * Also never returns null: a missing intent, a missing extras bundle or a missing key each
     * yields "" and a log line saying which one was absent.
     */
    private String getIntentExtra(String extra) {
        String s = "";
        if (getIntent() == null) {
            Logger.info("ARActivity intent null");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                Logger.info("ARActivity intent extras null");
            } else {
                s = bundle.getString(extra);
                if (s == null) {
                    Logger.info("ARActivity intent extras [" + extra + "] null");
                    s = "";
                } else {
                    Logger.info("ARActivity intent extra str [" + extra + "] = [" + s + "]");
                }
            }
        }
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.warn("ARActivity::onCreate");
        super.onCreate(savedInstanceState);

        // The keep-screen-on flag is set before setContentView; setupWindowStyle adds the same
        // flag again later.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_ar);

        // setupWindowStyle looks up android.R.id.content, so it must run after setContentView.
        setupWindowStyle();

        configureSurfaceView();

        mExtMediaStore = new ExtMediaStore(getApplicationContext());

        Context.initializeOnce(getApplicationContext());

        // The engine is created only after the surface view, the media store and the shared
        // Context exist.
        initEngine();

        setupGlobalLayoutListener();

    }

    @Override
    protected void onResume() {
        Logger.warn("ARActivity::onResume");
        super.onResume();

        // The GL thread is resumed before the engine is told to resume.
        mSurfaceView.onResume();

        JniInterface.onResume(getApplicationContext(), getIntentString(), getIntentExtra(SettingsDataField), getIntentExtra(AccountDataField));

        // After clearing, a later onResume with no new intent finds getIntent() null and sends ""
        // for the data and both extras, so one link is not processed twice.
        setIntent(null);
    }

    @Override
    protected void onPause() {
        Logger.warn("ARActivity::onPause");
        super.onPause();

        // Pauses the GL thread first, so no frame is drawn while the engine is paused.
        mSurfaceView.onPause();

        JniInterface.onPause();
    }

    @Override
    protected void onStop() {
        Logger.warn("ARActivity::onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.warn("ARActivity::onDestroy");
        super.onDestroy();

        // Locks the same monitor as onDrawFrame, so the engine cannot be destroyed while the GL
        // thread is partway through a frame.
        synchronized (this) {
            JniInterface.onDestroy();
        }
    }

    public void showAppScreen(String url) {
        Logger.info("ARActivity::showAppScreen: [" + url + "]");
        // An empty URL is passed on as null; any other value is passed unchanged.
        if (url.isEmpty()) {
            Context.inst().showAppScreen(this, null);
        } else {
            Context.inst().showAppScreen(this, url);
        }
    }

    public void openUrlExternal(String url) {
        Logger.info("ARActivity::openUrlExternal: [" + url + "]");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void requestGeolocationUpdate() {
        Logger.info("ARActivity::requestGeolocationUpdate");

        Context.inst().locationProvider().notifySubscribers();
    }

    public void saveExtMediaFile(String filePath, byte[] data) {

        mExtMediaStore.saveExtMediaFile(filePath, data);
    }

    public void moveToExtMediaFile(String filePath) {

        mExtMediaStore.moveToExtMediaFile(filePath);
    }

    public void shareExtMediaFile(String filePath) {
        Logger.info("ARActivity::shareExtMediaFile [" + filePath + "]");

        // Returns a URI only for paths the media store knows about; for any other path the share
        // is logged and dropped.
        Uri uri = mExtMediaStore.getSavedFileUri(filePath);

        if (uri == null) {
            Logger.error("Failed to shareExtMediaFile. Unknown file path [" + filePath + "]");
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mExtMediaStore.getMimeType(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Let the receiving app read the shared media file
        // Wraps the send intent in a chooser, so the user picks the target app each time.
        startActivity(Intent.createChooser(shareIntent, "Share File"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that the onResume that follows reads its data and extras.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The engine gets the back press first; only when it does not consume it does the app
        // screen open with no URL.
        boolean consumed = JniInterface.onBackPressed();
        if (consumed) {
            return;
        }

        showAppScreen("");
    }

    // GLSurfaceView.Renderer implementation:

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        JniInterface.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        JniInterface.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Uses the same monitor as onDestroy, so a frame is always finished before native teardown
        // starts.
        synchronized (this) {
            JniInterface.onDrawFrame();
        }
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // The decor view takes focus first, so showSoftInput has a focused view to attach the
        // keyboard to.
        getWindow().getDecorView().requestFocus();
        inputMethodManager.showSoftInput(getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes the key code and its Unicode character, which is 0 for keys with no character;
        // the default handling still runs afterwards.
        JniInterface.onKeyDown(keyCode, event.getUnicodeChar());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        JniInterface.onKeyLongPress(keyCode, event.getUnicodeChar());
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        JniInterface.onKeyUp(keyCode, event.getUnicodeChar());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        JniInterface.onKeyMultiple(keyCode, repeatCount, event.getUnicodeChar());
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }
}
