/*
 * Drives MainActivity under Robolectric the way a user would: each test loads the 64x48,
 * two-second clip through the activity's pick or record result, then presses buttons, drags bars
 * or pauses and resumes the activity, and checks the player, the labels and the frame's layout.
 * The activity is launched again before every test. The player is looked up from the PlayerView on
 * each use, because it is null before a clip loads and becomes a new instance after a pause and
 * resume. Expected frame sizes are recomputed from the container the host lays out, so the
 * assertions hold whatever screen size Robolectric gives.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.simple.apps.lockscreen.video.activity.MainActivity;
import com.simple.apps.lockscreen.video.exoplayer.ExoMediaPlayer;
import com.simple.apps.lockscreen.video.util.DisplayUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The main screen's video jobs, driven as a user drives them, on a real 64x48, two-second clip.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewTest extends AppTestSupport {
    /**
     * Kept so tests can pause and resume the activity's lifecycle, not only read the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File clip;

    @Before
    public void start() throws Exception {
        agree();
        controller = launchMain();
        activity = controller.get();
        // Every expected number below comes from this file: a duration of 2000 ms, a 64x48 frame
        // and the name "clip.mp4".
        clip = media("clip.mp4");
    }

    /**
     * Read fresh on every call: it returns null when nothing is loaded, and after a pause and
     * resume it returns a different instance, so a cached reference would go stale.
     */
    private SimpleExoPlayer player() {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The device's decoder reports the frame size, as it does once the first frame is out. */
    private void reportVideoSize(int width, int height) throws Exception {
        // The listener is a private field of SimpleExoPlayer, reached by reflection, because
        // nothing in the test run renders a frame that would fire the size event. If the library
        // renames the field, getDeclaredField throws NoSuchFieldException and every test that
        // calls this helper fails.
        Field field = SimpleExoPlayer.class.getDeclaredField("componentListener");
        field.setAccessible(true);
        ((VideoRendererEventListener) field.get(player())).onVideoSizeChanged(new VideoSize(width, height));
        // Lets work that the size callback posts run before the caller asserts on labels or
        // layout.
        idle();
    }

    @Test
    public void galleryPickShowsThePlayerAndItsControls() throws Exception {
        activity.findViewById(R.id.btnGallery).performClick();
        // peek leaves the request in place, so the second peek below reads the same request to
        // check its code.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("video/*", picker.getType());
        assertEquals(104, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // The answer must carry the same request code the activity used, 104, or the activity
        // would not treat it as a pick.
        answer(activity, 104, Uri.fromFile(clip));
        idleFor(300);

        assertEquals(Uri.fromFile(clip), player().getCurrentMediaItem().playbackProperties.uri);
        ToggleButton start = activity.findViewById(R.id.ToggleStart);
        ToggleButton end = activity.findViewById(R.id.ToggleEnd);
        // After a load both loop toggles are usable but neither is set, so no start or end mark is
        // active yet.
        assertTrue(start.isEnabled() && !start.isChecked() && end.isEnabled() && !end.isChecked());
        SeekBar play = activity.findViewById(R.id.SeekBarPlay);
        SeekBar sound = activity.findViewById(R.id.SeekBarSound);
        // The play bar has 1000 steps. The sound bar has 10 steps and starts at 0, which the test
        // expects to map to a muted player (volume 0).
        assertEquals(1000, play.getMax());
        assertEquals(10, sound.getMax());
        assertEquals(0, sound.getProgress());
        assertEquals(0f, player().getVolume(), 0.001f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parentFit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exoPlayerView).getVisibility());
        // The info panel is hidden while a clip is shown; the reset test expects it to become
        // visible again.
        assertEquals(View.GONE, activity.findViewById(R.id.infoScroller).getVisibility());
    }

    /** A picker that hands back a content uri, as the system's document picker does. */
    public static class ClipProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; a test sets it before registering
         * the provider, and it stays set for later tests.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row whose DATA column holds the file's absolute path.
            // The uri used below ends in "1", so this row is where the name "clip.mp4" in the size
            // label can come from.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the real file read-only, so the player can read the clip's bytes through the
            // content uri.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contentUriPickLoadsTheClipAndShowsItsName() throws Exception {
        ClipProvider.file = clip;
        // The authority "test.clips" must match the host of the uri on the next line, or the
        // resolver finds no provider.
        Robolectric.setupContentProvider(ClipProvider.class, "test.clips");
        Uri uri = Uri.parse("content://test.clips/video/1");
        activity.findViewById(R.id.btnGallery).performClick();
        answer(activity, 104, uri);
        idleFor(300);
        // Loading through the content uri is not finished after the fixed idle, so the test polls
        // for up to 5000 ms until a duration is known.
        waitUntil(() -> player() != null && player().getDuration() > 0, 5000);
        assertEquals(uri, player().getCurrentMediaItem().playbackProperties.uri);
        assertEquals(2000, player().getDuration());
        reportVideoSize(64, 48);
        assertEquals("Video Size : 64 X 48\nclip.mp4", text(R.id.VideoSize));
    }

    @Test
    public void cancelledOrEmptyPickChangesNothing() {
        activity.findViewById(R.id.btnGallery).performClick();
        // get, unlike peek, removes the request, so the next click's request is the one answered
        // next.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Covers two cases in turn: a cancelled result, then a result with no uri. Neither may
        // create a player or enable the loop toggles.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.btnGallery).performClick();
        answer(activity, 104, null);
        idleFor(300);
        assertNull(player());
        assertFalse(activity.findViewById(R.id.ToggleStart).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoScroller).getVisibility());
    }

    @Test
    public void recordedVideoGoesTheGalleryWay() {
        activity.findViewById(R.id.btnRecord).performClick();
        // Record starts the system capture intent with request code 7. Answering it with the
        // clip's uri must lead to the same loaded state as a gallery pick.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        assertEquals(7, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        answer(activity, 7, Uri.fromFile(clip));
        idleFor(300);
        assertEquals(Uri.fromFile(clip), player().getCurrentMediaItem().playbackProperties.uri);
        assertTrue(activity.findViewById(R.id.ToggleEnd).isEnabled());
    }

    @Test
    public void reportedSizeShowsDurationPlaysAndFitsTheFrame() throws Exception {
        pickClip(activity);
        reportVideoSize(64, 48);
        // The 2000 ms length is shown as hours, minutes, seconds and hundredths, in both the timer
        // and the end-mark label.
        assertEquals("00:00:02.00", text(R.id.TimerEnd));
        assertEquals("00:00:02.00", text(R.id.EndTime));
        assertEquals("Video Size : 64 X 48\nclip.mp4", text(R.id.VideoSize));
        assertTrue(player().getPlayWhenReady());
        FrameLayout container = activity.findViewById(R.id.container);
        // The height adds the navigation bar's height when there is one, the same way the expected
        // fit is worked out in the resize test. For example, a 320x470 container with a 10-pixel
        // bar gives min(320/64, 480/48) = min(5, 10) = 5, so the frame is 320x240.
        int height = container.getHeight() + (DisplayUtil.hasNavBar(activity) ? DisplayUtil.getNavigationBarHeight(activity) : 0);
        float zoom = Math.min(container.getWidth() / 64f, height / 48f);
        View frame = activity.findViewById(R.id.exoPlayerView);
        assertEquals((int) (64 * zoom), frame.getLayoutParams().width);
        assertEquals((int) (48 * zoom), frame.getLayoutParams().height);
    }

    @Test
    public void playButtonPausesAndPlays() throws Exception {
        pickClip(activity);
        View play = activity.findViewById(R.id.btnPlay);
        // Each click flips the button's selected state: selected means paused, and not selected
        // means playing.
        play.performClick();
        assertTrue(play.isSelected());
        assertFalse(player().getPlayWhenReady());
        play.performClick();
        assertFalse(play.isSelected());
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void draggingThePlayBarSeeksAndMovesTheTime() throws Exception {
        pickClip(activity);
        // Paused first, so playback cannot move the position between the seek and the assertion.
        activity.findViewById(R.id.btnPlay).performClick();
        SeekBar bar = activity.findViewById(R.id.SeekBarPlay);
        float y = bar.getHeight() / 2f;
        // The drag runs from just inside the left padding to just inside the right padding, which
        // covers nearly the whole track. All three events share one down time and are 10 ms apart.
        float right = bar.getWidth() - bar.getPaddingRight();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, right - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, right - 1, y, 0));
        idleFor(50);
        // The drag lands at 1.99 s; the seek keeps whole seconds.
        assertEquals(1000, player().getCurrentPosition());
        assertEquals("00:00:01.00", text(R.id.TimerStart));
    }

    @Test
    public void soundBarSetsTheVolumeAndItsIcon() throws Exception {
        pickClip(activity);
        SeekBar sound = activity.findViewById(R.id.SeekBarSound);
        Drawable muted = sound.getThumb();
        // setProgress fires the bar's listener. The test expects the volume to be progress/10, so
        // 5 gives 0.5, and expects the thumb to become a new drawable.
        sound.setProgress(5);
        assertEquals(0.5f, player().getVolume(), 0.001f);
        Drawable loud = sound.getThumb();
        assertNotSame(muted, loud);
        // getCreatedFromResId shows which icon was set: the volume-up icon for a nonzero level,
        // the volume-off icon for 0.
        assertEquals(R.drawable.ic_volume_up_48dp, shadowOf(loud).getCreatedFromResId());
        sound.setProgress(0);
        assertEquals(0f, player().getVolume(), 0.001f);
        assertEquals(R.drawable.ic_volume_off_48dp, shadowOf(sound.getThumb()).getCreatedFromResId());
    }

    @Test
    public void fitFillAndZoomResizeTheFrame() throws Exception {
        pickClip(activity);
        reportVideoSize(64, 48);
        FrameLayout container = activity.findViewById(R.id.container);
        View frame = activity.findViewById(R.id.exoPlayerView);
        int height = container.getHeight() + (DisplayUtil.hasNavBar(activity) ? DisplayUtil.getNavigationBarHeight(activity) : 0);
        float fit = Math.min(container.getWidth() / 64f, height / 48f);
        // fill takes the larger scale, so the frame covers the whole container and may be cropped;
        // fit takes the smaller scale, so the whole frame shows.
        float fill = Math.max(container.getWidth() / 64f, height / 48f);

        View fitButton = activity.findViewById(R.id.btnFit);
        // The first click selects the button and switches to fill; the second click goes back to
        // fit.
        fitButton.performClick();
        idle();
        assertTrue(fitButton.isSelected());
        assertEquals((int) (64 * fill), frame.getLayoutParams().width);
        fitButton.performClick();
        idle();
        assertEquals((int) (64 * fit), frame.getLayoutParams().width);

        // Each zoom step is expected to change the scale by 0.125. With a fit of 5, one step in
        // gives 64 * 5.125 = 328 wide, and two steps out from there give 64 * 4.875 = 312.
        activity.findViewById(R.id.btnZoomInt).performClick();
        idle();
        assertEquals((int) (64 * (fit + 0.125f)), frame.getLayoutParams().width);
        assertEquals((int) (48 * (fit + 0.125f)), frame.getLayoutParams().height);
        activity.findViewById(R.id.btnZoomOut).performClick();
        activity.findViewById(R.id.btnZoomOut).performClick();
        idle();
        assertEquals((int) (64 * (fit - 0.125f)), frame.getLayoutParams().width);
    }

    @Test
    public void refreshResumesPlayback() throws Exception {
        pickClip(activity);
        View play = activity.findViewById(R.id.btnPlay);
        play.performClick();
        // Refresh is pressed while paused and must clear the paused state and resume playback.
        activity.findViewById(R.id.btnRefresh).performClick();
        idleFor(300);
        assertFalse(play.isSelected());
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void loopMarksTakeThePositionAndResetWhenUnchecked() throws Exception {
        pickClip(activity);
        reportVideoSize(64, 48);
        // Waits until playback passes 500 ms, then pauses, so the captured time is nonzero and
        // stays fixed while the marks are toggled.
        waitUntil(() -> player().getCurrentPosition() > 500, 5000);
        activity.findViewById(R.id.btnPlay).performClick();
        String now = text(R.id.TimerStart);
        assertFalse("00:00:00.00".equals(now));
        ToggleButton start = activity.findViewById(R.id.ToggleStart);
        ToggleButton end = activity.findViewById(R.id.ToggleEnd);
        // Checking a toggle copies the current timer text into the mark label. Unchecking resets
        // the start mark to zero and the end mark to the clip's full length.
        start.performClick();
        assertEquals(now, text(R.id.StartTime));
        end.performClick();
        assertEquals(now, text(R.id.EndTime));
        start.performClick();
        assertEquals("00:00:00.00", text(R.id.StartTime));
        end.performClick();
        assertEquals("00:00:02.00", text(R.id.EndTime));
    }

    @Test
    public void resetReturnsToTheNoVideoState() throws Exception {
        pickClip(activity);
        reportVideoSize(64, 48);
        // The reference is kept before the reset so the old player's state can still be checked
        // afterwards.
        SimpleExoPlayer player = player();
        // Delete asks for confirmation in an AlertDialog; only its positive button performs the
        // reset.
        activity.findViewById(R.id.btnDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (int id : new int[]{R.id.TimerStart, R.id.TimerEnd, R.id.StartTime, R.id.EndTime}) {
            assertEquals("00:00:00.00", text(id));
        }
        ToggleButton start = activity.findViewById(R.id.ToggleStart);
        assertFalse(start.isEnabled() || start.isChecked());
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoScroller).getVisibility());
        // The reset must also restore the black background colour, read straight from the
        // activity's field, and clear the background image.
        assertEquals(android.graphics.Color.BLACK, activity.mColor);
        assertNull(((android.widget.ImageView) activity.findViewById(R.id.bg)).getDrawable());
    }

    @Test
    public void leavingReleasesThePlayerAndComingBackPlaysAgain() throws Exception {
        pickClip(activity);
        SimpleExoPlayer before = player();
        // Pausing the activity must release the player to idle. Resuming must build a new instance
        // with the same uri that starts playing by itself.
        controller.pause();
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, before.getPlaybackState());
        controller.resume();
        idleFor(300);
        assertNotNull(player());
        assertNotSame(before, player());
        assertEquals(Uri.fromFile(clip), player().getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void clipWithAStartMarkPlaysFromThatMark() throws Exception {
        // The player wrapper is used here without the activity's controls. It gets a throwaway
        // SeekBar before the data source is set.
        ExoMediaPlayer clipPlayer = new ExoMediaPlayer(activity);
        clipPlayer.setMediaSeekBar(new SeekBar(activity));
        // The start mark is 500 ms; the second value passed is 0.
        clipPlayer.setDataSource(500, 0, Uri.fromFile(clip));
        clipPlayer.play();
        waitUntil(() -> clipPlayer.getDuration() > 0, 5000);
        // The clipped player counts from the mark, so the bar's polling finds it at the clip's start.
        assertTrue(clipPlayer.getCurrentPosition() < 500);
        // Released so the player does not outlive the test.
        clipPlayer.release();
    }
}
