/*
 * Wraps an ExoPlayer SimpleExoPlayer to play one media item on a loop, optionally clipped to a
 * start and end in milliseconds, with video drawn to an optional SurfaceHolder. Every
 * setDataSource overload ends in the four-argument Uri version. That version picks a video scaling
 * mode, builds a clipped MediaItem and has initPlayer release the old player and build a new one.
 * A main-thread Handler reruns updateTimeTask to hold playback inside startPosition and
 * endedPosition, move the attached seek bar and report formatted times to the MediaPlayerListener.
 * The seek-bar and volume-bar listeners feed user input back through seekTo and setVolume, while
 * the static write method separately trims a clip into an MP4 with Transformer.
 */
package com.simple.apps.lockscreen.video.exoplayer;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.transformer.ProgressHolder;
import com.google.android.exoplayer2.transformer.Transformer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.util.LogUtil;
import com.simple.apps.lockscreen.video.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.video.util.media.MediaStoreUtil;
import com.simple.apps.lockscreen.video.widgets.VerticalSeekBar;

import java.util.Locale;

public class ExoMediaPlayer {
    /**
     * Last formatted position and duration strings; endTime is refreshed only by updateTimeTask,
     * so a seek-bar callback reports whatever duration string that loop last produced.
     */
    private String curTime;
    private String endTime;
    private MediaPlayerListener playerListener;
    private SimpleExoPlayer player;
    /**
     * At most one pending message is kept here, and setPlayerMessage cancels it before creating a
     * new one.
     */
    private PlayerMessage playerMessage;
    private int currentWindowIndex;
    private long currentPosition;
    private Context context;
    private SurfaceHolder holder;
    /**
     * Cached so the level survives each player rebuild; initPlayer applies it to every new player.
     */
    private float volume = 1.0f;
    private MediaType mediaType = MediaType.VIDEO;
    private Uri uri;
    /**
     * Chosen per item in setDataSource and applied again in initPlayer and play.
     */
    private int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
    /**
     * 开始位置
     */
    public long startPosition;
    /**
     * 结束位置
     */
    public long endedPosition;
    /**
     * Single shared instance; only the context and holder of the first getInstance call are kept,
     * and later calls ignore their arguments.
     */
    private static ExoMediaPlayer shared;
    private SeekBar mediaSeekBar, soundSeekBar;
    /**
     * Maximum of the media seek bar, so progress runs from 0 to 1000 and maps onto the full
     * duration.
     */
    public static int SEEKBAR_PERCENTAGE = 1000;

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Detaches the previous listener from the current player before attaching the new one, so a
     * player never holds both; if no player exists yet, initPlayer attaches it later.
     */
    public void setPlayerListener(MediaPlayerListener mediaPlayerListener) {
        if (player != null && this.playerListener != null) {
            player.removeListener(this.playerListener);
        }
        this.playerListener = mediaPlayerListener;
        if (player != null) {
            player.addListener(this.playerListener);
        }
    }

    public ExoMediaPlayer(Context context) {
        this(context, null);
    }

    public ExoMediaPlayer(Context context, SurfaceHolder holder) {
        this.context = context;
        this.holder = holder;
    }

    public static ExoMediaPlayer getInstance(Context context) {
        return getInstance(context, null);
    }

    public static ExoMediaPlayer getInstance(Context context, SurfaceHolder holder) {
        if (shared == null) {
            shared = new ExoMediaPlayer(context, holder);
        }
        return shared;
    }

    public void setDataSource(String path) {
        setDataSource(0, 0, path);
    }

    public void setDataSource(long startPosition, long endedPosition, String path) {
        // A null or empty path becomes a null Uri, which is still passed on.
        Uri uri = TextUtils.isEmpty(path) ? null : Uri.parse(path);
        setDataSource(startPosition, endedPosition, uri, mediaType);
    }

    public void setDataSource(Uri uri) {
        setDataSource(uri, mediaType);
    }

