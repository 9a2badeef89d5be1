package com.simple.apps.lockscreen.video.cropper.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Builds the gallery's pick-and-crop request.
 */
public class CropUtils {

    public static Intent buildCropFromGalleryIntent(Activity activity, CropConfig config) {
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
