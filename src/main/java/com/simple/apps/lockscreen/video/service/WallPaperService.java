/*
 * Runs a live wallpaper whose engine shows either a camera preview or a video, with an optional
 * separate audio track, chosen from the default shared preferences. All playback state lives in
 * static fields shared by every engine. onSharedPreferenceChanged releases and rebuilds
 * surfaceFactory and surfaceAudio from the stored settings, and onVisibilityChanged starts them
 * when shown and stops them when hidden. setRingerMode then applies the phone's ringer mode on top
 * of those volumes. In camera mode, touches act as on-screen buttons.
 */
package com.simple.apps.lockscreen.video.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.simple.apps.lockscreen.video.receiver.LockScreenReceiver;
import com.simple.apps.lockscreen.video.util.DisplayUtil;
import com.simple.apps.lockscreen.video.util.LogUtil;
import com.simple.apps.lockscreen.video.widgets.SurfaceAudio;
import com.simple.apps.lockscreen.video.widgets.SurfaceCamera;
import com.simple.apps.lockscreen.video.widgets.SurfaceFactory;
import com.simple.apps.lockscreen.video.widgets.SurfaceVideo;

@SuppressWarnings("deprecation")
public class WallPaperService extends WallpaperService {
	public static String TAG = "WallPaperService";
	/**
	 * Ringer-mode receiver; onCreate unregisters the previous one and registers a fresh one, so
	 * only one stays active.
	 */
	private BroadcastReceiver mRingerMode = null;
	/**
	 * Screen off/on and boot receiver, set up only by the video branch of the rebuild and only
	 * when VIDEO_LOCKSCREEN is true.
	 */
	private LockScreenReceiver mReceiver = null;
	/**
	 * Rebuild guard: while true, onSharedPreferenceChanged returns at once. Within this class,
	 * only the engine constructor and onCreate set it back to false, so each of them triggers
	 * exactly one rebuild.
	 */
	public static boolean isChanged = false;
	/**
	 * Set to true only after an audio player has been seen running while shown; until then each
	 * show retries the audio start.
	 */
	public static boolean isPlaying = false;
	public static boolean isScreenOff = false;

	public static String mVideoPath = null;
	public static String mVideoAudioPath = null;
	public static float mVideoVolume = 1.0f;
	/**
	 * Video position to resume at; saved from the player when the wallpaper is hidden and sought
	 * to when it is shown again.
	 */
	public static int mVideoCurrentDuration = 0;
	public static int mVideoStartTime = 0;
	public static int mVideoEndTime = 0;

	public static String mCameraAudioPath = null;
	public static int mCameraWhite = 0;
	public static int mCameraZoom = 0;
	public static boolean mCameraFlash = false;
	public static int mCameraSwitch = 0;

	/**
	 * Either a SurfaceCamera or a SurfaceVideo, told apart by instanceof everywhere; null when
	 * video mode has no VIDEO_BG_PATH, which turns visibility and touch handling into no-ops.
	 */
	public static SurfaceFactory surfaceFactory = null;
	public static SurfaceAudio surfaceAudio = null;

