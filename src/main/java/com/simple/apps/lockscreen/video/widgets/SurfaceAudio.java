/*
 * Plays one audio file in a loop through a MediaPlayer and keeps an optional position seek bar,
 * volume seek bar and listener in step with it. setAudioPath releases any current player. play
 * creates and prepares a player synchronously when none is usable. release tears the player down
 * and clears the listener and the start/end window. A Handler task, started by updateSeekBar or
 * setEndTime, polls the player every 200 ms to move the seek bar, report formatted times and jump
 * back to startTime once playback nears endTime.
 */
package com.simple.apps.lockscreen.video.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.util.Locale;

/**
 * 音频播放代理类
 * 
 */
public class SurfaceAudio extends SurfaceFactory {

	public static final String TAG = "SurfaceAudioTag";

	private String mAudioPath;

	/**
	 * Created by play and set back to null by release, so every other method checks it before use.
	 */
	public MediaPlayer mAudioPlayer;

	private SurfaceAudioListener mSurfaceAudioListener;

	private SeekBar mMediaSeekBar;

	private SeekBar mSoundSeekBar;

	/**
	 * Loop window in milliseconds. An endTime of 0 or less turns the loop check in updateTimeTask
	 * off, and release resets both to 0.
	 */
	public int startTime;

	public int endTime;

	private String mCurTime;

	private String mEndTime;

	// 音量
	private float mAudioVolume = 1.0f;

	/**
	 * Maximum of the position seek bar; 1000 steps gives one step per 0.1% of the duration.
	 */
	private int SEEKBAR_PERCENTAGE = 1000;

	/**
	 * Delay in milliseconds between runs of updateTimeTask.
	 */
	private int taskTime = 200;

	/**
	 * Built with the object, so it posts to the looper of the constructing thread, and every
	 * polling tick runs there.
	 */
	private Handler mHandler = new Handler();

	private Context mContext;

	public static interface SurfaceAudioListener {
		public void OnPrepare(MediaPlayer mediaPlayer);

		public void OnUpdate(MediaPlayer mediaPlayer, long timestamp, String currentTime, String endTime);
	}

	/**
	 * Call this after setAudioPath, because that calls release, which clears the listener.
	 */
	public void setOnSurfaceAudioListener(SurfaceAudioListener surfaceAudioListener) {
		this.mSurfaceAudioListener = surfaceAudioListener;
	}

	public SurfaceAudio(Context context) {
		mContext = context;
	}

	public float getVolume() {
		return mAudioVolume;
	}

	public String getAudioPath() {
		return mAudioPath;
	}

	/**
	 * Releasing first means the next play builds a fresh player for the new path instead of
	 * resuming the old one.
	 */
	public void setAudioPath(String audioPath) {
		this.release();
		mAudioPath = audioPath;
	}

	public void pause() {
		if (mAudioPlayer == null) {
			return;
		}

		mAudioPlayer.pause();
	}

	public void play() {
		if (mAudioPath == null || mAudioPath.equals("")) {
			return;
		}

		// An existing player is only resumed. Only when isPlaying or start throws is it reset and
		// configured again below.
		if (mAudioPlayer != null) {
			try {
				if (!mAudioPlayer.isPlaying()) {
					mAudioPlayer.start();
				}
				// Returning here skips OnPrepare, so the listener hears only about freshly
				// prepared players; play never starts the polling task itself.
				return;
			} catch (Exception e) {
				// 播放器状态异常时重置后重新加载
				mAudioPlayer.reset();
			}

		} else {
			mAudioPlayer = new MediaPlayer();
		}

		// prepare blocks until the file is ready. A failure anywhere here is printed and leaves
		// the player created but not started.
		try {
			mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mAudioPlayer.setDataSource(mAudioPath);
			mAudioPlayer.setVolume(mAudioVolume, mAudioVolume);
			mAudioPlayer.setLooping(true);
			mAudioPlayer.prepare();
			mAudioPlayer.start();
			mAudioPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});

			if (mSurfaceAudioListener != null)
				mSurfaceAudioListener.OnPrepare(mAudioPlayer);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		// Stopping the polling task first keeps it from touching a player that is about to be
		// nulled.
		mHandler.removeCallbacks(updateTimeTask);

