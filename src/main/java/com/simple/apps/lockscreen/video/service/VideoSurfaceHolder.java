/*
 * Wraps another SurfaceHolder and forwards every call to it unchanged, except setKeepScreenOn,
 * which is ignored.
 */
package com.simple.apps.lockscreen.video.service;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class VideoSurfaceHolder implements SurfaceHolder {
    /**
     * The wrapped holder; each forwarding method dereferences it, so a null holder fails with a
     * NullPointerException on the first forwarded call.
     */
    private SurfaceHolder surfaceHolder = null;

    /**
     * Holds the given holder as it is; callbacks, canvas locking and sizing all act directly on
     * that holder's surface.
     */
    public VideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public void addCallback(Callback callback) {
        surfaceHolder.addCallback(callback);
    }

    @Override
    public Surface getSurface() {
        return surfaceHolder.getSurface();
    }

    @Override
    public Rect getSurfaceFrame() {
        return surfaceHolder.getSurfaceFrame();
    }

    @Override
    public boolean isCreating() {
        return surfaceHolder.isCreating();
    }

    @Override
    public Canvas lockCanvas() {
        return surfaceHolder.lockCanvas();
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return surfaceHolder.lockCanvas(dirty);
    }

    @Override
    public void removeCallback(Callback callback) {
        surfaceHolder.removeCallback(callback);
    }

    @Override
    public void setFixedSize(int width, int height) {
        surfaceHolder.setFixedSize(width, height);
    }

    @Override
    public void setFormat(int format) {
        surfaceHolder.setFormat(format);
    }

    /**
     * Deliberately empty: a request to keep the screen on never reaches the wrapped holder, so the
     * screen timeout is left unchanged.
     */
    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public void setSizeFromLayout() {
        surfaceHolder.setSizeFromLayout();
    }

    @Override
    public void setType(int type) {
        surfaceHolder.setType(type);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

}
