/*
 * Holds the single process-wide instance that starts the native services and feeds them app state.
 * One initializer must run before inst(): initializeOnce loads the app config from preferences,
 * while initializeWithConfig checks ARCore and saves the given config first. initializeInternal
 * then builds AppSettings, passes ids, the asset list, directories and config JSON to
 * JniInterface.initServices, and subscribes to location fixes that go to native code.
 */
package world.dimx.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class Context {
	/**
	 * Set once and never cleared; a later initializer call keeps the first instance.
	 */
	private static Context sInstance = null;

	android.content.Context mAppContext;
	private AppConfig mAppConfig;
	private AppSettings mSettings;
	private LocationProvider mLocationProvider;

	public static Context inst() {
		// Null if no initializer ran or ARCore was missing; the assert only fires with assertions
		// enabled.
		assert(sInstance != null) : "Null DimensionoX Context";
		return sInstance;
	}

	private Context() {
	}

	public static void initializeOnce(android.content.Context appContext) {
		if (sInstance != null)
			return;

		sInstance = new Context();
		sInstance.initializeInternal(appContext, null);
	}

	public static void initializeWithConfig(android.content.Context appContext, AppConfig appConfig) {
		Logger.info("Creating dimx context");
		if (sInstance != null) {
			Logger.error("DimxContext was already initialized!");
			return;
		}

		if (!ArCoreApkManager.isArCoreAvailable(appContext)) {
			Logger.error("ArCore is unavailable!");
			Toast.makeText(
					appContext,
					"ArCore is unavailable. Live View won't be available.",
					Toast.LENGTH_LONG
			).show();
			return;
		}

		// Saved first, so a later null-config start that loads from preferences gets these values.
		appConfig.saveToPreferences(appContext);

		sInstance = new Context();
		sInstance.initializeInternal(appContext, appConfig);
	}

	private void initializeInternal(android.content.Context appContext, AppConfig appConfig) {
		Logger.info("initializeInternal");
		// when appConfig == null, load app config data from application preferences
		mAppContext = appContext;
		mAppConfig = appConfig;
		if (appConfig == null) {
			mAppConfig = new AppConfig();
			mAppConfig.loadFromPreferences(appContext);
		}

		mSettings = new AppSettings(mAppContext);
		JniInterface.initServices(
				mSettings.getAppInstanceId(),
				mAppContext.getAssets(),
				"data",
				listAssetFilesAsString(mAppContext.getAssets()),
				mAppContext.getFilesDir().getAbsolutePath(),
				mAppContext.getCacheDir().getAbsolutePath(),
				"DCIM/" + mAppConfig.extMediaDir(),
				mAppConfig.toJsonString()
		);

		mLocationProvider = new LocationProvider(mAppContext);
		// A missing altitude is sent as 0, a missing accuracy as -1, and heading is always -1.
		mLocationProvider.subscribeOnUpdate(loc -> {
			JniInterface.onGeolocationUpdate(
				loc.getLatitude(),
				loc.getLongitude(),
				(loc.hasAltitude() ? loc.getAltitude() : 0.0f),
				(loc.hasAccuracy() ? loc.getAccuracy() : -1.0f),
				-1.0f
			);
		});
	}

	// file_path;file_path;file_path;.....
	private String listAssetFilesAsString(AssetManager assetMgr) {
		String res = new String();
		ArrayList<String> files = new ArrayList<String>();
		// Example: data/a.json and data/m/b.bin give data/a.json;data/m/b.bin; in listing order,
		// with each entry followed by a semicolon.
		listAssetFiles(assetMgr, "data", files);
		for (String s : files)
			res += s + ";";

		return res;
	}

	private void listAssetFiles(AssetManager assetMgr, String path, ArrayList<String> out) {
		// if path corresponds to a file (empty array)
		// just add the file with relative path to output
		try {
			String[] children = assetMgr.list(path);
			// A path with no children counts as a file, so an empty data folder yields just data;.
			if(children.length == 0) {
				out.add(path);
				return;
			}
			for (String child : children) {
				listAssetFiles(assetMgr, path + "/" + child, out);
			}
		} catch (IOException ex) {
			// The failing path is still recorded as if it were a file.
			Logger.error(ex.getMessage());
			out.add(path);
		}
	}

	public AppConfig appConfig() { return mAppConfig; }
	public AppSettings settings() { return mSettings; }
	public LocationProvider locationProvider() {
		assert(mLocationProvider != null) : "Null dimx LocationProvider";
		return mLocationProvider;
	}

	public void showAppScreen(Activity prevActivity, String appUrl) {
		Logger.info("showAppScreen: appUrl [" + appUrl + "]");
		Intent intent = new Intent();
		// The activity is named by a config string, so it must match an activity declared in the
		// manifest.
		intent.setClassName(mAppContext, mAppConfig.appScreenActivity());
		// Reorder-to-front brings a running instance forward instead of stacking a new one; the
		// web and AR screens use the same flags.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (appUrl != null)
			intent.setData(Uri.parse(appUrl));

		prevActivity.startActivity(intent);
	}

	public void showWebScreen(Activity prevActivity, String appUrl) {
		Logger.info("showWebScreen: appUrl [" + appUrl + "]");
		Intent intent = new Intent(prevActivity, WebActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (appUrl != null)
			intent.setData(Uri.parse(appUrl));

		prevActivity.startActivity(intent);
	}

	public void showARScreen(Activity prevActivity, String appUrl, String settingsData, String accountData) {
		Logger.info("showARScreen: appUrl [" + appUrl + "]");
		Logger.info("showARScreen: settings [" + settingsData +"]");
		Logger.info("showARScreen: account [" + accountData + "]");

		Intent intent = new Intent(prevActivity, ARActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (appUrl != null)
			intent.setData(Uri.parse(appUrl));

		// Extras are added only for non-empty values, so the AR activity sees no key rather than
		// an empty string.
		if (settingsData != null && !settingsData.isEmpty())
			intent.putExtra("settings_data", settingsData);

		if (accountData != null && !accountData.isEmpty())
			intent.putExtra("account_data", accountData);

		prevActivity.startActivity(intent);
	}

	public String convertAppUrlToWebUrl(String appUrl) {
		// Null or empty URLs come back unchanged without a native call; otherwise the web app host
		// from settings is the base.
		if (appUrl == null || appUrl.isEmpty())
			return appUrl;

		return JniInterface.convertAppUrlToWebUrl(mSettings.getWebAppHost(), appUrl);
	}
}