		if (mAudioPlayer != null) {
			try {
				mAudioPlayer.stop();
				mAudioPlayer.release();
			} catch (IllegalStateException ilse) {
				ilse.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Nulled even when stop or release threw, so the next play always starts from a new
			// player.
			mAudioPlayer = null;
		}

		mSurfaceAudioListener = null;

		startTime = 0;
		endTime = 0;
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

				if (mAudioPlayer != null) {
					int totalDuration = mAudioPlayer.getDuration();
					// Example: progress 250 with a 125500 ms duration gives 31000 ms.
					int currentPosition = SurfaceAudio.progressToTimer(seekBar.getProgress(), totalDuration, SEEKBAR_PERCENTAGE);

					mAudioPlayer.seekTo(currentPosition);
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
					if (mAudioPlayer != null) {
						int totalDuration = mAudioPlayer.getDuration();
						int currentPosition = SurfaceAudio.progressToTimer(progress, totalDuration, SEEKBAR_PERCENTAGE);
						// 拖动影响播放头
						mAudioPlayer.seekTo(currentPosition);

						if (mSurfaceAudioListener != null) {
							// 当前播放时间
							long currentTime = mAudioPlayer.getCurrentPosition();
							mCurTime = milliSecondsToTimer(currentTime);

							mSurfaceAudioListener.OnUpdate(mAudioPlayer, currentTime, mCurTime, mEndTime);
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
		this.startTime = startTime;

		if (mAudioPlayer == null) {
			return;
		}

		// Seeks to the start mark itself, the position the loop also returns to.
		mAudioPlayer.seekTo(startTime);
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
				if (mAudioPlayer != null) {
					// Progress 0–10 maps to volume 0.0–1.0, so 7 gives 0.7. mAudioVolume is not
					// updated, so a player built later by play uses the last setVolume value.
					float soundProgress = seekBar.getProgress() * 0.1f;
					mAudioPlayer.setVolume(soundProgress, soundProgress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 处理手动拖动音量条
				if (fromUser || (seekBar instanceof VerticalSeekBar)) {
					if (mAudioPlayer != null) {
						float soundProgress = progress * 0.1f;
						mAudioPlayer.setVolume(soundProgress, soundProgress);
					}
				}
			}
		});
	}

	public void setVolume(float volume) {
		mAudioVolume = volume;

		if (mAudioPlayer == null) {
			return;
		}

		mAudioPlayer.setVolume(volume, volume);
	}

	/** Background runnable thread to trigger progress bar */
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			try {
				// A null player throws here. The catch below is reached before the repost, which
				// ends the polling chain until updateSeekBar is called again.
				long totalDuration = mAudioPlayer.getDuration();
				long currentDuration = mAudioPlayer.getCurrentPosition();

				if (endTime > 0) {
					// Jumps back 500 ms early: with endTime 10000, a position of 9600 already
					// triggers the seek to startTime.
					if (endTime <= (currentDuration + 500)) {
						// 从开始时间重头播放
						mAudioPlayer.seekTo(startTime);
					}
				}

				if (mMediaSeekBar != null) {
					// 设置播放进度条进度
					int progress = SurfaceAudio.getProgressPercentage(currentDuration, totalDuration, SEEKBAR_PERCENTAGE);
					mMediaSeekBar.setProgress(progress);
				}

				if (mSurfaceAudioListener != null) {
					mCurTime = milliSecondsToTimer(currentDuration);
					mEndTime = milliSecondsToTimer(totalDuration);

					mSurfaceAudioListener.OnUpdate(mAudioPlayer, currentDuration, mCurTime, mEndTime);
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
		// Example: 30000 ms of 120000 ms at scale 1000 gives 30 / 120 * 1000 = 250. A
		// totalDuration of 0 divides by zero in float, and intValue then yields 0 for NaN or
		// Integer.MAX_VALUE for infinity.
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

		// Truncates to whole seconds: progress 250 at scale 1000 with 125500 ms gives 0.25 * 125.5
		// = 31.375, cast to 31, returned as 31000.
		currentDuration = (int) ((progress / (float) scale) * (totalDuration / 1000));

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	// 毫秒转整时间
	@SuppressLint("DefaultLocale")
	public static String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";

		// Convert total duration into time
		int hours = (int) (milliseconds / (3600 * 1000));
		// Example: 3723450 ms gives 1 hour with remainder 123450, then 2 minutes with remainder
		// 3450, then 3.45 seconds, formatted as 01:02:03.45.
		int remainder = (int) (milliseconds % (3600 * 1000));
		int minutes = remainder / (60 * 1000);
		remainder = remainder % (60 * 1000);
		float seconds = remainder / 1000f;

		// Locale.US keeps a dot as the decimal point on any device locale, and %05.2f pads seconds
		// to two digits before it.
		finalTimerString = String.format(Locale.US, "%02d:%02d:%05.2f", hours, minutes, seconds);

		// return timer string
		return finalTimerString;
	}

}
