/*
 * Writes files into the shared media store through the content resolver and remembers the content
 * URI created for each path. saveExtMediaFile writes a byte array into a new image entry.
 * moveToExtMediaFile copies an app file into a new image or video entry and deletes the source
 * once the copy succeeds. Both record the URI, which getSavedFileUri returns for the same path
 * string.
 */
package world.dimx.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ExtMediaStore {
    android.content.Context mAppContext;

    // Maps file path -> content uri
    Map<String, Uri> mExtMediaUri = new HashMap<>();

    public ExtMediaStore(android.content.Context appContext) {
        mAppContext = appContext;
    }

    public void saveExtMediaFile(String filepath, byte[] content) {
        Logger.info("ExtMediaStore::saveExtMediaFile file [" + filepath + "] size [" + content.length + "]");
       // Splits at the last slash: Pictures/App/a.jpg gives the relative folder Pictures/App and
       // the display name a.jpg.
       String relPath = filepath.substring(0, filepath.lastIndexOf("/"));
       String filename = filepath.substring(filepath.lastIndexOf("/") + 1);

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(filename));
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relPath);

        ContentResolver resolver = mAppContext.getContentResolver();
        // This always targets the images collection, whatever the MIME type.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (uri == null) {
            Logger.error("ExtMediaStore failed to saveExtMediaFile. Invalid uri for file [" + filepath + "]");
            return;
        }

        // The URI is recorded as soon as the entry exists, before the content is written.
        mExtMediaUri.put(filepath, uri);
        try (final OutputStream output = resolver.openOutputStream(uri)) {
            if (output != null) {
                output.write(content);
                output.flush();
            } else {
                Logger.error("ExtMediaStore failed to saveExtMediaFile: null output stream");
            }
        } catch (IOException e) {
            Logger.error("ExtMediaStore failed to saveExtMediaFile: " + e.toString());
        }
    }

    // source_path;target_path
    public void moveToExtMediaFile(String path_pair) {
        // Example: cache/v.mp4;DCIM/App/v.mp4 copies cache/v.mp4 into folder DCIM/App as v.mp4;
        // any other number of parts is rejected.
        String[] paths = path_pair.split(";");
        if (paths.length != 2) {
            Logger.error("moveToExtMediaFile: invalid paths [" + path_pair + "]");
            return;
        }

        String filepath = paths[0];
        String ext_path = paths[1];
        Logger.info("ExtMediaStore::moveToExtMediaFile: [" + filepath + "] [" + ext_path + "]");
        String relPath = ext_path.substring(0, ext_path.lastIndexOf("/"));
        if (relPath.isEmpty()) {
            Logger.error("moveToExtMediaFile: empty target relative path [ " + ext_path + "]");
            return;
        }

        // A target ending in a slash leaves an empty name and is rejected; a target like /a.jpg
        // fails earlier on the empty folder.
        String filename = ext_path.substring(relPath.length() + 1);
        if (filename.isEmpty()) {
            Logger.error("moveToExtMediaFile: empty target filename [ " + ext_path + "]");
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(filename));
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relPath);

        // Only an .mp4 target goes to the video collection; all others go to images.
        Uri contentUri =
                ext_path.endsWith(".mp4") ?
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Uri uri = mAppContext.getContentResolver().insert(contentUri, contentValues);
        if (uri == null) {
            Logger.error("moveToExtMediaFile: null target file uri [" + relPath + "] [" + filename + "]");
            return;
        }

        // Keyed by the target path, so getSavedFileUri must be asked with the second half of the
        // pair.
        mExtMediaUri.put(ext_path, uri);
        File infile = new File(filepath);
        try (final FileInputStream input = new FileInputStream(infile)) {
            try (OutputStream output = mAppContext.getContentResolver().openOutputStream(uri)) {
                // Copies in 1 MiB chunks until read reports end of stream with -1.
                byte[] buf = new byte[1024 * 1024];
                int sz = 0;
                while ((sz = input.read(buf)) > 0)
                    output.write(buf, 0, sz);
            }
        } catch (IOException e) {
            Logger.error("moveToExtMediaFile: failed to copy file. Error: " + e.toString());
            return;
        }

        // The source file is deleted only after a successful copy; a failed copy keeps it.
        infile.delete();
    }

    public String getMimeType(String filename) {
        // Matching is case sensitive, so a.JPG maps to application/octet-stream.
        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg"))
            return "image/jpeg";

        if (filename.endsWith(".mp4"))
            return "video/mp4";
        else
            return "application/octet-stream";
    }

    public Uri getSavedFileUri(String filepath) {
        // Returns null for a path never saved or moved in this instance.
        return mExtMediaUri.get(filepath);
    }
}
