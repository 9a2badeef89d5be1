/*
 * Keeps one service instance reachable through the static service field, so that
 * LockScreenReceiver can call lock() when the screen turns off or on. onCreate publishes the
 * instance, enters the foreground with the notification and registers the receiver; onDestroy
 * removes any shown overlay and undoes those steps. lock() reads the default shared preferences
 * and builds a full-screen overlay from them: background color, optional image, optional sized
 * video surface with its player, optional audio player, and an unlock control. It then adds the
 * overlay through the window manager. unlock() releases both players and removes the overlay, and
 * a non-null lockView is what marks the screen as locked.
 */
package com.simple.apps.lockscreen.video.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.exoplayer.ExoMediaPlayer;
import com.simple.apps.lockscreen.video.receiver.LockScreenReceiver;
import com.simple.apps.lockscreen.video.util.CommonUtil;
import com.simple.apps.lockscreen.video.util.media.MediaStoreItem;

import java.util.List;

/**
 * The lock screen. While it runs it is a foreground service listening for the screen going off;
 * then it covers the screen with the look that Apply stored, until it is unlocked.
 */
public class ExLockScreenService extends Service {
    /**
     * Id of the foreground notification; stopForeground(true) in onDestroy removes it.
     */
    public static final int NOTIFICATION_ID = 1004;
    /**
     * Set in onCreate and cleared in onDestroy, so it tells whether an instance is alive.
     */
    public static boolean isRunning = false;
    /**
     * Read by LockScreenReceiver; onDestroy clears it only while it still points at this instance,
     * so a newer instance is not unset.
     */
    public static ExLockScreenService service = null;

    private LockScreenReceiver receiver;
    /**
     * Root of the overlay while it shows, null otherwise; lock and unlock test it so the overlay
     * is neither added nor removed twice.
     */
    private View lockView;
    private ExoMediaPlayer videoPlayer;
    private ExoMediaPlayer audioPlayer;

