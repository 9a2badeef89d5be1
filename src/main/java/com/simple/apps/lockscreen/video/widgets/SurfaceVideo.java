/*
 * Plays a looping video into a SurfaceHolder through a MediaPlayer, with the same seek-bar,
 * volume, listener and start/end loop handling as the audio helper, plus frame-capture utilities.
 * setVideoPath releases the old player and keeps the last known video size only when the path is
 * unchanged. play then prepares synchronously and starts at once if that size is known. Otherwise
 * it leaves starting to onPrepared and onVideoSizeChanged, which each start playback once both
 * ready flags are true. pause releases the player entirely, and a Handler task started by
 * updateSeekBar or setEndTime polls every 200 ms.
 */
package com.simple.apps.lockscreen.video.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.simple.apps.lockscreen.video.service.VideoSurfaceHolder;
import com.simple.apps.lockscreen.video.util.CommonUtil;
import com.simple.apps.lockscreen.video.util.LogUtil;

import java.util.Locale;

/**
 * 视频播放代理类
 * 
 */
public class SurfaceVideo extends SurfaceFactory implements OnPreparedListener, OnVideoSizeChangedListener {

	public static final String TAG = "SurfaceVideoTag";

	private String mVideoTempPath;

	private String mVideoPath;

	// 是否可以播放视频
	private boolean mIsVideoReadyToBePlayed = false;

	// 是否知道视频大小
	private boolean mIsVideoSizeKnown = false;

	// 视频宽高
	private int mVideoWidth;

	/**
	 * Width and height survive release and are cleared only by setVideoPath with a null or
	 * different path, so a replay of the same file can start right after prepare.
	 */
	private int mVideoHeight;

	public MediaPlayer mVideoPlayer;

	private SurfaceVideoListener mSurfaceVideoListener;

	private SeekBar mMediaSeekBar;

	private SeekBar mSoundSeekBar;

	/**
	 * Loop window in milliseconds. An endTime of 0 or less disables the loop check, and release
	 * resets both to 0.
	 */
	public int startTime;

	public int endTime;

	private String mCurTime;

	private String mEndTime;

	// 音量
	private float mVideoVolume = 1.0f;

	private int SEEKBAR_PERCENTAGE = 1000;

	private int taskTime = 200;

	/**
	 * Built with the object, so polling ticks run on the looper of the constructing thread.
	 */
	private Handler mHandler = new Handler();

	private Context mContext;

	public static interface SurfaceVideoListener {
		public void OnPrepare(MediaPlayer mediaPlayer);

		public void OnUpdate(MediaPlayer mediaPlayer, long timestamp, String currentTime, String endTime);
	}

	/**
	 * Call this after setVideoPath or pause, because both reach release, which clears the
	 * listener.
	 */
	public void setOnSurfaceVideoListener(SurfaceVideoListener surfaceVideoListener) {
		mSurfaceVideoListener = surfaceVideoListener;
	}

	public SurfaceVideo(Context context) {
		mContext = context;
	}

	public String getVideoPath() {
		return mVideoPath;
	}

	public void setVideoPath(String videoPath) {
		release();

		// A null path or a path differing from the previous one clears the size; an equal path
		// keeps it.
		if (null == videoPath || !videoPath.equals(mVideoTempPath)) {
			// 换了视频时清除上一个视频的宽高
			mVideoWidth = 0;
			mVideoHeight = 0;
		}
		mVideoPath = videoPath;
		mVideoTempPath = videoPath;
	}

