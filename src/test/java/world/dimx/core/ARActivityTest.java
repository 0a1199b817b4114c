/*
 * Drives ARActivity under Robolectric and checks, through the app log, what each lifecycle,
 * surface, touch, key and layout callback hands the engine. It also covers the screen, keyboard
 * and external-media services that the activity exposes. Each test builds its own activity with
 * open, which keeps the controller so later steps can pause, resume or destroy that same instance.
 * The media tests read back what was inserted through the shadow content resolver.
 */
package world.dimx.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

public class ARActivityTest extends AppHarness {
    ActivityController<ARActivity> controller;

    ARActivity open(Intent intent) {
        // setup runs create, start, resume and visible, so the engine's onCreate and first
        // onResume are already logged when this returns.
        controller = Robolectric.buildActivity(ARActivity.class, intent).setup();
        return controller.get();
    }

    ARActivity open() {
        return open(new Intent(app, ARActivity.class));
    }

    @Test
    public void lifecycleReachesEngineWithIntentOnce() {
        open(new Intent(app, ARActivity.class).setData(Uri.parse("https://go.app.example/d/3"))
                .putExtra(ARActivity.SettingsDataField, "S").putExtra(ARActivity.AccountDataField, "A"));
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertLogged("engine onCreate");
        // The launch intent's URL and both extras reach only the first onResume.
        assertLogged("engine onResume(appUrl=https://go.app.example/d/3, settings=S, account=A)");

        controller.pause().resume();
        assertLogged("engine onPause");
        // A second resume sends empty fields, so the intent's values are consumed once rather than
        // replayed.
        assertLogged("engine onResume(appUrl=, settings=, account=)");

        controller.pause().stop().destroy();
        assertLogged("engine onDestroy");
    }

