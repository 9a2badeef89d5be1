/*
 * Drives the live wallpaper service under Robolectric the way the system does: each engine is
 * built from a new service, given onCreate with its own surface holder, then shown, hidden or
 * touched. Settings reach the service only through default SharedPreferences written before the
 * engine is made. Video mode stores a clip, its marks, a volume and an optional song; camera mode
 * stores facing, exposure, zoom, flash and a song. The tests reach the live MediaPlayer or Camera
 * through the service's static fields surfaceFactory and surfaceAudio, so those fields hold
 * whatever the most recent engine set.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.simple.apps.lockscreen.video.receiver.LockScreenReceiver;
import com.simple.apps.lockscreen.video.service.WallPaperService;
import com.simple.apps.lockscreen.video.util.CommonUtil;
import com.simple.apps.lockscreen.video.util.DisplayUtil;
import com.simple.apps.lockscreen.video.widgets.SurfaceCamera;
import com.simple.apps.lockscreen.video.widgets.SurfaceVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The live wallpaper, driven as Android drives it: the engine is made, created, shown, hidden and
 * touched.
 */
@RunWith(RobolectricTestRunner.class)
public class WallPaperServiceTest extends AppTestSupport {
    private Application app;
    private SharedPreferences prefs;
    private File clip;
    private File song;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        clip = media("clip.mp4");
        song = media("song.m4a");
        // Gives the shadow player a length for each file: 2000 ms for the clip and 1000 ms for the
        // song. Prepared players report these lengths, and positions advance as the looper clock
        // moves.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Two cameras are registered: id 0 faces back and id 1 faces front. The camera-switch test
        // relies on these ids.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    private WallpaperService.Engine engine() {
        // Every call sets up a new service and engine, so a test that calls this twice ends up
        // reading the static fields set by the second engine.
        WallpaperService.Engine engine = Robolectric.setupService(WallPaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    private static SurfaceVideo video() {
        // Holds whichever helper the current mode set up: a SurfaceVideo in video mode, a
        // SurfaceCamera in camera mode.
        return (SurfaceVideo) WallPaperService.surfaceFactory;
    }

    /** The decoder answers the prepared player, as MediaPlayer does on a device. */
    private static MediaPlayer prepared(SurfaceVideo video) {
        // Idles first so the player made on becoming visible exists. Then it fires the two events
        // a device would send, prepared and then the frame size, before the caller checks
        // playback.
        idle();
        MediaPlayer player = video.mVideoPlayer;
        shadowOf(player).invokePreparedListener();
        video.onVideoSizeChanged(player, 64, 48);
        return player;
    }

    private void videoMode(boolean withSong) {
        // isCamera false selects video mode. The marks are 500 ms and 1500 ms inside the 2000 ms
        // clip, and the stored volume 0.6 is checked on the player's left channel.
        SharedPreferences.Editor edit = prefs.edit().putBoolean("isCamera", false)
                .putString("VIDEO_BG_PATH", clip.getAbsolutePath())
                .putInt("VIDEO_START", 500).putInt("VIDEO_ENDED", 1500)
                .putFloat("VIDEO_VOLUME", 0.6f).putBoolean("VIDEO_LOCKSCREEN", true);
        if (withSong) {
            edit.putString("AUDIO_BG_PATH", song.getAbsolutePath());
        }
        // commit writes the values synchronously, so they are stored before the engine reads them.
        edit.commit();
    }

    @Test
    public void wallpaperPickerFindsTheService() {
        java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), android.content.pm.PackageManager.GET_META_DATA);
        // The manifest must declare exactly one wallpaper service, guarded by BIND_WALLPAPER and
        // carrying the wallpaper meta-data, or the system picker could not list it.
        assertEquals(1, found.size());
        assertEquals(WallPaperService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        assertNotNull(found.get(0).serviceInfo.metaData.get(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void videoModePlaysTheClipBetweenItsMarks() {
        videoMode(false);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        MediaPlayer player = prepared(video());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.getCurrentPosition() >= 500);
        // Playback started at or after 500 ms. Within 1400 ms it would pass the 1500 ms end mark
        // unless the player loops back, so the position must still be inside 500 to 1500.
        idleFor(1400);
        assertTrue(player.getCurrentPosition() < 1500);
        assertTrue(player.getCurrentPosition() >= 500);
        boolean registered = false;
        // With VIDEO_LOCKSCREEN stored as true, the test expects a LockScreenReceiver registered
        // for screen-off.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof LockScreenReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue(registered);
    }

    @Test
    public void loopWithoutAnEndMarkKeepsToTheStartMark() {
        // The clip's length is set to 3000 ms, equal to the stored end mark, so the loop has no
        // real end mark and must return to the 1000 ms start mark each time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        videoMode(false);
        prefs.edit().putInt("VIDEO_START", 1000).putInt("VIDEO_ENDED", 3000).commit();
        engine().onVisibilityChanged(true);
        MediaPlayer player = prepared(video());
        int early = 0;
        // Takes 100 samples 100 ms apart, counting those that fall before the start mark.
        for (int i = 0; i < 100; i++) {
            idleFor(100);
            early += player.getCurrentPosition() < 1000 ? 1 : 0;
        }
        // Only the tick that finds the wrapped player may see it before the mark.
        assertTrue(early <= 10);
    }

    @Test
    public void songPlaysBesideAMutedVideo() {
        videoMode(true);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        MediaPlayer player = prepared(video());
        // With a song configured, the video is forced silent and the separate audio player plays.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.001f);
        MediaPlayer music = WallPaperService.surfaceAudio.mAudioPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
    }

    @Test
    public void hiddenKeepsThePositionAndVisibleResumesThere() {
        videoMode(true);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        MediaPlayer player = prepared(video());
        idleFor(400);
        int position = player.getCurrentPosition();
        // Hiding drops the video player and pauses the song. It saves the position in the static
        // mVideoCurrentDuration, which the next showing resumes from.
        engine.onVisibilityChanged(false);
        assertNull(video().mVideoPlayer);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(WallPaperService.surfaceAudio.mAudioPlayer).getState());
        assertEquals(position, WallPaperService.mVideoCurrentDuration);
        engine.onVisibilityChanged(true);
        idle();
        // The size is known from the first showing, so the new player starts at once.
        MediaPlayer again = video().mVideoPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(again).getState());
        // The resumed position may differ from the saved one by up to 50 ms.
        assertEquals(position, again.getCurrentPosition(), 50);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(WallPaperService.surfaceAudio.mAudioPlayer).getState());
    }

    /** Shows or hides the engine, as the system reports it to the engine and to isVisible(). */
    private static void visible(WallpaperService.Engine engine, boolean visible) throws Exception {
        // Sets the engine's private reported-visibility flag by reflection, so isVisible() agrees
        // with the event. The second half of the ringer test needs this to show that a ringer
        // change while hidden leaves the song paused.
        java.lang.reflect.Field reported = WallpaperService.Engine.class.getDeclaredField("mReportedVisible");
        reported.setAccessible(true);
        reported.setBoolean(engine, visible);
        engine.onVisibilityChanged(visible);
    }

    private void ringer(int mode) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
        // The broadcast is sent here explicitly after the mode is set; idling lets the service's
        // receiver handle it before the asserts.
        app.sendBroadcast(new Intent("android.media.RINGER_MODE_CHANGED"));
        idle();
    }

    @Test
    public void silentRingerMutesAndNormalRestores() throws Exception {
        videoMode(false);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        MediaPlayer player = prepared(video());
        // Vibrate mutes the video, and normal restores the stored 0.6.
        ringer(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.001f);
        ringer(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0.001f);

        videoMode(true);
        engine = engine();
        visible(engine, true);
        player = prepared(video());
        MediaPlayer music = WallPaperService.surfaceAudio.mAudioPlayer;
        // With a song, silent pauses the song. Normal restarts it at full volume while the video
        // stays muted. While hidden, a normal ringer leaves the song paused.
        ringer(AudioManager.RINGER_MODE_SILENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());
        ringer(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0.001f);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.001f);
        visible(engine, false);
        ringer(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());
    }

    private Camera cameraMode() {
        // The test expects facing 0 to open camera id 0, the stored value 2 to become the exposure
        // compensation, zoom 3 and flash on as torch.
        prefs.edit().putInt("CAMERA_FACING", 0).putInt("CAMERA_WHITE", 2).putInt("CAMERA_ZOOM", 3)
                .putBoolean("CAMERA_FLASH", true).putString("CAMERA_AUDIO_PATH", song.getAbsolutePath()).commit();
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        // Stored so tap() can send touches to the same engine.
        cameraEngine = engine;
        return ((SurfaceCamera) WallPaperService.surfaceFactory).mCamera;
    }

    private WallpaperService.Engine cameraEngine;

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a short tap.
        cameraEngine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cameraEngine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private int width() {
        return app.getResources().getDisplayMetrics().widthPixels;
    }

    private float strip() {
        // Half of 100 dp in pixels, so a tap at this y falls in the top strip. The tests split its
        // width into thirds with x at width/6, width/2 and 5*width/6.
        return DisplayUtil.getDpToPix(app, 100.0) / 2f;
    }

    @Test
    public void cameraModePreviewsWithTheStoredSettingsAndHiddenReleases() {
        Camera camera = cameraMode();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(shadowOf(camera).getPreviewDisplay());
        Camera.Parameters params = camera.getParameters();
        assertEquals(2, params.getExposureCompensation());
        assertEquals(3, params.getZoom());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(WallPaperService.surfaceAudio.mAudioPlayer).getState());
        // Hiding the engine must release the camera, not only stop the preview.
        cameraEngine.onVisibilityChanged(false);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void leftOfTheTopStripTogglesTheFlash() {
        Camera camera = cameraMode();
        // Each tap in the strip's left third toggles the flash between torch and off.
        tap(width() / 6f, strip());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        tap(width() / 6f, strip());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void middleOfTheTopStripSwitchesCameras() {
        Camera first = cameraMode();
        // A tap in the middle third releases the open camera and opens the other id, whose flash
        // starts off. A second tap returns to id 0.
        tap(width() / 2f, strip());
        assertTrue(shadowOf(first).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera second = ((SurfaceCamera) WallPaperService.surfaceFactory).mCamera;
        assertTrue(shadowOf(second).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, second.getParameters().getFlashMode());
        tap(width() / 2f, strip());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void rightOfTheTopStripSavesASnapshot() {
        Camera camera = cameraMode();
        Camera.Parameters params = camera.getParameters();
        // A 64x48 preview makes the buffer below, 64*48*3/2 = 4608 bytes, the size of one YUV
        // 4:2:0 frame.
        params.setPreviewSize(64, 48);
        camera.setParameters(params);
        // The snapshot folder is the parent of the path getFilePath builds for a "jpg" file.
        File folder = new File(CommonUtil.getFilePath(app, "jpg")).getParentFile();
        tap(width() * 5 / 6f, strip());
        // Tapping the right third only asks for a frame. The snapshot is written when the preview
        // callback delivers one, so the callback is fired by hand.
        shadowOf(camera).invokePreviewCallback(new byte[64 * 48 * 3 / 2]);
        File[] saved = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
        // The host's YuvImage writes no bytes; on a device the file holds the JPEG.
        assertEquals(1, saved.length);
    }

    @Test
    public void shortTapBelowTheStripAsksForFocus() {
        Camera camera = cameraMode();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // y = 6 * strip() is 300 dp, below the top strip, so the tap asks for focus instead of
        // working a strip control.
        tap(width() / 2f, strip() * 6);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }
}