	public void pause() {
		mHandler.removeCallbacks(updateTimeTask);

		if (mVideoPlayer != null) {
			try {
				mVideoPlayer.pause();
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Pausing also releases the player, clearing the listener and the start/end window, so
			// resuming means a full prepare through play.
			release();
		}
	}

	// Calling video
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void play(SurfaceHolder surfaceHolder) {
		if (mVideoPath == null) {
			return;
		}

		if (mVideoPlayer == null) {
			mVideoPlayer = new MediaPlayer();
		} else {
			try {
				// Only a player whose size is known is resumed directly; any other existing player
				// is reset and rebuilt below.
				if (mIsVideoSizeKnown && !mVideoPlayer.isPlaying()) {
					// 只能播放已经准备好的
					mVideoPlayer.start();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// reset returns an existing player to the idle state so setDataSource can be called again.
		mVideoPlayer.reset();

		try {
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoPlayer.setDataSource(mVideoPath);
			mVideoPlayer.setVolume(mVideoVolume, mVideoVolume);

			if (CommonUtil.hasJellyBean()) {
				// Sets a desired video scaling mode, only available for API >=
				// JELLY_BEAN(4.1, 16)
				mVideoPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			}

			// The caller's holder is wrapped before it is handed to the player.
			SurfaceHolder videoHolder = new VideoSurfaceHolder(surfaceHolder);
			mVideoPlayer.setDisplay(videoHolder);
			// Looping makes the player wrap to 0 at the file end; the start/end window is enforced
			// separately by updateTimeTask.
			mVideoPlayer.setScreenOnWhilePlaying(false);
			mVideoPlayer.setLooping(true);

			// preparing the media player
			mVideoPlayer.prepare();

			/** When android version >= Gingerbread_MR1 (version number >= 10) **/
			if (CommonUtil.hasGingerbreadMr1()) {
				// With no size kept from an earlier play, the check below throws on purpose,
				// dropping into the catch that installs the size callbacks instead of starting.
				try {
					// Throw an exception if the width or height are not
					// known yet
					if ((mVideoWidth <= 0) || (mVideoHeight <= 0)) {
						throw (new Exception());
					}

					mIsVideoSizeKnown = true;

					// Landscape video, wider than tall, is scaled to fill with cropping; portrait
					// keeps the scale-to-fit mode set above.
					if (CommonUtil.hasJellyBean() && mVideoWidth > mVideoHeight) {
						// 横向视频使用裁剪缩放
						mVideoPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
					}

					mVideoPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();

					// Set mediapalyer's listeners to get the height and
					// width only if we couldn't get it from the previous
					// method
					mVideoPlayer.setOnPreparedListener(this);
					mVideoPlayer.setOnVideoSizeChangedListener(this);
				}
			} else {
				/** When android version < Gingerbread_MR1 (version < 10) **/
				mVideoPlayer.setOnPreparedListener(this);
				mVideoPlayer.setOnVideoSizeChangedListener(this);
			}

			// OnPrepare is called even when starting is left to the callbacks, and is skipped when
			// an existing player is only resumed.
			if (mSurfaceVideoListener != null)
				mSurfaceVideoListener.OnPrepare(mVideoPlayer);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		mHandler.removeCallbacks(updateTimeTask);

		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
			mVideoPlayer.release();
			mVideoPlayer = null;

			// Both flags reset with the player, while the width and height are kept.
			mIsVideoReadyToBePlayed = false;
			mIsVideoSizeKnown = false;
		}

		mSurfaceVideoListener = null;

		startTime = 0;
		endTime = 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Starts only if the size is also known; onVideoSizeChanged handles the case where the
		// size arrives last.
		mIsVideoReadyToBePlayed = true;

		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			if (CommonUtil.hasJellyBean() && mVideoWidth > mVideoHeight) {
				// 横向视频使用裁剪缩放
				mVideoPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
			}

			mVideoPlayer.start();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero dimension is treated as unknown and logged, leaving flags and size as they were.
		if (width == 0 || height == 0) {
			LogUtil.e("VideoSize", "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}

		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;

		// Starts only once onPrepared has also set its flag.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			mVideoPlayer.start();
		}
	}

	public SeekBar getMediaSeekBar() {
		return mMediaSeekBar;
	}

	public void setMediaSeekBar(SeekBar mediaSeekBar) {
		if (mediaSeekBar == null) {
			return;
		}

		mMediaSeekBar = mediaSeekBar;

		mMediaSeekBar.setProgress(0);
		mMediaSeekBar.setMax(SEEKBAR_PERCENTAGE);
		mMediaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks to the final thumb position and restarts polling from there.
				mHandler.removeCallbacks(updateTimeTask);

				if (mVideoPlayer != null) {
					int totalDuration = mVideoPlayer.getDuration();
					// Example: progress 250 with a 125500 ms duration gives 31000 ms.
					int currentPosition = SurfaceVideo.progressToTimer(seekBar.getProgress(), totalDuration, SEEKBAR_PERCENTAGE);

					mVideoPlayer.seekTo(currentPosition);
					// 更新进度条
					updateSeekBar();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Polling is held off while the thumb is down, so ticks do not overwrite the drag
				// position.
				mHandler.removeCallbacks(updateTimeTask);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 处理手动拖动进度条
				if (fromUser || (seekBar instanceof VerticalSeekBar)) {
					// Dragging seeks live and reports the new time, reusing the end-time string
					// from the last timer tick.
					if (mVideoPlayer != null) {
						int totalDuration = mVideoPlayer.getDuration();
						int currentPosition = SurfaceVideo.progressToTimer(progress, totalDuration, SEEKBAR_PERCENTAGE);
						// 拖动影响播放头
						mVideoPlayer.seekTo(currentPosition);

						if (mSurfaceVideoListener != null) {
							// 当前播放时间
							long currentTime = mVideoPlayer.getCurrentPosition();
							mCurTime = milliSecondsToTimer(currentTime);

							mSurfaceVideoListener.OnUpdate(mVideoPlayer, currentTime, mCurTime, mEndTime);
						}
					}
				}
			}
		});
	}

	/**
	 * Cancels any pending run before posting, so repeated calls keep a single polling chain.
	 */
	public void updateSeekBar() {
		mHandler.removeCallbacks(updateTimeTask);
		mHandler.postDelayed(updateTimeTask, 0);
	}

	public void setStartTime(int startTime) {
		// Only stored: the player moves to startTime when updateTimeTask next finds the position
		// outside the window.
		this.startTime = startTime;

		if (mVideoPlayer == null) {
			return;
		}
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;

		// 更新进度条
		updateSeekBar();
	}

	public SeekBar getSoundSeekBar() {
		return mSoundSeekBar;
	}

	public void setSoundSeekBar(SeekBar soundSeekBar) {
		if (soundSeekBar == null) {
			return;
		}

		mSoundSeekBar = soundSeekBar;

		mSoundSeekBar.setProgress(10);
		mSoundSeekBar.setMax(10);
		mSoundSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mVideoPlayer != null) {
					// Progress 0–10 maps to volume 0.0–1.0, so 7 gives 0.7. mVideoVolume is not
					// updated, so a player built later by play uses the last setVolume value.
					float soundProgress = seekBar.getProgress() * 0.1f;
					mVideoPlayer.setVolume(soundProgress, soundProgress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 处理手动拖动音量条
				if (fromUser || (seekBar instanceof VerticalSeekBar)) {
					if (mVideoPlayer != null) {
						float soundProgress = progress * 0.1f;
						mVideoPlayer.setVolume(soundProgress, soundProgress);
					}
				}
			}
		});
	}

	public void setVolume(float volume) {
		mVideoVolume = volume;

		if (mVideoPlayer == null) {
			return;
		}

		mVideoPlayer.setVolume(volume, volume);
	}

	/** Background runnable thread to trigger progress bar */
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			try {
				// A null player throws here. The catch below is reached before the repost, which
				// ends the polling chain until updateSeekBar runs again.
				long totalDuration = mVideoPlayer.getDuration();
				long currentDuration = mVideoPlayer.getCurrentPosition();

				// Example: with startTime 2000 and endTime 8000, a position of 8000 or more, or
				// below 2000, seeks back to 2000.
				if (endTime > 0) {
					// No margin here: with 200 ms ticks, playback can run up to one tick past
					// endTime, or after the player's own wrap before startTime, before jumping back.
					if (endTime <= currentDuration || currentDuration < startTime) {
						// 从开始时间重头播放
						mVideoPlayer.seekTo(startTime);
					}
				}

				if (mMediaSeekBar != null) {
					// 设置播放进度条进度
					int progress = SurfaceVideo.getProgressPercentage(currentDuration, totalDuration, SEEKBAR_PERCENTAGE);
					mMediaSeekBar.setProgress(progress);
				}

				if (mSurfaceVideoListener != null) {
					mCurTime = milliSecondsToTimer(currentDuration);
					mEndTime = milliSecondsToTimer(totalDuration);

					mSurfaceVideoListener.OnUpdate(mVideoPlayer, currentDuration, mCurTime, mEndTime);
				}

				// 定时刷新进度
				mHandler.postDelayed(this, taskTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// **************工具**************//
	// 获取播放进度
	public static int getProgressPercentage(long currentPosition, long totalDuration, int scale) {
		// Example: 30000 ms of 120000 ms at scale 1000 gives 250. A totalDuration of 0 yields 0 or
		// Integer.MAX_VALUE through intValue of NaN or infinity.
		Float value = new Float(0);

		// Get currentPosition in seconds
		value = (float) currentPosition / 1000;
		// Get progress as a fraction of total duration, scaled by scale
		value = (value / ((float) totalDuration / 1000) * scale);

		return value.intValue();
	}

	// 根据百分比查找响应的值
	public static int progressToTimer(float progress, float totalDuration, int scale) {
		int currentDuration = 0;

		// Truncates to whole seconds: 0.25 * 125.5 = 31.375 becomes 31, returned as 31000.
		currentDuration = (int) ((progress / (float) scale) * (totalDuration / 1000));

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	@SuppressLint("DefaultLocale")
	public static String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";

		// Convert total duration into time
		int hours = (int) (milliseconds / (3600 * 1000));
		// Example: 3723450 ms gives 1 hour, 2 minutes and 3.45 seconds, formatted as 01:02:03.45.
		int remainder = (int) (milliseconds % (3600 * 1000));
		int minutes = remainder / (60 * 1000);
		remainder = remainder % (60 * 1000);
		float seconds = remainder / 1000f;

		finalTimerString = String.format(Locale.US, "%02d:%02d:%05.2f", hours, minutes, seconds);
		// return timer string
		return finalTimerString;
	}

	/********************************************************************************************
	 * 获取视频截图
	 *******************************************************************************************/
	/**
	 * 将View绘制为Bitmap
	 */
	public static Bitmap viewToBitmap(View view) {
		// Throws IllegalArgumentException for a view with zero width or height, since createBitmap
		// rejects such sizes.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if (view instanceof SurfaceView) {
			SurfaceView surfaceView = (SurfaceView) view;
			// Z-order is raised only for the draw and then set to false, so a SurfaceView ends not
			// on top even if it was before.
			surfaceView.setZOrderOnTop(true);
			surfaceView.draw(canvas);
			surfaceView.setZOrderOnTop(false);
		} else {
			view.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * 获得某个时间点的bitmap对象
	 * 
	 * @param path
	 * @param time
	 *            微秒
	 */
	@TargetApi(10)
	public static Bitmap mediaToBitmap(String path, int time) {
		// time is in microseconds for getFrameAtTime, so 2 seconds is 2000000. Without an option
		// the nearest sync frame is taken, and null comes back when no frame can be obtained.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An exception from setDataSource propagates to the caller after the finally block has
			// released the retriever.
			retriever.setDataSource(path);

			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

			return retriever.getFrameAtTime(time);
		} finally {
			try {
				// A failure while releasing is printed, so it cannot replace the frame result or
				// an exception already in flight.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
