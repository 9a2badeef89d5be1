package com.simple.apps.lockscreen.video.util.media;

import android.net.Uri;
import android.text.TextUtils;

/**
 * One picked media file, known by its uri, its file path, or both.
 */
public class MediaStoreItem {
    private Uri uri;
    private String filePath;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * An item counts once it has a uri or a non-empty path.
     */
    public static boolean isValid(MediaStoreItem item) {
        return item != null && (item.uri != null || !TextUtils.isEmpty(item.filePath));
    }

    /**
     * The uri as stored in the settings, or null.
     */
    public static String getUri(MediaStoreItem item) {
        return item != null && item.uri != null ? item.uri.toString() : null;
    }

    public static String getFilePath(MediaStoreItem item) {
        return item != null ? item.filePath : null;
    }
}