	@SuppressLint("DefaultLocale")
	protected boolean isSamsung() {
		try {
			return Build.BRAND.toLowerCase().contains("samsung") ||
					Build.MANUFACTURER.toLowerCase().contains("samsung");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	public Engine onCreateEngine() {
		// Each engine is new, but they all share the static surfaces and settings above, so one
		// engine's rebuild replaces another's playback.
		return new WallPaperEngine();
	}

	class WallPaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Touch-down point, kept so ACTION_UP can require that both press and release fall in the
		 * same button.
		 */
		private int downxPos;
		private int downyPos;

		/**
		 * SILENT has no break and falls into VIBRATE, so both modes mute the video and pause the
		 * separate audio. NORMAL restores the video to mVideoVolume and the audio to full volume, and
		 * plays the audio again only while the wallpaper is visible.
		 */
		private void setRingerMode() {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			switch (ringerMode) {
				case AudioManager.RINGER_MODE_SILENT:
					LogUtil.e(TAG, "묵음 모드입니다");
				case AudioManager.RINGER_MODE_VIBRATE:
					LogUtil.e(TAG, "진동 모드입니다");
					if(surfaceFactory != null && surfaceFactory instanceof SurfaceVideo) ((SurfaceVideo)surfaceFactory).setVolume(0);
					if(surfaceAudio != null) {
						surfaceAudio.setVolume(0);
						if(surfaceAudio.mAudioPlayer.isPlaying()) surfaceAudio.pause();
					}
					break;

				case AudioManager.RINGER_MODE_NORMAL:
					LogUtil.e(TAG, "벨소리 모드입니다");
					if(surfaceFactory != null && surfaceFactory instanceof SurfaceVideo) ((SurfaceVideo)surfaceFactory).setVolume(mVideoVolume);
					if(surfaceAudio != null) {
						surfaceAudio.setVolume(1.0f);
						if(isVisible() && !surfaceAudio.mAudioPlayer.isPlaying()) surfaceAudio.play();
					}
					break;
				default:
					break;
			}
		}

		public WallPaperEngine() {
			// Cleared so the call below really rebuilds the surfaces instead of hitting the
			// isChanged guard.
			WallPaperService.isChanged = false;
			getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(WallPaperService.this);
			mPreference.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPreference, null);
		}

		@Override
		public void onCreate(final SurfaceHolder surfaceHolder) {
			LogUtil.e(TAG, "onCreate()");
			// Cleared again so creation forces a second rebuild even though the constructor
			// already did one.
			WallPaperService.isChanged = false;
			getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(WallPaperService.this);
			mPreference.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPreference, null);

			// An IllegalArgumentException means the old receiver was not registered; it is
			// swallowed, and the finally block registers a new one either way.
			try {
				if (mRingerMode != null) {
					unregisterReceiver(mRingerMode);
					mRingerMode = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				mRingerMode = new BroadcastReceiver() {
					@Override
					public void onReceive(Context arg0, Intent arg1) {
						if (arg1.getAction().equals("android.media.RINGER_MODE_CHANGED")) setRingerMode();
					}
				};
				IntentFilter mFilter = new IntentFilter();
				mFilter.addAction("android.media.RINGER_MODE_CHANGED");
				registerReceiver(mRingerMode, mFilter);
			}
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			LogUtil.e(TAG, "onDestroy()");
			// Releases by concrete type and drops the preference listener; the static fields still
			// point at the released objects afterwards.
			if (surfaceFactory != null) {
				if (surfaceFactory instanceof SurfaceCamera) ((SurfaceCamera) surfaceFactory).release();
				else if (surfaceFactory instanceof SurfaceVideo) ((SurfaceVideo) surfaceFactory).release();
			}
			if (surfaceAudio != null) surfaceAudio.release();
			PreferenceManager.getDefaultSharedPreferences(WallPaperService.this).unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean isVisible) {
			if(surfaceFactory == null) return;
			LogUtil.e(TAG, "onVisibilityChanged() : isVisible -> " + isVisible);
			if (isVisible) {
				if (surfaceFactory instanceof SurfaceCamera) {
					SurfaceCamera cameraFactory = (SurfaceCamera) surfaceFactory;
					cameraFactory.setCameraExposure(mCameraWhite);
					cameraFactory.setCameraZoom(mCameraZoom);
					// Zoom and exposure are set before the camera starts; flash is set once it
					// runs.
					cameraFactory.startCamera(mCameraSwitch, getSurfaceHolder());
					cameraFactory.setCameraFlash(mCameraFlash);
				} else if (surfaceFactory instanceof SurfaceVideo) {
					SurfaceVideo videoFactory = (SurfaceVideo) surfaceFactory;
					videoFactory.play(getSurfaceHolder());
					videoFactory.setVolume(mVideoVolume);
					if (videoFactory.mVideoPlayer != null) {
						// Seeks after play so the saved position overrides wherever the new player
						// starts.
						videoFactory.mVideoPlayer.seekTo(mVideoCurrentDuration);
					}
					videoFactory.setStartTime(mVideoStartTime);
					videoFactory.setEndTime(mVideoEndTime);
				}

                if (surfaceAudio != null) {
                    surfaceAudio.play();
                    // If the player is found running, isPlaying latches true; otherwise the player
                    // reference is dropped and play() is called once more in the same show.
                    if (!isPlaying) {
                        if (surfaceAudio.mAudioPlayer != null && surfaceAudio.mAudioPlayer.isPlaying()) {
                            isPlaying = true;
                        } else {
                            surfaceAudio.mAudioPlayer = null;
                            surfaceAudio.play();
                        }
                    }
                }
				// Runs last so the ringer mode overrides the volumes just set: in silent or
				// vibrate mode, the video goes back to 0 and the audio is paused again.
				setRingerMode();
			} else {
				if (surfaceFactory instanceof SurfaceCamera) {
					SurfaceCamera cameraFactory = (SurfaceCamera) surfaceFactory;
					cameraFactory.release();
				} else if (surfaceFactory instanceof SurfaceVideo) {
					SurfaceVideo videoFactory = (SurfaceVideo) surfaceFactory;
					// Position is read before pause and release so the next show resumes there
					// instead of at the trim start.
					if (videoFactory.mVideoPlayer != null) {
						mVideoCurrentDuration = videoFactory.mVideoPlayer.getCurrentPosition();
					}
					videoFactory.pause();
					videoFactory.release();
				}
				
				if (surfaceAudio != null) {
					surfaceAudio.pause();
				}
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sPrefs, String key) {
			LogUtil.e(TAG, "onSharedPreferenceChanged : Key -> " + key);
			if (WallPaperService.isChanged) return;
			else WallPaperService.isChanged = true;

			if (surfaceFactory != null) {
				surfaceFactory.release();
				surfaceFactory = null;
			}

			if (surfaceAudio != null) {
				surfaceAudio.release();
				surfaceAudio = null;
			}

			getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(WallPaperService.this);
			// Camera mode is the default when isCamera was never stored.
			if (mPreference.getBoolean("isCamera", true)) {
				mCameraWhite = mPreference.getInt("CAMERA_WHITE", 0);
				mCameraZoom = mPreference.getInt("CAMERA_ZOOM", 0);
				mCameraFlash = mPreference.getBoolean("CAMERA_FLASH", false);
				mCameraSwitch = mPreference.getInt("CAMERA_FACING", 0);
				mCameraAudioPath = mPreference.getString("CAMERA_AUDIO_PATH", null);

				// Only built and released here; the camera itself starts in onVisibilityChanged.
				surfaceFactory = SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.CAMERA);
				surfaceFactory.release();

				if (mCameraAudioPath != null) {
					surfaceAudio = (SurfaceAudio) SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.AUDIO);
					surfaceAudio.release();
					surfaceAudio.setAudioPath(mCameraAudioPath);
				}
			} else {
				mVideoPath = mPreference.getString("VIDEO_BG_PATH", null);
				mVideoVolume = mPreference.getFloat("VIDEO_VOLUME", mVideoVolume);
				// Start time and resume position come from the same VIDEO_START value, so a fresh
				// build plays from the trim start; the volume falls back to its current static
				// value, initially 1.0.
				mVideoCurrentDuration = mPreference.getInt("VIDEO_START", 0);
				mVideoStartTime = mVideoCurrentDuration;
				mVideoEndTime = mPreference.getInt("VIDEO_ENDED", 0);
				mVideoAudioPath = mPreference.getString("AUDIO_BG_PATH", null);

				if (mVideoPath != null) {
					surfaceFactory = SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.VIDEO);
					SurfaceVideo video = (SurfaceVideo) surfaceFactory;
					video.release();
					video.setVideoPath(mVideoPath);
					// When a separate audio file is set, the video's own sound is muted, also when
					// it is shown again. Otherwise the video plays at the stored volume.
					if (mVideoAudioPath != null) {
						// The 0 is stored in mVideoVolume, so setRingerMode's normal-mode restore
						// also keeps the video silent.
						video.setVolume(mVideoVolume = 0);
						surfaceAudio = (SurfaceAudio) SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.AUDIO);
						surfaceAudio.release();
						surfaceAudio.setAudioPath(mVideoAudioPath);
					} else {
						video.setVolume(mVideoVolume);
					}

				}

