/*
 * Holds app-level options: the class name of the app-screen activity, a default app URL, an embed
 * flag, three feature switches, the external media folder, web version strings and dimension ids.
 * saveToPreferences writes every field to a private SharedPreferences file. loadFromPreferences
 * reads each field back, using the current value as the default, so keys that were never saved
 * leave the current values unchanged. toJsonString sends only the dimension ids and the feature
 * switches, plus a fixed back_enabled flag.
 */
package world.dimx.core;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AppConfig {
    private static final String PREFERENCES_NAME = "AppConfig";
    private static final String EXT_MEDIA_DEFAULT_DIR = "DimensionX";

    /**
     * Stays null until the first addDimension call; while it is null, "dimensions" is left out of
     * both the JSON and the saved preferences.
     */
    private ArrayList<String> mDimensions;
    private String mAppScreenActivity = "world.dimx.core.WebActivity";
    private String mDefaultAppUrl = "https://go.app.example";
    private Boolean mEmbedFlag = false;
    private boolean mQRCodeEnabled = false;
    private boolean mSharePhotoEnabled = false;
    private boolean mShareVideoEnabled = false;
    private String mExtMediaDir = EXT_MEDIA_DEFAULT_DIR;
    private ArrayList<String> mWebVersions = new ArrayList<>();

    public void addDimension(String dimensionId) {
        if (mDimensions == null) {
            mDimensions = new ArrayList<>();
        }
        mDimensions.add(dimensionId);
    }

    public void setAppScreenActivity(String appActivity){
        mAppScreenActivity = appActivity;
    }

    public String appScreenActivity(){
        return mAppScreenActivity;
    }

    public void setDefaultAppUrl(String defaultAppUrl){
        mDefaultAppUrl = defaultAppUrl;
    }

    public String defaultAppUrl(){
        return mDefaultAppUrl;
    }

    public void setEmbedFlag(Boolean embedFlag){
        mEmbedFlag = embedFlag;
    }
    public Boolean embedFlag(){
        return mEmbedFlag;
    }

    public void setQRCodeEnabled(boolean enabled) {
        mQRCodeEnabled = enabled;
    }

    public void setSharePhotoEnabled(boolean enabled) {
        mSharePhotoEnabled = enabled;
    }

    public void setShareVideoEnabled(boolean enabled) {
        mShareVideoEnabled = enabled;
    }

    /**
     * Both null and "" fall back to the default folder name, so extMediaDir never returns an empty
     * value through this setter.
     */
    public void setExtMediaDir(String extMediaDir) {
        if (extMediaDir == null || extMediaDir.isEmpty()) {
            mExtMediaDir = EXT_MEDIA_DEFAULT_DIR;
        } else {
            mExtMediaDir = extMediaDir;
        }
    }

    public String extMediaDir() {
        return mExtMediaDir;
    }

    public void addWebVersion(String version) {
        mWebVersions.add(version);
    }

    /**
     * Returns the list itself rather than a copy, so a caller's changes are what saveToPreferences
     * writes.
     */
    public ArrayList<String> webVersions() {
        return mWebVersions;
    }

    // Create JSON in format
    //{ "dimensions" : [ "dimension_id_1", "dimension_id_2" ],
    // "back_enabled" : true,
    // "qrcode_enabled" : true,
    // "share_photo_enabled" : true,
    // "share_video_enabled" : true }
    String toJsonString() {
        JsonObject object = new JsonObject();

        if (mDimensions != null) {
            JsonArray dimensions = new JsonArray();

            for (String dimension : mDimensions) {
                dimensions.add(dimension);
            }

            object.add("dimensions", dimensions);
        }

        // Always written as true, whatever the other settings are.
        object.addProperty("back_enabled", true);
        object.addProperty("qrcode_enabled", mQRCodeEnabled);
        object.addProperty("share_photo_enabled", mSharePhotoEnabled);
        object.addProperty("share_video_enabled", mShareVideoEnabled);

        return object.toString();
    }


    public void saveToPreferences(android.content.Context appContext) {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("app_screen_activity", mAppScreenActivity);
        editor.putString("default_app_url", mDefaultAppUrl);
        editor.putBoolean("embed_flag", mEmbedFlag);
        editor.putBoolean("qr_code_enabled", mQRCodeEnabled);
        editor.putBoolean("share_photo_enabled", mSharePhotoEnabled);
        editor.putBoolean("share_video_enabled", mShareVideoEnabled);
        editor.putString("ext_media_dir", mExtMediaDir);

        if (mDimensions != null) {
            // Saved as a set, so duplicates collapse and order is lost: adding "a", "b", "a" saves
            // {"a","b"}, and after loading, the list follows the set's iteration order.
            editor.putStringSet("dimensions", new HashSet<>(mDimensions));
        }

        // Unlike dimensions, web_versions is always written, as an empty set when nothing was
        // added.
        editor.putStringSet("web_versions", new HashSet<>(mWebVersions));

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void loadFromPreferences(android.content.Context appContext) {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);

        mAppScreenActivity = preferences.getString("app_screen_activity", mAppScreenActivity);
        mDefaultAppUrl = preferences.getString("default_app_url", mDefaultAppUrl);
        mEmbedFlag = preferences.getBoolean("embed_flag", mEmbedFlag);
        mQRCodeEnabled = preferences.getBoolean("qr_code_enabled", mQRCodeEnabled);
        mSharePhotoEnabled = preferences.getBoolean("share_photo_enabled", mSharePhotoEnabled);
        mShareVideoEnabled = preferences.getBoolean("share_video_enabled", mShareVideoEnabled);
        mExtMediaDir = preferences.getString("ext_media_dir", mExtMediaDir);

        // The list is replaced only when the key exists; otherwise the earlier list, which may
        // still be null, is kept.
        Set<String> dimensions = preferences.getStringSet("dimensions", null);
        if (dimensions != null) {
            mDimensions = new ArrayList<>(dimensions);
        }

        Set<String> webVersions = preferences.getStringSet("web_versions", null);
        if (webVersions != null) {
            mWebVersions = new ArrayList<>(webVersions);
        }
    }
}
