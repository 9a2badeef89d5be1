package com.simple.apps.lockscreen.video.cropper.util;

import android.app.Activity;
import android.net.Uri;

/**
 * Interface used to communicate data from various components
 * required by crop library.
 * 裁剪时数据收集及其回调
 */
public interface CropInterface {
    /**
     * Implementers supply the Activity and CropConfig, and receive the cropped image Uri with a
     * flag saying whether it came from the camera, an error message, or a cancel notice.
     */
    Activity getContext();//获取当前Activity
    /**
     * Used to provide Cropper variables like aspect ratio and output dimensions among
     * other variables to be used by Cropper.
     * 返回剪切配置
     */
    CropConfig getCropConfig();

    /**
     * Callback made with the Uri of the cropped image.
     * 返回图片Uri
     */
    void onImageCropped(Uri uri, boolean fromCamera);

    /**
     * Callback made to inform user about error
     * while selecting or cropping an image.
     * 图片错误回调
     */
    void onImageFailed(String message);

    /**
     * Callback made to inform user that
     * crop operation has been canceled by user.
     * 图片取消回调
     */
    void onImageCanceled();
}
