/*
 * Lets the user pick a lock-screen video from the gallery or camera, plus an optional background
 * image and background audio, and preview them on the screen. Chosen media arrive in
 * onActivityResult as MediaStoreItem values. onRefreshUI then posts a runnable that loads those
 * items into two ExoMediaPlayer instances. The video player's size callback swaps the dimensions
 * for rotated clips and calls onVideoPrepare, which sets the end time and scales the PlayerView to
 * the container. The fields for zoom, volume, trim times and size are shared by the buttons, the
 * callbacks and goScreenLock. goScreenLock commits them all to the default SharedPreferences
 * before it binds ExLockScreenService. Most settings changes unbind the service and rebind it only
 * while VIDEO_LOCKSCREEN is true.
 */
package com.simple.apps.lockscreen.video.activity;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.exoplayer.ExoMediaPlayer;
import com.simple.apps.lockscreen.video.service.ExLockScreenService;
import com.simple.apps.lockscreen.video.util.AdmobUtil;
import com.simple.apps.lockscreen.video.util.CommonUtil;
import com.simple.apps.lockscreen.video.util.DialogUtil;
import com.simple.apps.lockscreen.video.util.DisplayUtil;
import com.simple.apps.lockscreen.video.util.FileUtil;
import com.simple.apps.lockscreen.video.util.LogUtil;
import com.simple.apps.lockscreen.video.util.StorageUtil;
import com.simple.apps.lockscreen.video.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.video.util.media.MediaStoreUtil;

import java.util.List;
import java.util.Locale;

