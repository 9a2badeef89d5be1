package com.simple.apps.lockscreen.video.cropper.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.simple.apps.lockscreen.video.util.CommonUtil;

import java.io.File;

/**
 * Builds the gallery's pick-and-crop request.
 */
public class CropUtils {

    public static Intent buildCropFromGalleryIntent(Activity activity, CropConfig config) {
        // Each crop writes a file of its own, so a new picture never stands under an old uri.
        config.uri = Uri.fromFile(new File(CommonUtil.getFilePath(activity, "jpg")));
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        if (config.aspectX > 0 && config.aspectY > 0) {
            intent.putExtra("aspectX", config.aspectX);
            intent.putExtra("aspectY", config.aspectY);
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, config.uri);
        intent.putExtra("outputFormat", "JPEG");
        return intent;
    }
}
