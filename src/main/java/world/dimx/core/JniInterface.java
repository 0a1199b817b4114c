/*
 * Declares the Java entry points into the native library loaded below. They cover service setup,
 * the AR activity lifecycle and rendering, input, geolocation, and file and URL helpers. Context
 * calls initServices during initialization and forwards location fixes to onGeolocationUpdate, and
 * TouchListener forwards touch events; the bodies live in native code.
 */
package world.dimx.core;

import android.content.res.AssetManager;

public class JniInterface {
	public static native void initServices(
			String appInstanceId,
			AssetManager assetMgr,
			String assetRoot,
			String assetFiles,
			String filesDir,
			String cacheDir,
            String extMediaDir,
			String dimxConfig
	);

	public static native void onCreate(ARActivity androidArActivity);

  	public static native void saveTextFile(String filePath, String fileString);
	public static native String getAnchorsTrackingStatus(String targetUrl);
  	/**
  	 * Context calls this with the web app host from settings as baseUrl.
  	 */
  	public static native String convertAppUrlToWebUrl(String baseUrl, String appUrl);

	public static native void onResume(android.content.Context context, String appUrl, String settings, String account);
	public static native void onPause();
	public static native void onDestroy();
	public static native void onSurfaceCreated();
	public static native void onSurfaceChanged(int width, int height);
	public static native void onDrawFrame();
	public static native boolean onBackPressed();

	public static native void onGeolocationUpdate(double latitude, double longitude,
			double altitude, double accuracy, double heading);

	public static native void onTouchDown(float x, float y);
	public static native void onTouchUp(float x, float y);
	public static native void onTouchPointerDown(int pointer, float x0, float y0,float x1, float y1);
	public static native void onTouchPointerUp(int pointer, float x0, float y0,float x1, float y1);
	public static native void onTouchMove(float x, float y);
	public static native void onGlobalLayout(int width, int height, int visible_width, int visible_height);
	public static native void onKeyDown(int keycode, int chars);
	public static native void onKeyLongPress(int keycode, int chars);
	public static native void onKeyUp(int keycode, int chars);
	public static native void onKeyMultiple(int keycode, int n, int chars);

	// need to load our .so for the native methods
	static {
		// Runs when the class is first used, so any native call loads the library before it
		// executes; if loading fails, that first use throws an error.
		System.loadLibrary("native-lib");
	}
}