				// The lock receiver is rebuilt only in video mode; a rebuild in camera mode leaves
				// any earlier registration as it is.
				try {
					if (mReceiver != null) {
						unregisterReceiver(mReceiver);
						mReceiver = null;
					}
				} catch (IllegalArgumentException e) {
					// receiver was not registered
				} finally {
					if (mPreference.getBoolean("VIDEO_LOCKSCREEN", false)) {
						mReceiver = new LockScreenReceiver();
						IntentFilter mFilterS = new IntentFilter(Intent.ACTION_SCREEN_OFF);
						mFilterS.addAction(Intent.ACTION_SCREEN_ON);
						mFilterS.addAction(Intent.ACTION_BOOT_COMPLETED);
						registerReceiver(mReceiver, mFilterS);
					}
				}
				// Runs the hide path so the new video and audio stay stopped until the engine is
				// next shown.
				onVisibilityChanged(false);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The top strip, 100 dp tall, is split into three equal columns: flash toggle, camera
			// switch and snapshot. For a 1080 px wide screen, width is 360 and the columns span
			// 0–360, 360–720 and 720–1080. Rect.contains excludes the right edge, so x=360 belongs
			// to the switch button.
			if(surfaceFactory == null || !(surfaceFactory instanceof SurfaceCamera)) return;
			int x = (int) event.getX();
			int y = (int) event.getY();
			// 내려갔을떄
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downxPos = (int) event.getX();
					downyPos = (int) event.getY();
					break;

