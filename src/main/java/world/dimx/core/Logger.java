/*
 * Sends info, warning and error messages to the Android log under one shared tag.
 */
package world.dimx.core;

import android.util.Log;

public class Logger {
	static final String TAG = "DimensionX";

	public static void info(String msg) {
		Log.i(TAG, msg);
	}
	public static void error(String msg) {
		Log.e(TAG, msg);
	}
	public static void warn(String msg) {
		Log.w(TAG, msg);
	}
}
