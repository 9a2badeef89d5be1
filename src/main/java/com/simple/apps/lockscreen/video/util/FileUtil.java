package com.simple.apps.lockscreen.video.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns the uris that the pickers hand back into file paths.
 */
public class FileUtil {

    public static String getImagePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getVideoPath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getAudioPath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /**
     * A file uri gives its path; a content uri gives the media store's DATA column; anything else,
     * or a uri the media store does not know, gives null.
     */
    private static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file's name within its folder: "/sdcard/DCIM/clip.mp4" gives "clip.mp4".
     */
    public static String getPathFromParent(String path) {
        return new File(path).getName();
    }
}
