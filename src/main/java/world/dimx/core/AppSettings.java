/*
 * Wraps a private SharedPreferences file holding a random per-install id, the web app host and
 * per-file web version strings. The id and the host are read lazily on first request and cached in
 * fields. A missing id is generated once and saved; a missing host is replaced by a fixed default
 * and saved.
 */
package world.dimx.core;

import android.content.SharedPreferences;

import java.util.UUID;

public class AppSettings {
    private static final String PREFERENCES_NAME = "AppSettings";

    private static final String APP_INSTANCE_ID_KEY = "app_instance_id";
    private static final String WEB_APP_HOST_KEY = "web_app_host";
    private static final String WEB_VERSION_KEY = "web_version_";

    /**
     * An empty string means "not loaded yet", so the first getter call goes to the preferences.
     */
    private String mAppInstanceId = "";
    private String mWebAppHost = "";

    private SharedPreferences mPreferences;

    public AppSettings(android.content.Context appContext) {
        mPreferences = appContext.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
    }

    public String getAppInstanceId() {

        // Only the first call in a process touches storage. Without a stored id, a new random UUID
        // is created and saved, so later runs reuse the same value.
        if (mAppInstanceId.isEmpty()) {
            mAppInstanceId = mPreferences.getString(APP_INSTANCE_ID_KEY, "");
            if (mAppInstanceId.isEmpty()) {
                mAppInstanceId = UUID.randomUUID().toString();
                Logger.info("Generated new " + APP_INSTANCE_ID_KEY + ": " + mAppInstanceId);

                // Save the generated app_instance_id for future use.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(APP_INSTANCE_ID_KEY, mAppInstanceId);
                editor.apply();
            } else {
                Logger.info("Loaded existing " + APP_INSTANCE_ID_KEY + ": " + mAppInstanceId);
            }
        }

        return mAppInstanceId;
    }

    public String getWebAppHost() {
        if (mWebAppHost.isEmpty()) {
            mWebAppHost = mPreferences.getString(WEB_APP_HOST_KEY, "");
            if (mWebAppHost.isEmpty()) {
                // Goes through the setter, so the default is both cached and saved.
                setWebAppHost("https://meta.app.example");
            } else {
                Logger.info("Loaded existing " + WEB_APP_HOST_KEY + ": " + mWebAppHost);
            }
        }
        return mWebAppHost;
    }

    public void setWebAppHost(String webAppHost) {
        mWebAppHost = webAppHost;
        Logger.info("Set " + WEB_APP_HOST_KEY + ": " + mWebAppHost);

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(WEB_APP_HOST_KEY, mWebAppHost);
        editor.apply();
    }

    public String getWebVersion(String fileName) {
        // The key is the prefix followed by the file name, for example "web_version_" +
        // "index.html" gives "web_version_index.html"; a file with no stored version gives "".
        return mPreferences.getString(WEB_VERSION_KEY + fileName, "");
    }

    public void setWebVersion(String fileName, String version) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(WEB_VERSION_KEY + fileName, version);
        editor.apply();
    }
}