    public void setDataSource(long startPosition, long endedPosition, Uri uri) {
        setDataSource(startPosition, endedPosition, uri, mediaType);
    }

    public void setDataSource(MediaStoreItem item) {
        setDataSource(0, 0, item);
    }

    /**
     * Prefers the item's content Uri and otherwise uses its file path; if either step throws, a
     * content Uri is resolved from the file path through MediaStoreUtil instead.
     */
    public void setDataSource(long startPosition, long endedPosition, MediaStoreItem item) {
        String filePath = item.getFilePath();
        try {
            Uri contentUri = item.getUri();
            if (contentUri != null) {
                setDataSource(startPosition, endedPosition, contentUri);
            } else {
                setDataSource(startPosition, endedPosition, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Uri contentUri = MediaStoreUtil.getContentUri(context, filePath);
            setDataSource(startPosition, endedPosition, contentUri);
        }
    }

    public void setDataSource(Uri path, MediaType type) {
        setDataSource(0, 0, path, type);
    }

    public void setDataSource(long startPosition, long endedPosition, Uri path, MediaType type) {
        this.startPosition = startPosition;
        this.endedPosition = endedPosition;
        this.uri = path;
        // A null type keeps the previous mediaType.
        if (type != null) {
            this.mediaType = type;
        }
        // Scaling is recomputed only when VIDEO is passed explicitly. A 1920x1080 video crops to
        // fill; a 1080x1920 video fits whole if reported rotated and crops otherwise.
        if (type == MediaType.VIDEO) {
            Point videoSize = MediaStoreUtil.getVideoSize(context, uri);
            if (videoSize.x >= videoSize.y) {
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
            } else {
                boolean videoRotated = MediaStoreUtil.isVideoRotated(context, uri);
                if (videoRotated) {
                    videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
                } else {
                    videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
                }
            }
        }
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(path);
        // Zero or negative means no clipping at that end; for example (0, 5000) clips only the end
        // at 5 s. The raw values also stay in the fields that updateTimeTask enforces.
        if (startPosition > 0) {
            builder.setClipStartPositionMs(startPosition);
        }
        if (endedPosition > 0) {
            builder.setClipEndPositionMs(endedPosition);
        }
        MediaItem mediaItem = builder.build();
        initPlayer(mediaItem);
    }

    /**
     * Releases any existing player first, so every data source change builds a fresh player. If
     * context or mediaItem is null, player stays null.
     */
    private void initPlayer(MediaItem mediaItem) {
        release();
        if (context != null && mediaItem != null) {
            try {
                // Media source factory with a user agent built from the app name; if this throws,
                // a player with default factories is built instead.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context,
                        context.getResources().getString(R.string.app_name)));
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                player = new SimpleExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build();
            } catch (Exception e) {
                e.printStackTrace();
                player = new SimpleExoPlayer.Builder(context).build();
            }
            if (player.getMediaItemCount() > 0) {
                player.clearMediaItems();
            }
            try {
                // If the default factory rejects the item, it is retried as a progressive source
                // built from the same item.
                player.setMediaItem(mediaItem);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context,
                            context.getResources().getString(R.string.app_name)));
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    player.setMediaSource(mediaSource);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            player.setVolume(volume);
            player.setForegroundMode(true);
            // Loops the whole item, so the clip restarts by itself at its end.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.setSeekParameters(SeekParameters.DEFAULT);
            // Video output is wired only for VIDEO; with a null holder the player decodes with no
            // surface attached.
            if (mediaType == MediaType.VIDEO) {
                if (null != holder) {
                    player.setVideoSurfaceHolder(holder);
                }
                player.setVideoScalingMode(videoScalingMode);
                player.setVideoFrameMetadataListener(new VideoFrameMetadataListener() {
                    @Override
                    public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, @Nullable MediaFormat mediaFormat) {
                    }
                });
            }
            if (playerListener != null) {
                // Removing before adding keeps the listener from being registered twice.
                player.removeListener(playerListener);
                player.addListener(playerListener);
            }
            // Prepares and starts at once, but the progress loop starts only through play or
            // updateSeekBar.
            player.prepare();
            player.play();
        }
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * A time of zero or less only cancels the previous message. Otherwise the target is called on
     * the main looper when playback reaches time ms, and the message is kept after delivery.
     */
    public void setPlayerMessage(long time, PlayerMessage.Target target) {
        if (player != null) {
            if (playerMessage != null) {
                playerMessage.cancel();
                playerMessage = null;
            }
            if (time > 0) {
                playerMessage = player.createMessage(target);
                playerMessage.setLooper(Looper.getMainLooper());
                playerMessage.setPosition(time);
                playerMessage.setType(0);
                playerMessage.setPayload(null);
                playerMessage.setDeleteAfterDelivery(false);
                playerMessage.send();
            }
        }
    }

    public float getVolume() {
        if (player != null) {
            // Refreshes the cache from the live player so the returned value matches it.
            volume = player.getVolume();
        }
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public long getDuration() {
        long time = player != null ? player.getDuration() : 0L;
        // The player reports a negative value while the duration is unknown, so that case is
        // clamped to 0.
        return time >= 0 ? time : 0L;
    }

    /**
     * Seeks inside the current window; for a clipped item the position counts from the clip's
     * start.
     */
    public void seekTo(long position) {
        if (player != null) {
            currentWindowIndex = this.player.getCurrentWindowIndex();
            currentPosition = position;
            player.seekTo(position);
        }
    }

    public long getCurrentPosition() {
        long currentPosition = 0;
        if (player != null) {
            currentPosition = player.getCurrentPosition();
        }
        return currentPosition;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void play() {
        // With no player this rebuilds from the stored uri with no clipping and resets the stored
        // bounds to 0.
        play(0, 0);
    }

    public void play(long startPosition, long endedPosition) {
        if (this.player == null) {
            // A released player is rebuilt from the last uri and mediaType.
            setDataSource(startPosition, endedPosition, uri, mediaType);
        }
        if (player != null) {
            if (!player.isPlaying()) {
                player.play();
            }
            player.setVideoScalingMode(videoScalingMode);
            // Restarts the progress loop, which runs only if a media seek bar is attached.
            updateSeekBar();
        }
    }

    public void pause() {
        // The loop is stopped first so it cannot seek a paused player.
        if (handler != null) {
            handler.removeCallbacks(updateTimeTask);
        }
        if (player != null) {
            currentWindowIndex = this.player.getCurrentWindowIndex();
            currentPosition = this.player.getCurrentPosition();
            player.pause();
        }
    }

    public void release() {
        if (handler != null) {
            handler.removeCallbacks(updateTimeTask);
        }
        if (player != null) {
            currentWindowIndex = 0;
            currentPosition = 0;
            player.pause();
            player.stop();
            // The player is released and nulled, so the next play builds a new one.
            player.release();
            player = null;
        }
    }

    /**
     * Applies to the current player only; the stored mode is left unchanged, so play and the next
     * initPlayer restore it.
     */
    public void setVideoScalingMode(@C.VideoScalingMode int scalingMode) {
        if (player != null) {
            player.setVideoScalingMode(scalingMode);
        }
    }

    /**
     * Loop interval in milliseconds.
     */
    private int taskTime = 10;
    private Handler handler = new Handler(Looper.getMainLooper());

    // Keeps playback inside the clip range and refreshes the seek bar and time labels
    private Runnable updateTimeTask = new Runnable() {
        public void run() {
            try {
                long duration = getDuration();
                long position = getCurrentPosition();
                // A clipped item counts its position from the clip's start, the bounds from the
                // file's.
                MediaItem item = player != null ? player.getCurrentMediaItem() : null;
                long clipStart = item != null ? item.clippingProperties.startPositionMs : 0;
                // Trace: clip start 2000, startPosition 2000, endedPosition 8000. At position 0
                // the file position is 2000, so no seek. At position 5600, 5600 + 2000 + 500 =
                // 8100 ≥ 8000, so it seeks back to 0, looping 500 ms early.
                if (startPosition > position + clipStart) {
                    seekTo(startPosition - clipStart);
                } else if (endedPosition > 0 && endedPosition <= position + clipStart + 500) {
                    seekTo(startPosition - clipStart);
                }
                if (mediaSeekBar != null) {
                    int progress = getProgress(position, duration, SEEKBAR_PERCENTAGE);
                    mediaSeekBar.setProgress(progress);
                }
                curTime = getFormat(position);
                endTime = getFormat(duration);
                if (playerListener != null) {
                    playerListener.onProgressUpdate(ExoMediaPlayer.this, position, curTime, endTime);
                }
                // Rescheduling sits inside the try, so an exception ends the loop until
                // updateSeekBar is called again.
                handler.postDelayed(this, taskTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public SeekBar getMediaSeekBar() {
        return mediaSeekBar;
    }

    /**
     * A null bar is ignored and the previous one is kept. The bar's range is fixed at 0 to
     * SEEKBAR_PERCENTAGE and its listener replaced.
     */
    public void setMediaSeekBar(SeekBar mediaSeekBar) {
        if (mediaSeekBar != null) {
            this.mediaSeekBar = mediaSeekBar;
            mediaSeekBar.setProgress(0);
            mediaSeekBar.setMax(SEEKBAR_PERCENTAGE);
            this.mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changes on a VerticalSeekBar are treated as seeks whether or not fromUser is
                    // set.
                    if (fromUser || seekBar instanceof VerticalSeekBar) {
                        long duration = getDuration();
                        // getPosition truncates to whole seconds, so the seek lands on a second
                        // boundary.
                        long seekPosition = getPosition(progress, duration, SEEKBAR_PERCENTAGE);
                        seekTo(seekPosition);
                        long currentPosition = getCurrentPosition();
                        curTime = getFormat(currentPosition);
                        if (playerListener != null) {
                            playerListener.onProgressUpdate(ExoMediaPlayer.this, currentPosition, curTime, endTime);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The loop stops while the thumb is dragged so its updates do not move the
                    // thumb under the finger.
                    handler.removeCallbacks(updateTimeTask);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks once more to the released position, then restarts the loop.
                    handler.removeCallbacks(updateTimeTask);
                    long duration = getDuration();
                    int progress = seekBar.getProgress();
                    int position = getPosition(progress, duration, SEEKBAR_PERCENTAGE);
                    seekTo(position);
                    updateSeekBar();
                }
            });
        }
    }

    /**
     * These setters change only the bounds updateTimeTask enforces, not the MediaItem's clip.
     */
    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(long endedPosition) {
        this.endedPosition = endedPosition;
    }

    public void updateSeekBar() {
        // Removing first keeps a single loop running, however often this is called.
        handler.removeCallbacks(updateTimeTask);
        if (mediaSeekBar != null) {
            handler.postDelayed(updateTimeTask, taskTime);
        }
    }

    public SeekBar getSoundSeekBar() {
        return soundSeekBar;
    }

    /**
     * Volume runs in ten steps of 0.1, starting at full; progress 7 gives 0.7f. At 0 the thumb
     * switches to the muted icon.
     */
    public void setSoundSeekBar(SeekBar soundSeekBar) {
        if (soundSeekBar != null) {
            this.soundSeekBar = soundSeekBar;
            soundSeekBar.setProgress(10);
            soundSeekBar.setMax(10);
            this.soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser || seekBar instanceof VerticalSeekBar) {
                        setVolume(0.1f * progress);
                        int res;
                        if (progress > 0) {
                            res = R.drawable.ic_volume_up_48dp;
                        } else {
                            res = R.drawable.ic_volume_off_48dp;
                        }
                        ExoMediaPlayer.this.soundSeekBar.setThumb(context.getResources().getDrawable(res));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    float volume = 0.1f * seekBar.getProgress();
                    setVolume(volume);
                }
            });
        }
    }

    /**
     * Same as the full write with audio kept and slow motion not flattened.
     */
    public static void write(Context context, Uri uri, long startTimeMs,
                             long endTimeMs, String outputFilePath, Transformer.Listener listener) {
        write(context, uri, startTimeMs, endTimeMs, outputFilePath, false, false, listener);
    }

    public static void write(Context context, Uri uri, long startTimeMs,
                             long endTimeMs, String outputFilePath, boolean muteAudio, boolean flattenForSlowMotion, Transformer.Listener listener) {
        LogUtil.e("write", "outputPath : " + outputFilePath);
        // Below API 18 nothing happens and the listener is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Transformer transformer = new Transformer.Builder()
                    // 设置转换所使用的上下文
                    .setContext(context)
                    // 设置是否静音，true表示转换后的视频中的音频将被去除
                    .setRemoveAudio(muteAudio)
                    // 设置转换期间是否展平慢动作视频
                    .setFlattenForSlowMotion(flattenForSlowMotion)
                    // 设置转换后的视频的输出MIME类型
                    .setOutputMimeType("video/mp4")
                    // 设置转换事件的监听器
                    .setListener(listener)
                    // 构造一个Transformer实例
                    .build();
            try {
                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(uri);
                // Both clip bounds are always set from the arguments.
                builder.setClipStartPositionMs(startTimeMs);
                builder.setClipEndPositionMs(endTimeMs);
                MediaItem mediaItem = builder.build();
                transformer.startTransformation(mediaItem, outputFilePath);
                ProgressHolder progressHolder = new ProgressHolder();
                // Handler() binds to the calling thread's Looper; if that thread has none it
                // throws, and the catch below swallows it after the transformation has started.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Logs progress every 500 ms and stops polling once the transformer
                        // reports no transformation in progress.
                        @Transformer.ProgressState int progressState = transformer.getProgress(progressHolder);
                        LogUtil.e("ProgressHolder", "progress : " + progressHolder.progress);
                        if (progressState != Transformer.PROGRESS_STATE_NO_TRANSFORMATION) {
                            handler.postDelayed(this, 500);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public enum MediaType {
        VIDEO, AUDIO
    }

    /**
     * Adds a progress callback, called on the main thread by the update loop and the seek-bar
     * listener.
     */
    public interface MediaPlayerListener extends Player.Listener {
        void onProgressUpdate(ExoMediaPlayer player, long position, String curTime, String endTime);
    }

    public static String getFormat(long milliSeconds) {
        return getFormat(milliSeconds, "%02d:%02d:%05.2f");
    }

    /**
     * Pattern arguments are hours, minutes and seconds with their fraction. Trace for 3725500 ms:
     * hour 1, minute 3725 / 60 = 62 % 60 = 2, seconds 3725.5 % 3600 % 60 = 5.5, giving
     * "01:02:05.50".
     */
    public static String getFormat(long milliSeconds, String pattern) {
        long hour = milliSeconds / 1000 / 3600;
        long minute = milliSeconds / 1000 / 60 % 60;
        long second = (milliSeconds / 1000) % 60;
        float msecond = (milliSeconds / 1000.00f) % 3600 % 60;
        return String.format(Locale.US, pattern, hour, minute, msecond);
    }

    /**
     * Position as a share of duration, scaled to percentage: 30000 of 120000 at 1000 gives 250.
     * With duration 0, position 0 gives NaN, which becomes 0, and a positive position gives
     * Integer.MAX_VALUE.
     */
    public static int getProgress(long currentPosition, long duration, int percentage) {
        return Float.valueOf(currentPosition / 1000.00f / (duration / 1000.00f) * percentage).intValue();
    }

    /**
     * Inverse of getProgress, truncated to whole seconds: 250 of 1000 over 120000 ms gives 30000,
     * and 333 gives 39.96 s, which becomes 39000.
     */
    public static int getPosition(float progress, float duration, int percentage) {
        return (int) (progress / percentage * (duration / 1000.00f)) * 1000;
    }
}
