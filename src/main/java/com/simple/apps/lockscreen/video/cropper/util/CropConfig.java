package com.simple.apps.lockscreen.video.cropper.util;

import android.content.Context;
import android.net.Uri;

import com.simple.apps.lockscreen.video.util.CommonUtil;

import java.io.File;

/**
 * What a crop asks for: the aspect (0:0 leaves it free) and the file the cropped image goes to.
 */
public class CropConfig {
    public int aspectX;
    public int aspectY;
    public Uri uri;

    public CropConfig(Context context) {
        uri = Uri.fromFile(new File(CommonUtil.getFilePath(context, "jpg")));
    }
}