    /**
     * Takes x,y pairs and makes one pointer per pair with ids 0, 1 and so on. For example, four
     * values give two pointers at (xy[0], xy[1]) and (xy[2], xy[3]). An odd trailing value is
     * dropped by the integer division.
     */
    static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after the coordinates are metaState, buttonState, x and y precision of 1,
        // deviceId, edgeFlags, source and flags, all zero except the precisions; the down time is
        // 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void surfaceTouchesKeysAndLayoutReachEngine() {
        ARActivity activity = open();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 640, 480);
        activity.onDrawFrame(null);
        assertLogged("engine onSurfaceCreated");
        assertLogged("engine onSurfaceChanged(width=640, height=480)");
        assertLogged("engine onDrawFrame");

        activity.mSurfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // The pointer index is packed into the action's upper bits, so this is a POINTER_DOWN for
        // index 1, matching the logged pointer=1.
        activity.mSurfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        activity.mSurfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        // No index bits are set here, so the event reads as pointer 0 going up, which the log line
        // expects.
        activity.mSurfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41));
        activity.mSurfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
        assertLogged("engine onTouchDown(x=10, y=20)");
        assertLogged("engine onTouchPointerDown(pointer=1, x0=10, y0=20, x1=30, y1=40)");
        assertLogged("engine onTouchMove(x=11, y=21)");
        assertLogged("engine onTouchPointerUp(pointer=0, x0=11, y0=21, x1=31, y1=41)");
        assertLogged("engine onTouchUp(x=12, y=22)");

        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        activity.onKeyDown(KeyEvent.KEYCODE_A, a);
        activity.onKeyLongPress(KeyEvent.KEYCODE_A, a);
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // The long constructor is downTime, eventTime, action, code and repeat, so the repeat
        // count 3 is what the engine logs as n.
        activity.onKeyMultiple(KeyEvent.KEYCODE_A, 3, new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
        // 29 is the value of KEYCODE_A, and 97 is the character code of the lowercase letter it
        // produces with no meta state.
        assertLogged("engine onKeyDown(keycode=29, chars=97)");
        assertLogged("engine onKeyLongPress(keycode=29, chars=97)");
        assertLogged("engine onKeyUp(keycode=29, chars=97)");
        assertLogged("engine onKeyMultiple(keycode=29, n=3, chars=97)");

        Rect frame = new Rect();
        // The expected rectangle is read from the same window, so the assertion holds whatever
        // size Robolectric gives the display.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
        assertLogged("engine onGlobalLayout(" + frame.left + ", " + frame.top + ", " + frame.right + ", " + frame.bottom + ")");
    }

    @Test
    public void backNotTakenByEngineOpensAppScreen() {
        ARActivity activity = open();
        // The engine declines the back press, so the activity itself opens the app screen.
        activity.onBackPressed();

        assertLogged("engine onBackPressed = false");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // No URL is attached, which leaves the app screen to choose its own start page.
        assertNull(next.getData());
    }

    @Test
    public void screenAndKeyboardServices() {
        ARActivity activity = open();
        activity.showAppScreen("https://go.app.example/d/9");
        Intent appScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), appScreen.getComponent().getClassName());
        assertEquals("https://go.app.example/d/9", appScreen.getDataString());

        activity.openUrlExternal("https://other.example/x");
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.example/x", external.getDataString());

        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        activity.showKeyboard();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.hideKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * Returns the values of the most recent insert after checking that it targeted the given
     * collection; it throws IndexOutOfBounds when nothing was inserted yet.
     */
    ContentValues lastInsert(Uri collection) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(collection, inserts.get(inserts.size() - 1).getUri());
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    /**
     * Reads the whole stored content back through the resolver; try-with-resources closes the
     * stream even when an assertion later fails.
     */
    byte[] read(Uri uri) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void savedImageGoesToMediaStoreAndIsShared() throws Exception {
        ARActivity activity = open();
        // The path's last segment becomes the display name and the rest the relative path, while
        // the .jpg extension selects the image collection and the JPEG MIME type.
        activity.saveExtMediaFile("DCIM/DimensionX/pic.jpg", new byte[]{1, 2, 3});

        ContentValues values = lastInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals("pic.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("DCIM/DimensionX", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        Uri saved = activity.mExtMediaStore.getSavedFileUri("DCIM/DimensionX/pic.jpg");
        assertArrayEquals(new byte[]{1, 2, 3}, read(saved));

        activity.shareExtMediaFile("DCIM/DimensionX/pic.jpg");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Only paths saved earlier by this activity can be shared; an unknown one is logged and
        // starts nothing.
        activity.shareExtMediaFile("DCIM/DimensionX/other.jpg");
        assertLogged("Failed to shareExtMediaFile. Unknown file path [DCIM/DimensionX/other.jpg]");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void movedVideoGoesToVideoCollectionAndSourceIsDeleted() throws Exception {
        ARActivity activity = open();
        File source = new File(app.getCacheDir(), "clip.mp4");
        Files.write(source.toPath(), new byte[]{4, 5, 6});

        // The argument holds the source file and the target relative path separated by a
        // semicolon.
        activity.moveToExtMediaFile(source.getPath() + ";DCIM/DimensionX/clip.mp4");

        ContentValues values = lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals("video/mp4", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("DCIM/DimensionX", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(new byte[]{4, 5, 6}, read(activity.mExtMediaStore.getSavedFileUri("DCIM/DimensionX/clip.mp4")));
        assertFalse(source.exists());

        // The insert count is recorded so the two malformed calls below can be shown to add no
        // MediaStore entry.
        int inserts = shadowOf(app.getContentResolver()).getInsertStatements().size();
        activity.moveToExtMediaFile("only-one-path.mp4");
        // A target with nothing before its file name has no relative directory and is rejected
        // before any insert.
        activity.moveToExtMediaFile(source.getPath() + ";/clip.mp4");
        assertLogged("moveToExtMediaFile: invalid paths [only-one-path.mp4]");
        assertLogged("moveToExtMediaFile: empty target relative path [ /clip.mp4]");
        assertEquals(inserts, shadowOf(app.getContentResolver()).getInsertStatements().size());

        // A regular file sits where the target directory must go, so the copy fails, and a failed
        // move must leave the source in place.
        File blocked = new File(Environment.getExternalStorageDirectory(), "DCIM/Blocked");
        blocked.getParentFile().mkdirs();
        assertTrue(blocked.createNewFile());
        Files.write(source.toPath(), new byte[]{7});
        activity.moveToExtMediaFile(source.getPath() + ";DCIM/Blocked/clip.mp4");
        assertTrue(loggedStartingWith("moveToExtMediaFile: failed to copy file"));
        assertTrue(source.exists());
    }
}
