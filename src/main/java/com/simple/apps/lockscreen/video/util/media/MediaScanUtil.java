package com.simple.apps.lockscreen.video.util.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

/**
 * Adds one file to the media store, so the gallery shows it.
 */
public class MediaScanUtil {

    public MediaScanUtil(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }
}