    public static void bind(Context context) {
        Intent intent = new Intent(context, ExLockScreenService.class);
        // From Android O, a background start has to use startForegroundService, which obliges the
        // service to call startForeground soon after; older versions start it plainly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void unbind(Context context) {
        context.stopService(new Intent(context, ExLockScreenService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        isRunning = true;
        // Called first in onCreate, so the foreground promise made through startForegroundService
        // is kept before any other work.
        startForeground(NOTIFICATION_ID, CommonUtil.setNotification(this));
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // registration is what lets the lock screen appear.
        receiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers the receiver.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the static bind and unbind start and stop the service instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unlocking first keeps the overlay and players from outliving the service.
        unlock();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is logged and teardown continues.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        isRunning = false;
        if (service == this) {
            service = null;
        }
        super.onDestroy();
    }

    public boolean isLocked() {
        return lockView != null;
    }

    /**
     * Shows the lock screen over everything, built from what Apply and the menus stored. Does
     * nothing while it already shows.
     */
    public void lock() {
        // Screen-off and screen-on both reach lock, so the second call returns here instead of
        // stacking a second overlay.
        if (lockView != null) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        FrameLayout root = new FrameLayout(this);
        // Black when no color was saved.
        root.setBackgroundColor(pref.getInt("COLOR_BG", Color.BLACK));

        MediaStoreItem image = item(pref, "IMAGE_BG_URI", "IMAGE_BG_PATH");
        if (MediaStoreItem.isValid(image)) {
            ImageView bg = new ImageView(this);
            Glide.with(getApplicationContext())
                    .load(image.getUri() != null ? image.getUri() : image.getFilePath())
                    .centerCrop()
                    .into(bg);
            root.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Both players share one saved volume, which is 0 when none was stored.
        float volume = pref.getFloat("VIDEO_VOLUME", 0.0F);
        MediaStoreItem video = item(pref, "VIDEO_BG_URI", "VIDEO_BG_PATH");
        if (MediaStoreItem.isValid(video)) {
            // The frame keeps the size the preview left: the video's size times its zoom.
            float zoom = pref.getFloat("VIDEO_ZOOM", 1.0F);
            int width = (int) (pref.getInt("VIDEO_SIZE_X", 0) * zoom);
            int height = (int) (pref.getInt("VIDEO_SIZE_Y", 0) * zoom);
            SurfaceView surface = new SurfaceView(this);
            // For a saved 1920x1080 video at zoom 0.5 the surface is 960x540 and centered; if
            // either saved size is 0, the surface fills the screen.
            FrameLayout.LayoutParams params = width > 0 && height > 0
                    ? new FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            root.addView(surface, params);
            // The video player renders into this surface's holder; the audio player below is
            // created without one.
            videoPlayer = new ExoMediaPlayer(getApplicationContext(), surface.getHolder());
            videoPlayer.setMediaType(ExoMediaPlayer.MediaType.VIDEO);
            videoPlayer.setVolume(volume);
            // VIDEO_START and VIDEO_ENDED fall back to 0 when they were never saved.
            videoPlayer.setDataSource(pref.getInt("VIDEO_START", 0), pref.getInt("VIDEO_ENDED", 0), video);
        }

        MediaStoreItem audio = item(pref, "AUDIO_BG_URI", "AUDIO_BG_PATH");
        if (MediaStoreItem.isValid(audio)) {
            audioPlayer = new ExoMediaPlayer(getApplicationContext());
            audioPlayer.setMediaType(ExoMediaPlayer.MediaType.AUDIO);
            audioPlayer.setVolume(volume);
            audioPlayer.setDataSource(audio);
        }

        View unlock = unlockControl(pref);
        // A pattern view gets a fixed 300 dp square, 900 px at density 3; a button only wraps its
        // content.
        int side = unlock instanceof PatternLockView ? (int) (300 * getResources().getDisplayMetrics().density) : ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams unlockParams = new FrameLayout.LayoutParams(side, side, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The unlock control sits 48 dp above the bottom edge, 144 px at density 3.
        unlockParams.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
        root.addView(unlock, unlockParams);

        // FLAG_SHOW_WHEN_LOCKED lets the overlay show above the system keyguard. FLAG_FULLSCREEN
        // hides the status bar only when that setting was saved as false; it shows by default.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if (!pref.getBoolean("LOCKSCREEN_STATUS_BAR", true)) {
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // On O and later, app overlays must use TYPE_APPLICATION_OVERLAY, and earlier versions use
        // TYPE_SYSTEM_ERROR; both window types need the draw-over-other-apps permission.
        WindowManager.LayoutParams window = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                flags, PixelFormat.TRANSLUCENT);
        // From here isLocked is true, and unlock removes exactly this root.
        lockView = root;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(root, window);
    }

    /** The saved pattern, drawn on a pattern view, or one plain unlock button. */
    private View unlockControl(SharedPreferences pref) {
        // A missing or empty saved pattern means there is no pattern lock, so a single button
        // unlocks.
        final String saved = pref.getString("LOCKSCREEN_PATTERN", null);
        if (TextUtils.isEmpty(saved)) {
            Button button = new Button(this);
            button.setText(R.string.btn_name_unlock);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlock();
                }
            });
            return button;
        }
        final PatternLockView patternView = new PatternLockView(this);
        // Stealth mode hides the drawn path; when the setting was never saved, the path shows.
        patternView.setInStealthMode(!pref.getBoolean("LOCKSCREEN_PATTERN_SHOW", true));
        patternView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // The drawn dots are turned into the library's string form and compared with the
                // saved string. A mismatch marks the pattern as wrong and leaves the screen
                // locked.
                if (saved.equals(PatternLockUtils.patternToString(patternView, pattern))) {
                    unlock();
                } else {
                    patternView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                }
            }

            @Override
            public void onCleared() {
            }
        });
        return patternView;
    }

    private static MediaStoreItem item(SharedPreferences pref, String uriKey, String pathKey) {
        MediaStoreItem item = new MediaStoreItem();
        String uri = pref.getString(uriKey, null);
        // An empty saved uri counts as no uri, so MediaStoreItem.isValid then depends on the path
        // alone.
        item.setUri(TextUtils.isEmpty(uri) ? null : Uri.parse(uri));
        item.setFilePath(pref.getString(pathKey, null));
        return item;
    }

    /** Removes the lock screen and releases its players. */
    public void unlock() {
        // Each player is released and cleared, so the next lock() creates fresh ones.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (lockView != null) {
            // The field is cleared before removeView, so a failing removal still leaves the
            // service unlocked and lets the next lock() build a new overlay.
            View view = lockView;
            lockView = null;
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ExoMediaPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public ExoMediaPlayer getAudioPlayer() {
        return audioPlayer;
    }
}