				case MotionEvent.ACTION_UP:
					DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
					int width = dm.widthPixels / 3;
					int height = DisplayUtil.getDpToPix(getApplicationContext(), 100.0);
					// 플래시 버튼
					Rect flash = new Rect(0, 0, width, height);
					// Both press and release must fall inside the same button; a drag from x=355
					// to x=365 hits none and falls through to the focus check.
					if (flash.contains(downxPos, downyPos) && flash.contains(x, y)) {
						mCameraFlash = !mCameraFlash;
						((SurfaceCamera) surfaceFactory).setCameraFlash(mCameraFlash);
						return;
					}
					// 카메라 변경 버튼
					Rect camera = new Rect((dm.widthPixels - width) / 2, 0, (dm.widthPixels - width) / 2 + width, height);
					if (camera.contains(downxPos, downyPos) && camera.contains(x, y)) {
						mCameraWhite = 0;
						mCameraZoom = 0;
						mCameraFlash = false;
						// Toggles between facing 0 and 1; any other stored value becomes 1 if it
						// was 0, otherwise 0. Exposure, zoom and flash are reset only in the
						// static fields, and only setCameraId is sent to the camera.
						mCameraSwitch = (mCameraSwitch == 0 ? 1 : 0);
						((SurfaceCamera) surfaceFactory).setCameraId(mCameraSwitch, getSurfaceHolder());
						return;
					}
					// 스냅샷
					Rect snapshot = new Rect(dm.widthPixels - width, 0, dm.widthPixels, height);
					if (snapshot.contains(downxPos, downyPos) && snapshot.contains(x, y)) {
						((SurfaceCamera) surfaceFactory).savePrevImg(null);
						return;
					}
					// 포커스
					int exposure = DisplayUtil.getDpToPix(getApplicationContext(), 50.0);
					// A release within 50 dp of the press on both axes counts as a tap and
					// requests focus; longer drags do nothing.
					if (exposure > Math.abs(downxPos - x) && exposure > Math.abs(downyPos - y)) {
						((SurfaceCamera) surfaceFactory).setCameraFocus(null);
					}
					break;
			}
		}
	}

}
