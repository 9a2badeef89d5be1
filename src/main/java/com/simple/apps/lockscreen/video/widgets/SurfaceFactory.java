/*
 * Abstract base for media playback helpers. getInstance maps a SURFACE value to a camera, video or
 * audio helper, and each subclass implements release to free its player.
 */
package com.simple.apps.lockscreen.video.widgets;

import android.content.Context;

/**
 * 多媒体播放代理的抽象类
 * 
 */
public abstract class SurfaceFactory {

	public static final String TAG = "SurfaceFactoryTag";

	
	/**
	 * 多媒体类型
	 */
	public enum SURFACE {
		CAMERA, VIDEO, AUDIO
	};

	public static SurfaceFactory getInstance(Context context, SURFACE surface) {
		if (surface == SURFACE.CAMERA) {
			return new SurfaceCamera(context);
		} else if (surface == SURFACE.VIDEO) {
			return new SurfaceVideo(context);
		} else if (surface == SURFACE.AUDIO) {
			return new SurfaceAudio(context);
		}

		// Reached only when surface is null, since each enum value has a branch above.
		return null;
	}

	/**
	 * 释放播放器资源
	 */
	public abstract void release();
}
