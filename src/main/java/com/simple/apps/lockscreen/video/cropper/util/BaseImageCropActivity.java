package com.simple.apps.lockscreen.video.cropper.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.simple.apps.lockscreen.video.activity.CommonActivity;

/**
 * Turns the answer to the crop request (312) into the CropInterface callbacks.
 */
public abstract class BaseImageCropActivity extends CommonActivity implements CropInterface {
    public static final int REQUEST_CROP = 312;

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CROP) {
            return;
        }
        if (resultCode == RESULT_CANCELED) {
            onImageCanceled();
        } else if (resultCode != RESULT_OK) {
            onImageFailed("crop failed: " + resultCode);
        } else {
            // The cropper writes to the config's file; a picker that cannot crop hands back the
            // picked image instead.
            Uri uri = data != null && data.getData() != null ? data.getData() : null;
            CropConfig config = getCropConfig();
            if (uri == null && config != null) {
                uri = config.uri;
            }
            if (uri == null) {
                onImageFailed("no image");
            } else {
                onImageCropped(uri, true);
            }
        }
    }
}