public class MainActivity extends PermissionActivity implements AdapterView.OnItemSelectedListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Holds the running instance. It is assigned in onCreate only after the duplicate-launch check
     * passes, and onDestroy clears it only when the instance being destroyed is this one.
     */
    public static MainActivity activity = null;
    /**
     * Set in onCreateOptionsMenu. The settings dialog's buttons use it to reach
     * onOptionsItemSelected, and while it is still null those buttons only close the dialog.
     */
    public Menu optionsMenu = null;
    /**
     * Index chosen in the effect spinner, saved as IMAGE_EFFECT. onItemSelected keeps the index
     * only when a valid background image exists and otherwise resets it to 0.
     */
    private int mPosition = 0;
    /**
     * Starts empty, so MediaStoreItem.isValid fails until onActivityResult replaces it with a
     * picked item. The delete action puts a fresh empty item back.
     */
    private MediaStoreItem imageItem = new MediaStoreItem();
    private MediaStoreItem videoItem = new MediaStoreItem();
    private ExoMediaPlayer videoPlayer;
    /**
     * Starts at 0 by 0. It is filled from the picked file's size, then overwritten with the size
     * the player reports, swapped for rotated clips. It is the divisor for every fit and zoom
     * calculation and is saved as VIDEO_SIZE_X and VIDEO_SIZE_Y.
     */
    private VideoSize videoSize = new VideoSize(0, 0);
    /**
     * Scale from video pixels to view pixels. Fit and prepare set it to a container-to-video
     * ratio, each zoom press moves it by 0.125, and goScreenLock saves it as VIDEO_ZOOM.
     */
    private float mVideoZoom = 1.0F;
    /**
     * Times in milliseconds. mCurTime tracks the last reported playback position, and the two
     * toggles copy that value into mStartTime or mEndTime.
     */
    private int mStartTime, mEndTime, mCurTime;
    private MediaStoreItem audioItem = new MediaStoreItem();
    /**
     * Derived from the sound seek bar as progress times 0.1, so a progress of 7 gives 0.7. It is
     * reset to 0 (muted) whenever new media is loaded.
     */
    private float mVolume = 0.0F;
    private ExoMediaPlayer audioPlayer;
    /**
     * Non-null while the settings dialog is showing, which stops showSettingDialog from opening a
     * second copy. It is cleared by the dialog's cancel button or by any of the routing buttons.
     */
    private AlertDialog alert = null;

    /**
     * Reloads the preview players after a resume or refresh. Nothing happens while the lock-screen
     * service exists and reports itself locked.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                ExLockScreenService service = ExLockScreenService.service;
                if (service != null && service.isLocked()) {
                    return;
                }
                PlayerView videoView = findViewById(R.id.exoPlayerView);
                // Pairs with the view.onPause call in onPause, so the surface is restored before
                // the player is attached again.
                videoView.onResume();
                SeekBar mSoundSeekBar = findViewById(R.id.SeekBarSound);
                mVolume = 0.1F * mSoundSeekBar.getProgress();
                // onPause released the video player, so its data source is set again here and the
                // player is rebound to the view. The volume is applied first, read from the
                // current seek bar position.
                if (MediaStoreItem.isValid(videoItem) && videoPlayer != null) {
                    videoPlayer.setVolume(mVolume);
                    videoPlayer.setDataSource(videoItem);
                    initPlayerView(videoPlayer);
                }
                // The audio player was only paused in onPause, so it resumes here without
                // reloading its source.
                if (MediaStoreItem.isValid(audioItem) && audioPlayer != null) {
                    audioPlayer.setVolume(mVolume);
                    audioPlayer.play();
                }
                // An unselected play button means playing and a selected one means paused,
                // matching the btnPlay branch of onClick.
                ImageButton play = findViewById(R.id.btnPlay);
                play.setSelected(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Attaches the player to the PlayerView and turns off ExoPlayer's own controller, because this
     * screen's buttons drive playback. The transparent shutter keeps the view from painting an
     * opaque colour before the first frame arrives.
     */
    private void initPlayerView(ExoMediaPlayer videoPlayer) {
        PlayerView videoView = findViewById(R.id.exoPlayerView);
        videoView.requestFocus();
        // If getPlayer fails, the error is printed and the view settings below are still applied.
        try {
            videoView.setPlayer(videoPlayer.getPlayer());
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        videoView.setUseController(false);
        videoView.setControllerAutoShow(true);
        videoView.setControllerHideOnTouch(false);
        videoView.setShutterBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the duplicate check, so the codec information that onRefreshUI reads to pick
        // its delay is stored even by a copy that finishes at once.
        MediaStoreUtil.saveMaxCodecInstances(getApplicationContext());
        if (!isTaskRoot()) {
            // 런쳐 테그가 있는 상태로 액티비티가 실행 됨
            // 메인 액티비티가 이미 실행중인 경우 런쳐로 실행되서는 안됨
            Intent intent = getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                if (android.content.Intent.ACTION_MAIN.equals(intent.getAction())) {
                    // finish returns before activity is assigned, which lets onDestroy tell this
                    // copy apart from the screen that is already running.
                    finish();
                    return;
                }
            }
        }
        activity = this;
        setContentView(R.layout.activity_main);
        FirebaseAnalytics.getInstance(this);
        // Ads are initialised once here with an empty completion callback, and nothing waits for
        // it to complete.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setLogo(R.drawable.ic_launcher_114);
        setSupportActionBar(toolbar);
        // title
        TextView mLabel = findViewById(R.id.txt_title);
        // The app name may contain line breaks; they become spaces so the title stays on one line.
        mLabel.setText(getResources().getString(R.string.app_name).replace("\n", " "));
        // effect
        Spinner mEffectSpinner = findViewById(R.id.spinner_effect);
        mEffectSpinner.setPromptId(R.string.prompt_effect);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.effect, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEffectSpinner.setAdapter(adapter);
        mEffectSpinner.setOnItemSelectedListener(this);
        // Selecting index 0 with the listener already attached lets onItemSelected run while no
        // image exists, which leaves mPosition at 0.
        mEffectSpinner.setSelection(0);
        // video, audio
        videoPlayer = new ExoMediaPlayer(getApplicationContext());
        videoPlayer.setMediaType(ExoMediaPlayer.MediaType.VIDEO);
        // Only the video player gets a listener; the audio player reports nothing back to this
        // activity.
        videoPlayer.setPlayerListener(new ExoMediaPlayer.MediaPlayerListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // State changes are only logged and drive no behaviour.
                String strState = "";
                switch (state) {
                    case Player.STATE_IDLE:
                        strState = "ExoPlayer.STATE_IDLE      -";
                        break;
                    case Player.STATE_BUFFERING:
                        strState = "ExoPlayer.STATE_BUFFERING -";
                        break;
                    case Player.STATE_READY:
                        strState = "ExoPlayer.STATE_READY     -";
                        break;
                    case Player.STATE_ENDED:
                        strState = "ExoPlayer.STATE_ENDED     -";
                        break;
                    default:
                        strState = "UNKNOWN_STATE             -";
                        break;
                }
                Log.e("onPlaybackStateChanged", "event state:" + strState);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (videoSize != null) {
                    LogUtil.e("onVideoSizeChanged", "width:" + videoSize.width + ", height:" + videoSize.height + ", unappliedRotationDegrees:" + videoSize.unappliedRotationDegrees + ", pixelWidthHeightRatio:" + videoSize.pixelWidthHeightRatio);
                    MainActivity.this.videoSize = videoSize;
                    if (videoPlayer != null) {
                        long duration = videoPlayer.getDuration();
                        LogUtil.e("onVideoSizeChanged", "duration:" + (float) duration);
                        int orientation = videoSize.unappliedRotationDegrees;
                        int rotate = orientation / 90 % 2;
                        // rotated by 90 or 270 degrees: swap width and height
                        if (rotate == 1) {
                            videoSize = new VideoSize(videoSize.height, videoSize.width);
                            MainActivity.this.videoSize = videoSize;
                        }
                        // Runs on every size report, so each new load of the data source
                        // recomputes the end time and the view size.
                        onVideoPrepare(videoPlayer, videoSize);
                    }
                }
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                LogUtil.e("onSurfaceSizeChanged", "width:" + width + ", height:" + height);
            }

            @Override
            public void onProgressUpdate(ExoMediaPlayer mp, long msec, String start, String end) {
                // Position in milliseconds, truncated to int. The start and end toggles read this
                // value when they are checked.
                mCurTime = (int) msec;
                TextView tvTimerStart = findViewById(R.id.TimerStart);
                tvTimerStart.setText(start);
            }
        });
        audioPlayer = new ExoMediaPlayer(getApplicationContext());
        audioPlayer.setMediaType(ExoMediaPlayer.MediaType.AUDIO);
        // hide media controls
        showVideoControls(false);
        // start video time
        final ToggleButton StartBtn = findViewById(R.id.ToggleStart);
        // Both toggles stay disabled until onActivityResult loads a valid video.
        StartBtn.setEnabled(false);
        StartBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView tvStartTime = findViewById(R.id.StartTime);
                // Checking captures the current position as the start time; unchecking returns the
                // start to 0. If no valid video is loaded when checked, the start time and its
                // text stay unchanged.
                if (isChecked) {
                    // 체크 상태가 되었을 때 처리
                    if (MediaStoreItem.isValid(videoItem) && videoPlayer.getPlayer() != null) {
                        mStartTime = mCurTime;
                        tvStartTime.setText(ExoMediaPlayer.getFormat(mStartTime));
                    }
                } else {
                    // 체크 상태에서 해제 되었을 때 처리
                    tvStartTime.setText("00:00:00.00");
                    mStartTime = 0;
                }
            }
        });
        // end video time
        final ToggleButton EndBtn = findViewById(R.id.ToggleEnd);
        EndBtn.setEnabled(false);
        EndBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView tvEndTime = findViewById(R.id.EndTime);
                // 체크 상태가 되었을 때 처리
                if (isChecked) {
                    if (MediaStoreItem.isValid(videoItem) && videoPlayer.getPlayer() != null) {
                        mEndTime = mCurTime;
                        tvEndTime.setText(ExoMediaPlayer.getFormat(mEndTime));
                    } else {
                        tvEndTime.setText("00:00:00.00");
                        mEndTime = 0;
                    }
                } else {
                    if (MediaStoreItem.isValid(videoItem) && videoPlayer.getPlayer() != null) {
                        mEndTime = (int)videoPlayer.getDuration();
                        tvEndTime.setText(ExoMediaPlayer.getFormat(mEndTime));
                    } else {
                        tvEndTime.setText("00:00:00.00");
                        mEndTime = 0;
                    }
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        try {
            int count = parent.getChildCount();
            for(int k=0;  k < count;  k++) {
                View v = parent.getChildAt(k);
                if(v instanceof TextView) {
                    TextView textView = (TextView)v;
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.WHITE);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    textView.setTypeface(null, Typeface.NORMAL);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView bg = findViewById(R.id.bg);
        if (MediaStoreItem.isValid(imageItem)) {
            mPosition = position;
            // The content URI is preferred, and the file path is used only when the item has no
            // URI.
            Uri uri = imageItem.getUri();
            Glide
                .with(MainActivity.this)
                .load(uri != null ? uri : imageItem.getFilePath())
                .centerCrop()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(bg);
        } else {
            mPosition = 0;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen schedules a reload of the preview players through the delayed
        // runnable.
        onRefreshUI();
    }

    private void onRefreshUI() {
        // 영상 화면 갱신
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, MediaStoreUtil.isMaxCodecSupported(getApplicationContext()) ? 100 : 250);
    }

    @Override
    public void onPause() {
        // The video player is fully released here and rebuilt from videoItem by the runnable on
        // the next refresh. The audio player is only paused, so it keeps its source.
        PlayerView view = findViewById(R.id.exoPlayerView);
        view.onPause();
        // video
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        // audio
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
        super.onPause();
    }

    /**
     * Each block checks the id on its own, so exactly one branch acts for a given button.
     */
    public void onClick(final View v) {
        final int id = v.getId();
        // 리프레쉬
        if (id == R.id.btnRefresh) {
            onRefreshUI();
        }
        // 화면 맞춤
        if (id == R.id.btnFit) {
            mVideoZoom = 1.0F;
            v.setSelected(!v.isSelected());
            final PlayerView exoPlayerView = findViewById(R.id.exoPlayerView);
            // Posting defers the measurement until after layout, so the container reports its real
            // size.
            exoPlayerView.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout mainLayout = findViewById(R.id.container);
                    int width = mainLayout.getWidth();
                    int height = mainLayout.getHeight();
                    // The navigation bar height is added, so the computed area reaches down under
                    // the bar.
                    if (DisplayUtil.hasNavBar(MainActivity.this)) {
                        height += DisplayUtil.getNavigationBarHeight(MainActivity.this);
                    }
                    // Example: a 1080x2200 area and a 1920x1080 video give ratioW 0.5625 and
                    // ratioH about 2.037. Fit uses 0.5625 for a 1080x607 frame; fill uses 2.037
                    // for about 3911x2200.
                    float ratioW = (float) width / videoSize.width;
                    float ratioH = (float) height / videoSize.height;
                    float videoZoom = Math.min(ratioW, ratioH);
                    if (v.isSelected()) {
                        videoZoom = Math.max(ratioW, ratioH);
                    }
                    mVideoZoom = videoZoom;
                    int frameW = (int) (videoSize.width * videoZoom);
                    int frameH = (int) (videoSize.height * videoZoom);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) exoPlayerView.getLayoutParams();
                    params.width = frameW;
                    params.height = frameH;
                    params.gravity = Gravity.CENTER;
                    exoPlayerView.setLayoutParams(params);
                }
            });
        }
        // 화면 확대 or 축소
        if (id == R.id.btnZoomInt || id == R.id.btnZoomOut) {
            final PlayerView exoPlayerView = findViewById(R.id.exoPlayerView);
            exoPlayerView.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout mainLayout = findViewById(R.id.container);
                    int width = mainLayout.getWidth();
                    int height = mainLayout.getHeight();
                    if (DisplayUtil.hasNavBar(MainActivity.this)) {
                        height += DisplayUtil.getNavigationBarHeight(MainActivity.this);
                    }
                    float ratioW = (float) width / videoSize.width;
                    float ratioH = (float) height / videoSize.height;
                    float videoZoom = Math.min(ratioW, ratioH);
                    View fit = findViewById(R.id.btnFit);
                    if (fit.isSelected()) {
                        videoZoom = Math.max(ratioW, ratioH);
                    }
                    // The frame size comes only from the stepped mVideoZoom and not from the
                    // ratios computed just above.
                    float zoom = 0.0F;
                    if (id == R.id.btnZoomInt) {
                        zoom = mVideoZoom + 0.125F;
                        mVideoZoom = zoom;
                    } else {
                        zoom = mVideoZoom - 0.125F;
                        mVideoZoom = zoom;
                    }
                    int frameW = (int) (videoSize.width * zoom);
                    int frameH = (int) (videoSize.height * zoom);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) exoPlayerView.getLayoutParams();
                    params.width = frameW;
                    params.height = frameH;
                    params.gravity = Gravity.CENTER;
                    exoPlayerView.setLayoutParams(params);
                }
            });
        }
        // 재생 or 일시정지
        if (id == R.id.btnPlay) {
            v.setSelected(!v.isSelected());
            if (videoPlayer != null) {
                if (v.isSelected()) {
                    videoPlayer.pause();
                } else {
                    videoPlayer.play();
                }
            }
        }
        // 항목 초기화
        if (id == R.id.btnDelete) {
            // After confirmation, this resets the screen to its starting state: the controls are
            // hidden, the times are zeroed, and the toggles are disabled and unchecked.
            DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_msg_init, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showVideoControls(false);
                    int[] IdThumbSetTxt = new int[]{R.id.TimerStart, R.id.TimerEnd, R.id.StartTime, R.id.EndTime};
                    for (int i = 0; i < IdThumbSetTxt.length; i++) {
                        TextView startTimer = findViewById(IdThumbSetTxt[i]);
                        startTimer.setText("00:00:00.00");
                    }
                    int[] IdThumbSetTogBtn = new int[]{R.id.ToggleStart, R.id.ToggleEnd};
                    for (int i = 0; i < IdThumbSetTogBtn.length; i++) {
                        ToggleButton tBtn = findViewById(IdThumbSetTogBtn[i]);
                        tBtn.setEnabled(false);
                        tBtn.setChecked(false);
                    }
                    TextView videoSize = findViewById(R.id.VideoSize);
                    videoSize.setText("");
                    // The volume goes back to 0, which shows the muted thumb icon on the sound
                    // seek bar.
                    mVolume = 0.0F;
                    videoPlayer.setVolume(mVolume);
                    final SeekBar mSoundSeekBar = findViewById(R.id.SeekBarSound);
                    mSoundSeekBar.setProgress((int) mVolume * 10);
                    mSoundSeekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            mSoundSeekBar.setThumb(getResources().getDrawable(R.drawable.ic_volume_off_48dp));
                            mSoundSeekBar.setProgress(mSoundSeekBar.getProgress());
                        }
                    });
                    // The items are emptied before the players are released, so a later run of the
                    // refresh runnable fails isValid and loads nothing.
                    videoItem = new MediaStoreItem();
                    audioItem = new MediaStoreItem();
                    videoPlayer.release();
                    audioPlayer.release();

                    FrameLayout btnEffect = findViewById(R.id.btn_effect);
                    btnEffect.setVisibility(View.GONE);
                    Spinner spinner = findViewById(R.id.spinner_effect);
                    mPosition = 0;
                    spinner.setSelection(mPosition);
                    ImageView bg = findViewById(R.id.bg);
                    // mColor is an inherited field. Here it returns to black and is later saved as
                    // COLOR_BG by goScreenLock.
                    mColor = Color.BLACK;
                    bg.setBackgroundColor(mColor);
                    bg.setImageBitmap(null);
                    bg.setImageDrawable(null);
                    imageItem = new MediaStoreItem();
                }
            });
        }
        // 동영상 갤러리
        if (id == R.id.btnGallery) {
            // The chosen video comes back through onActivityResult under REQUEST_VIDEO.
            MediaStoreUtil.getVideo(this);
        }
        // 녹화
        if (id == R.id.btnRecord) {
            // 녹화 기능 이동
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The recorded clip comes back under PICK_VIDEO_FROM_CAMERA, which shares the gallery
            // branch in onActivityResult.
            startActivityForResult(intent, DialogUtil.PICK_VIDEO_FROM_CAMERA);
        }
        // The lock screen starts only after confirmation and only with a valid video. Without one,
        // the user just sees a notice.
        if (id == R.id.btnApply) {
            if (MediaStoreItem.isValid(videoItem)) {
                DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_msg_prev, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goScreenLock();
                    }
                });
            } else {
                DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_title_select_video);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case MediaStoreUtil.REQUEST_IMAGE:
            {
                Uri uri= data.getData();
                if (uri == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // The activity first grants itself read and persistable access. If the
                        // provider rejects that with IllegalArgumentException, it falls back to
                        // read access only.
                        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
                        grantUriPermission(getPackageName(), uri, takeFlags);
                    } catch (final IllegalArgumentException e) {
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (final SecurityException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Only the read and write flags the returned intent carries are persisted.
                        // Any failure is printed and the item is still built from the URI.
                        int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // When FileUtil cannot resolve a path, the raw URI path is used only if it
                // contains "/external_files", which is replaced by the storage directory. For
                // example, "/external_files/DCIM/a.jpg" becomes that directory plus "/DCIM/a.jpg".
                // Any other raw path is discarded, leaving just the URI.
                String filePath = FileUtil.getImagePath(getApplicationContext(), uri);
                if (filePath == null) {
                    filePath = uri.getPath();
                    if (filePath != null) {
                        if (filePath.contains("/external_files")) {
                            filePath = filePath.replace("/external_files", StorageUtil.getExternalStorageDirectory(getApplicationContext()));
                        } else {
                            filePath = null;
                        }
                    }
                }
                imageItem = new MediaStoreItem();
                imageItem.setUri(uri);
                imageItem.setFilePath(filePath);
                // A valid image replaces the info panel and reveals the effect button, so the
                // effect spinner only matters once an image exists.
                if (MediaStoreItem.isValid(imageItem)) {
                    ImageView bg = findViewById(R.id.bg);
                    Glide
                        .with(MainActivity.this)
                        .load(uri)
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(bg);
                    findViewById(R.id.infoScroller).setVisibility(View.GONE);
                    FrameLayout btnEffect = findViewById(R.id.btn_effect);
                    btnEffect.setVisibility(View.VISIBLE);
                }
            }
            break;
            // Recorded clips follow the gallery path.
            case DialogUtil.PICK_VIDEO_FROM_CAMERA: // 녹화된 동영상
            case MediaStoreUtil.REQUEST_VIDEO:
            {
                Uri uri= data.getData();
                if (uri == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
                        grantUriPermission(getPackageName(), uri, takeFlags);
                    } catch (final IllegalArgumentException e) {
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (final SecurityException e) {
                        e.printStackTrace();
                    }
                    try {
                        int takeFlags = (data.getFlags()
                                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String filePath = FileUtil.getVideoPath(getApplicationContext(), uri);
                videoItem = new MediaStoreItem();
                videoItem.setUri(uri);
                videoItem.setFilePath(filePath);
                if (MediaStoreItem.isValid(videoItem)) {
                    // The toggles are enabled but left unchecked, so the start time and the end
                    // time return to their defaults for the new clip.
                    ToggleButton toggleStart = findViewById(R.id.ToggleStart);
                    toggleStart.setEnabled(true);
                    toggleStart.setChecked(false);
                    ToggleButton toggleEnd = findViewById(R.id.ToggleEnd);
                    toggleEnd.setEnabled(true);
                    toggleEnd.setChecked(false);
                    // Both players are released before the new source is loaded, so nothing from
                    // the previous clip keeps playing.
                    if (videoPlayer != null) {
                        videoPlayer.release();
                    }
                    if (audioPlayer != null) {
                        audioPlayer.release();
                    }
                    // The size read from the file is an initial value, and the player's own size
                    // report replaces it once loading starts.
                    Point size = MediaStoreUtil.getVideoSize(getApplicationContext(), videoItem);
                    videoSize = new VideoSize(size.x, size.y);
                    mVideoZoom = 1.0F;
                    if (videoPlayer != null) {
                        videoPlayer.setDataSource(videoItem);
                        initPlayerView(videoPlayer);
                        // A new video starts muted, and both seek bars are bound to the player so
                        // they follow and control it.
                        mVolume = 0.0F;
                        videoPlayer.setVolume(mVolume);
                        SeekBar mMediaSeekBar = findViewById(R.id.SeekBarPlay);
                        videoPlayer.setMediaSeekBar(mMediaSeekBar);
                        SeekBar mSoundSeekBar = findViewById(R.id.SeekBarSound);
                        videoPlayer.setSoundSeekBar(mSoundSeekBar);
                        mSoundSeekBar.setProgress((int) mVolume * 10);
                        mSoundSeekBar.post(new Runnable() {
                            @Override
                            public void run() {
                                mSoundSeekBar.setThumb(getResources().getDrawable(R.drawable.ic_volume_off_48dp));
                                mSoundSeekBar.setProgress(mSoundSeekBar.getProgress());
                            }
                        });
                    }
                    // Fit mode is cleared, the controls are shown, and onRefreshUI schedules the
                    // runnable that loads the source and starts playback.
                    View fit = findViewById(R.id.btnFit);
                    LinearLayout parentFit = findViewById(R.id.parentFit);
                    fit.setSelected(false);
                    parentFit.setVisibility(View.VISIBLE);
                    showVideoControls(true);
                    onRefreshUI();
                }
            }
            break;
            // Unlike the video, the audio choice is written to preferences at once.
            case MediaStoreUtil.REQUEST_AUDIO: // BGM
            {
                Uri uri= data.getData();
                if (uri == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
                        grantUriPermission(getPackageName(), uri, takeFlags);
                    } catch (final IllegalArgumentException e) {
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (final SecurityException e) {
                        e.printStackTrace();
                    }
                    try {
                        int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String filePath = FileUtil.getAudioPath(getApplicationContext(), uri);
                audioItem = new MediaStoreItem();
                audioItem.setUri(uri);
                audioItem.setFilePath(filePath);
                if (MediaStoreItem.isValid(audioItem)) {
                    if (audioPlayer != null) {
                        mVolume = 0.0F;
                        audioPlayer.setVolume(mVolume);
                        audioPlayer.setDataSource(audioItem);
                    }
                    final SeekBar mSoundSeekBar = findViewById(R.id.SeekBarSound);
                    mSoundSeekBar.setProgress((int) mVolume * 10);
                    mSoundSeekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            mSoundSeekBar.setThumb(getResources().getDrawable(R.drawable.ic_volume_off_48dp));
                            mSoundSeekBar.setProgress(mSoundSeekBar.getProgress());
                        }
                    });
                    // The service is unbound and rebound only while VIDEO_LOCKSCREEN is true, so a
                    // running lock screen restarts with the new audio settings.
                    getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    final SharedPreferences.Editor edit = pref.edit();
                    String audioUri = MediaStoreItem.getUri(audioItem);
                    String audioPath = MediaStoreItem.getFilePath(audioItem);
                    edit.putString("AUDIO_BG_URI", audioUri);
                    edit.putString("AUDIO_BG_PATH", audioPath);
                    edit.commit();
                    { // 화면 잠김 재실행 중지
                        ExLockScreenService.unbind(getApplicationContext());
                    }
                    if (MediaStoreItem.isValid(audioItem)) {
                        // 알림창
                        final int delay_off = 3000;
                        // The same toast is shown three times, at 0, 3000 and 6000 ms.
                        for(int i=0; i < 3; i++) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.toast_msg_audio_bg, Toast.LENGTH_LONG).show();
                                }
                            }, i * delay_off);
                        }
                    }
                    if (pref.getBoolean("VIDEO_LOCKSCREEN", false)) { // 화면 잠김 재실행
                        ExLockScreenService.bind(getApplicationContext());
                    }
                }
            }
            break;
        }
    }

    /**
     * Called from the size callback once the player knows the clip. It writes the duration to both
     * end labels, but EndTime and mEndTime change only while the end toggle is unchecked, so a
     * captured end time survives a reload.
     */
    private void onVideoPrepare(ExoMediaPlayer mediaPlayer, VideoSize size) {
        int duration = (int)mediaPlayer.getDuration();
        String format = ExoMediaPlayer.getFormat(duration);
        int[] IdThumbSet = new int[]{R.id.TimerEnd, R.id.EndTime};
        for (int i = 0; i < IdThumbSet.length; i++) {
            ToggleButton end = findViewById(R.id.ToggleEnd);
            TextView item = findViewById(IdThumbSet[i]);
            // Index 1 is EndTime. The continue skips it when the end toggle is checked, while
            // TimerEnd at index 0 always shows the duration.
            if (i == 1) {
                if (end.isChecked()) {
                    continue;
                }
                mEndTime = duration;
            }
            item.setText(format);
        }
        ImageButton play = findViewById(R.id.btnPlay);
        // The button is reset to unselected just before the check, so the player is started.
        play.setSelected(false);
        if (videoPlayer != null) {
            SeekBar mMediaSeekBar = findViewById(R.id.SeekBarPlay);
            videoPlayer.setMediaSeekBar(mMediaSeekBar);
            if (play.isSelected()) {
                videoPlayer.pause();
            } else {
                videoPlayer.play();
            }
        }

        // A zero or negative reported size leaves the stored videoSize as it is.
        if (size.width > 0 && size.height > 0) {
            videoSize = new VideoSize(size.width, size.height);
        }

        String text = "";
        if (MediaStoreItem.isValid(videoItem)) {
            String videoPath = videoItem.getFilePath();
            if (!TextUtils.isEmpty(videoPath)) {
                // The text from FileUtil.getPathFromParent is shown on a second line under the
                // dimensions.
                String extension = FileUtil.getPathFromParent(videoPath);
                text = "\n" + extension;
            }
        }
        TextView videoSize = findViewById(R.id.VideoSize);
        videoSize.setText(String.format(Locale.US, "Video Size : %d X %d%s", size.width, size.height, text));
        // 화면 확대 or 축소
        final PlayerView exoPlayerView = findViewById(R.id.exoPlayerView);
        // The view is resized with the smaller ratio, which is fit mode, whatever btnFit's state,
        // and mVideoZoom is reset to that ratio.
        exoPlayerView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout mainLayout = findViewById(R.id.container);
                int width = mainLayout.getWidth();
                int height = mainLayout.getHeight();
                if (DisplayUtil.hasNavBar(MainActivity.this)) {
                    height += DisplayUtil.getNavigationBarHeight(MainActivity.this);
                }
                float ratioW = (float) width / size.width;
                float ratioH = (float) height / size.height;
                float videoZoom = Math.min(ratioW, ratioH);
                mVideoZoom = videoZoom;
                int frameW = (int) (size.width * videoZoom);
                int frameH = (int) (size.height * videoZoom);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) exoPlayerView.getLayoutParams();
                params.width = frameW;
                params.height = frameH;
                params.gravity = Gravity.CENTER;
                exoPlayerView.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onDestroy() {
        // A copy that finished in onCreate never became the running screen, so it leaves that
        // screen's reference and task alone.
        if (activity != this) {
            super.onDestroy();
            return;
        }
        activity = null;
        {
            // The inherited AdmobUtil loading flag is reset, so a new instance does not treat a
            // full-screen ad as still loading.
            AdmobUtil.isFullAdLoading = false;
        }
        // The memory cache is cleared on the main thread. The disk cache is cleared on a new
        // thread, because Glide requires that call off the main thread.
        Glide.get(this).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(MainActivity.this).clearDiskCache();
            }
        }).start();
        // The players are released and set to null, so later checks against null skip them.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        try {
            // On API 21 and above, the first app task whose base intent belongs to this package is
            // hidden from recents. Any failure while doing so is printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (mgr != null) {
                    List<ActivityManager.AppTask> taskList = mgr.getAppTasks();
                    if (taskList != null && taskList.size() > 0) {
                        for (ActivityManager.AppTask task : taskList) {
                            String packageName = task.getTaskInfo().baseIntent.getComponent().getPackageName();
                            if (getPackageName().equals(packageName)) {
                                task.setExcludeFromRecents(true);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The listed controls switch between VISIBLE and INVISIBLE, so they keep their layout space
     * while hidden. SizeLayout is removed with GONE, and infoScroller takes the opposite state.
     */
    private void showVideoControls(boolean show) {
        int[] IdThumbSet = new int[]{R.id.exoPlayerView, R.id.VideoSize, R.id.btnFit, R.id.SeekBarSound, R.id.TimerStart, R.id.TimerEnd, R.id.SeekBarPlay, R.id.StartTime, R.id.EndTime, R.id.ToggleStart, R.id.ToggleEnd, R.id.btnZoomInt, R.id.btnZoomOut, R.id.btnPlay};
        for (int i = 0; i < IdThumbSet.length; i++) {
            final View vIdThumbSet = findViewById(IdThumbSet[i]);
            vIdThumbSet.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            if (IdThumbSet[i] == R.id.btnFit) {
                LinearLayout parentFit = findViewById(R.id.parentFit);
                parentFit.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
        View SizeLayout = findViewById(R.id.SizeLayout);
        SizeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        View view = findViewById(R.id.infoScroller);
        view.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // 현재 설정을 저장하고 화면 잠금 시작
    private void goScreenLock() {
        // The order matters here. The volume is read first, the service is unbound, and every
        // preference is committed synchronously before the service is bound again.
        SeekBar mSoundSeekBar = findViewById(R.id.SeekBarSound);
        mVolume = 0.1F * mSoundSeekBar.getProgress();
        ExLockScreenService.unbind(getApplicationContext());
        View fit = findViewById(R.id.btnFit);
        getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        // Writes false to isCamera every time.
        edit.putBoolean("isCamera", false);
        {
            edit.putBoolean("VIDEO_LOCKSCREEN", true);
            edit.putInt("COLOR_BG", mColor);
            String uri = MediaStoreItem.getUri(imageItem);
            String path = MediaStoreItem.getFilePath(imageItem);
            edit.putString("IMAGE_BG_URI", uri);
            edit.putString("IMAGE_BG_PATH", path);
            edit.putInt("IMAGE_EFFECT", mPosition);
            uri = MediaStoreItem.getUri(videoItem);
            path = MediaStoreItem.getFilePath(videoItem);
            edit.putString("VIDEO_BG_URI", uri);
            edit.putString("VIDEO_BG_PATH", path);
            edit.putBoolean("VIDEO_FULLSCREEN", fit.isSelected());
            edit.putInt("VIDEO_SIZE_X", videoSize.width);
            edit.putInt("VIDEO_SIZE_Y", videoSize.height);
            edit.putFloat("VIDEO_ZOOM", mVideoZoom);
            edit.putFloat("VIDEO_VOLUME", mVolume);
            // The smaller trim time is stored as the start and the larger as the end, so captures
            // made in reverse order still give a forward range. For example, start 8000 and end
            // 3000 are stored as 3000 and 8000.
            edit.putInt("VIDEO_START", mStartTime > mEndTime ? mEndTime : mStartTime);
            edit.putInt("VIDEO_ENDED", mStartTime <= mEndTime ? mEndTime : mStartTime);
            uri = MediaStoreItem.getUri(audioItem);
            path = MediaStoreItem.getFilePath(audioItem);
            edit.putString("AUDIO_BG_URI", uri);
            edit.putString("AUDIO_BG_PATH", path);
        }
        edit.commit();
        // Calls onPause directly to release the video player and pause the audio before the lock
        // screen starts.
        onPause();
        // PROCESS_START goes to the inherited handler after 100 ms. At 250 ms, PROCESS_END is
        // queued for 100 ms later, the service is bound, and the full-screen ad is requested.
        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100);
        // 스크린 락 on
        m_CommonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100);
                ExLockScreenService.bind(getApplicationContext());
                AdmobUtil.showFullAdver(MainActivity.this, true);
            }
        }, 250);
    }

    /**
     * Builds the settings dialog only when none is showing. Its routing buttons close the dialog
     * and reuse onOptionsItemSelected, and its toggles write a preference and restart the service.
     */
    public void showSettingDialog() {
        if (alert != null) {
            return;
        }
        { // setting view
            LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View settingView = mLayoutInflater.inflate(R.layout.input_edit_setting, null);
            // color background
            Button btnColor = settingView.findViewById(R.id.btnColor);
            btnColor.setTransformationMethod(null);
            btnColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alert != null) {
                        alert.dismiss();
                        alert = null;
                    }
                    if (optionsMenu == null) {
                        return;
                    }
                    MenuItem item = null;
                    item = optionsMenu.findItem(R.id.menu_color_bg);
                    onOptionsItemSelected(item);
                }
            });
            // image background
            Button btnImg = settingView.findViewById(R.id.btnImg);
            btnImg.setTransformationMethod(null);
            btnImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alert != null) {
                        alert.dismiss();
                        alert = null;
                    }
                    if (optionsMenu == null) {
                        return;
                    }
                    MenuItem item = null;
                    item = optionsMenu.findItem(R.id.menu_image_bg);
                    onOptionsItemSelected(item);
                }
            });
            // bgm
            Button btnBgm = settingView.findViewById(R.id.btnBGM);
            btnBgm.setTransformationMethod(null);
            btnBgm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alert != null) {
                        alert.dismiss();
                        alert = null;
                    }
                    if (optionsMenu == null) {
                        return;
                    }
                    MenuItem item = null;
                    item = optionsMenu.findItem(R.id.menu_audio_bg);
                    onOptionsItemSelected(item);
                }
            });
            // lockscreem on/off
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            final ToggleButton btnLock = settingView.findViewById(R.id.btnLock);
            boolean videolockscreen = pref.getBoolean("VIDEO_LOCKSCREEN", false);
            btnLock.setChecked(videolockscreen);
            // The new value is committed before the service is unbound, and the service is bound
            // again only when the toggle is checked.
            btnLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("VIDEO_LOCKSCREEN", isChecked);
                    edit.commit();
                    ExLockScreenService.unbind(getApplicationContext());
                    if (isChecked) { // 화면 잠김 재실행
                        ExLockScreenService.bind(getApplicationContext());
                    }
                }
            });
            // hidden pattern
            boolean lockscreen_pattern_show = pref.getBoolean("LOCKSCREEN_PATTERN_SHOW", true);
            final ToggleButton btnHidden = settingView.findViewById(R.id.btnHidden);
            btnHidden.setChecked(lockscreen_pattern_show);
            // The service is rebound only while VIDEO_LOCKSCREEN is true, so a disabled lock
            // screen stays off.
            btnHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("LOCKSCREEN_PATTERN_SHOW", isChecked);
                    edit.commit();
                    ExLockScreenService.unbind(getApplicationContext());
                    if (pref.getBoolean("VIDEO_LOCKSCREEN", false)) { // 화면 잠김 재실행
                        ExLockScreenService.bind(getApplicationContext());
                    }
                }
            });
            // statusbar
            boolean lockscreen_status_bar = pref.getBoolean("LOCKSCREEN_STATUS_BAR", true);
            final ToggleButton btnStatusBar = settingView.findViewById(R.id.btnStatusBar);
            btnStatusBar.setChecked(lockscreen_status_bar);
            btnStatusBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("LOCKSCREEN_STATUS_BAR", isChecked);
                    edit.commit();
                    ExLockScreenService.unbind(getApplicationContext());
                    // Turning the status bar off shows the same toast twice, at 0 and 3000 ms.
                    if (!isChecked) { // 알림창
                        final int delay_off = 3000;
                        for(int i=0; i < 2; i++) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.toast_msg_status_alarm, Toast.LENGTH_LONG).show();
                                }
                            }, i * delay_off);
                        }
                    }
                    if (pref.getBoolean("VIDEO_LOCKSCREEN", false)) { // 화면 잠김 재실행
                        ExLockScreenService.bind(getApplicationContext());
                    }
                }
            });
            // go pattern
            Button btnGoPattern = settingView.findViewById(R.id.btnGoPattern);
            btnGoPattern.setTransformationMethod(null);
            btnGoPattern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alert != null) {
                        alert.dismiss();
                        alert = null;
                    }
                    if (optionsMenu == null) {
                        return;
                    }
                    MenuItem item = null;
                    item = optionsMenu.findItem(R.id.menu_lockscreen_pattern);
                    onOptionsItemSelected(item);
                }
            });
            // go lockscreem
            Button btnGoLock = settingView.findViewById(R.id.btnGoLock);
            btnGoLock.setTransformationMethod(null);
            btnGoLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alert != null) {
                        alert.dismiss();
                        alert = null;
                    }
                    if (optionsMenu == null) {
                        return;
                    }
                    MenuItem item = null;
                    item = optionsMenu.findItem(R.id.menu_lockscreen_moving);
                    onOptionsItemSelected(item);
                }
            });
            AlertDialog.Builder builder = null;
            if (alert == null) {
                builder = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled by back or an outside tap, so only the cancel
                // button or a routing button clears alert and allows the dialog to open again.
                alert = builder.setTitle(R.string.menu_setting_bg)
                        .setView(settingView)
                        .setCancelable(false)
                        .setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alert = null;
                            }
                        }).create();
                alert.show();
            }
        }
    }
    // optionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        // Keeping the menu lets the settings dialog look up menu items by id.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_lockscreen_setting: {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // Choice 0 means on. The dialog preselects 0 when VIDEO_LOCKSCREEN is true and 1
                // when it is false.
                DialogUtil.showDialog(this, R.array.lock, R.string.popup_title_noti, !pref.getBoolean("VIDEO_LOCKSCREEN", false) ? 1 : 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("VIDEO_LOCKSCREEN", which == 0);
                        edit.commit();
                        ExLockScreenService.unbind(getApplicationContext());
                        if (which == 0) { // 화면 잠김 재실행
                            ExLockScreenService.bind(getApplicationContext());
                        }
                        dialog.dismiss();
                    }
                });
            }
            break;
            case R.id.menu_lockscreen_moving: {
                // 화면 잠금 패턴 및 비밀번호 설정으로 이동
                try {
                    // Opens the system screen-lock password settings. A device with no handler
                    // shows a toast, and any other failure is printed.
                    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Occured ActivityNotFoundException", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.menu_lockscreen_pattern: {
                // 화면 잠금 패턴 설정
                Intent pattern = new Intent(MainActivity.this, PatternActivity.class);
                startActivity(pattern);
            }
            break;
            case R.id.menu_setting:
            {
                showSettingDialog();
            }
            break;
            case R.id.menu_audio_bg: { // BGM
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                AlertDialog.Builder three = new AlertDialog.Builder(this);
                // Item 0 opens the audio picker, whose result arrives under REQUEST_AUDIO. Any
                // other item clears the background audio.
                three.setTitle(R.string.popup_title_select_menu)
                    .setItems(R.array.audio, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    MediaStoreUtil.getAudio(MainActivity.this);
                                    break;
                                }
                                default: {
                                    // The stored audio URI and path are set to null and the item
                                    // is emptied, so the lock screen restarts without audio if it
                                    // is enabled.
                                    ExLockScreenService.unbind(getApplicationContext());
                                    SeekBar mSoundSeekBar = findViewById(R.id.SeekBarSound);
                                    mVolume = 0.1F * mSoundSeekBar.getProgress();
                                    if (audioPlayer != null) {
                                        audioPlayer.release();
                                        audioPlayer.setVolume(mVolume);
                                    }
                                    audioItem = new MediaStoreItem();
                                    SharedPreferences.Editor edit = pref.edit();
                                    edit.putString("AUDIO_BG_URI", null);
                                    edit.putString("AUDIO_BG_PATH", null);
                                    edit.commit();
                                    getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                    boolean video_lockscreen = pref.getBoolean("VIDEO_LOCKSCREEN", false);
                                    { // 화면 잠김 재실행
                                        if (video_lockscreen) {
                                            ExLockScreenService.bind(getApplicationContext());
                                        }
                                    }
                                    break;
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.btn_name_cancel, null)
                    .show();
            }
            break;
            case R.id.menu_statusbar_alaram:
            {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // Index 1 means the status bar is shown. It is preselected when
                // LOCKSCREEN_STATUS_BAR is true, and choosing it stores true and shows the same
                // toast twice, at 0 and 2000 ms.
                DialogUtil.showDialog(this, R.array.statusbar_alarm, R.string.popup_title_noti, pref.getBoolean("LOCKSCREEN_STATUS_BAR", true) ? 1 : 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("LOCKSCREEN_STATUS_BAR", which == 1);
                        edit.commit();
                        ExLockScreenService.unbind(getApplicationContext());
                        if (which == 1) {
                            final int delay_off = 2000;
                            for(int i=0; i < 2; i++) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.toast_msg_status_alarm, Toast.LENGTH_LONG).show();
                                    }
                                }, i * delay_off);
                            }
                        }
                        if (pref.getBoolean("VIDEO_LOCKSCREEN", false)) { // 화면 잠김 재실행
                            ExLockScreenService.bind(getApplicationContext());
                        }
                        dialog.dismiss();
                    }
                });
            }
            break;
            case R.id.menu_share: { // 공유 하기
                // The message is the app name in brackets, with line breaks turned into spaces,
                // followed by the store page address built from the package name.
                String message = String.format(Locale.US, "[%s]\n%s", getResources().getString(R.string.app_name).replace("\n", " "), "https://play.google.com/store/apps/details?id="+ getPackageName());
                CommonUtil.sendMsg(MainActivity.this, message);
            }
            break;
            case R.id.menu_more_apps: {
                try {
                    // Opens a store search in any app that can view the link. If none exists, the
                    // error is printed and nothing else happens.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:ExamplePublisher"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // BaseActivity opens the same page for this item, so it is not passed on.
            return true;
        }
        // Every other item, handled or not, also goes to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
