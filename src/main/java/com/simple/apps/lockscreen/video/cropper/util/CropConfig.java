package com.simple.apps.lockscreen.video.cropper.util;

import android.content.Context;
import android.net.Uri;

/**
 * What a crop asks for: the aspect (0:0 leaves it free) and the file the cropped image goes to,
 * which CropUtils names anew for each request.
 */
public class CropConfig {
    public int aspectX;
    public int aspectY;
    public Uri uri;

    public CropConfig(Context context) {
    }
}
