/*
 * Holds at most one open camera and shows its preview on a SurfaceHolder. Exposure, zoom and flash
 * are kept in fields and written to the camera together whenever one of them changes. Until
 * startCamera succeeds, and again after release or a failed start, mCamera is null: the setters
 * only record their values, and focus and snapshots return at once. savePrevImg turns the next
 * preview frame into a JPEG, starts a media scan on it, then reports its path to the listener.
 */
package com.simple.apps.lockscreen.video.widgets;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.simple.apps.lockscreen.video.util.CommonUtil;
import com.simple.apps.lockscreen.video.util.LogUtil;
import com.simple.apps.lockscreen.video.util.media.MediaScanUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The camera wallpaper's surface: one camera previewing on the wallpaper, with its exposure, zoom,
 * flash and focus, and snapshots of the preview.
 */
@SuppressWarnings("deprecation")
public class SurfaceCamera extends SurfaceFactory {
    public static final String TAG = "SurfaceCameraTag";

    /**
     * Called only after the JPEG was written without an IOException.
     */
    public interface OnSavedListener {
        void onSaved(String path);
    }

    private final Context mContext;
    /**
     * Null whenever no camera is open, and every method checks it before using the camera.
     */
    public Camera mCamera;
    private int mCameraId = 0;
    private int mExposure = 0;
    private int mZoom = 0;
    private boolean mFlash = false;

    public SurfaceCamera(Context context) {
        mContext = context;
    }

    /** Opens camera id (the first one when there is no such camera) and previews on the holder. */
    public void startCamera(int id, SurfaceHolder holder) {
        // Frees any camera already held, because an opened camera stays locked until it is
        // released.
        release();
        int count = Camera.getNumberOfCameras();
        // An id at or past the camera count falls back to 0; with two cameras, id 5 opens camera
        // 0.
        mCameraId = id < count ? id : 0;
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setPreviewDisplay(holder);
            // Parameters are set before startPreview, so the first frames already use the stored
            // values.
            applyParameters();
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtil.e(TAG, "startCamera: " + e);
            // A failure while opening, attaching or starting leaves mCamera null, so later calls
            // do nothing.
            release();
        }
    }

    /** Switches to another camera; exposure, zoom and flash start over. */
    public void setCameraId(int id, SurfaceHolder holder) {
        // These are reset before startCamera, which applies the fields right after opening;
        // otherwise the new camera would get the old one's values.
        mExposure = 0;
        mZoom = 0;
        mFlash = false;
        startCamera(id, holder);
    }

    public void setCameraExposure(int exposure) {
        mExposure = exposure;
        applyParameters();
    }

    public void setCameraZoom(int zoom) {
        mZoom = zoom;
        applyParameters();
    }

    public void setCameraFlash(boolean flash) {
        mFlash = flash;
        applyParameters();
    }

    /** A setting the camera refuses is logged and leaves the camera as it was. */
    private void applyParameters() {
        if (mCamera == null) {
            return;
        }
        try {
            // All three values are written each time, so changing one setting also sends the other
            // two again.
            Camera.Parameters params = mCamera.getParameters();
            params.setExposureCompensation(mExposure);
            params.setZoom(mZoom);
            params.setFlashMode(mFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
        } catch (Exception e) {
            LogUtil.e(TAG, "parameters: " + e);
        }
    }

    public void setCameraFocus(Camera.AutoFocusCallback callback) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.autoFocus(callback != null ? callback : new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    LogUtil.e(TAG, "focus: " + success);
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "focus: " + e);
        }
    }

    /** Saves the next preview frame as a JPEG in the pictures folder and adds it to the gallery. */
    public void savePrevImg(final OnSavedListener listener) {
        if (mCamera == null) {
            return;
        }
        // Fires once, for the next frame after this call.
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                String path = CommonUtil.getFilePath(mContext, "jpg");
                try (OutputStream out = new FileOutputStream(path)) {
                    // The bytes are read as NV21 at the preview size, and the whole frame is
                    // compressed at quality 90.
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                    image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
                } catch (IOException e) {
                    LogUtil.e(TAG, "snapshot: " + e);
                    return;
                }
                // Runs after the stream has closed, so the scan sees the finished file; a write
                // failure returns before this and before the listener.
                new MediaScanUtil(mContext, path);
                if (listener != null) {
                    listener.onSaved(path);
                }
            }
        });
    }

    @Override
    public void release() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "release: " + e);
            }
            // Cleared even if stopping or releasing threw, so no later call reaches a released
            // camera.
            mCamera = null;
        }
    }
}
