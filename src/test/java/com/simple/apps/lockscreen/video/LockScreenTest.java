/*
 * Exercises the video lock screen under Robolectric, with every test calling agree in setUp first.
 * It covers the Apply flow in MainActivity, which stores the chosen look in default shared
 * preferences and restarts ExLockScreenService. It also covers the overlay the service shows on
 * screen-off, unlocking by button or pattern, and the menu, settings, boot and launch paths that
 * turn the lock screen on and off. Service calls are observed through the application's recorded
 * start and stop queues, which dropServiceCalls empties before the step under test. A service
 * built by startLockScreen is kept in running and destroyed after the test.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.andrognito.patternlockview.PatternLockView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.simple.apps.lockscreen.video.activity.MainActivity;
import com.simple.apps.lockscreen.video.service.ExLockScreenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Apply, the lock screen it turns on, unlocking it, and turning it on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest extends AppTestSupport {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set only by startLockScreen; stopService destroys it after each test so the created service
     * is torn down before the next test.
     */
    private ServiceController<ExLockScreenService> running;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        agree();
    }

    @After
    public void stopService() {
        if (running != null) {
            running.destroy();
        }
    }

    /**
     * Each getNext call removes one recorded entry and returns null when none is left. Looping
     * until null empties both queues, so later checks see only calls made after this point.
     */
    private void dropServiceCalls() {
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier starts
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            // earlier stops
        }
    }

    /**
     * A null intent, as returned when no call was recorded, gives false instead of throwing.
     */
    private static boolean isLockScreen(Intent intent) {
        return intent != null && ExLockScreenService.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Message text of the latest dialog; it throws when no dialog or message view exists.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void applyWithoutVideoAsksForOneAndStoresNothing() {
        MainActivity activity = launchMain().get();
        // Apply with no picked video shows the select-video prompt and must leave both the video
        // URI and the on flag absent.
        activity.findViewById(R.id.btnApply).performClick();
        assertEquals(activity.getString(R.string.popup_title_select_video), dialogMessage());
        assertFalse(prefs.contains("VIDEO_BG_URI"));
        assertFalse(prefs.contains("VIDEO_LOCKSCREEN"));
    }

    @Test
    public void applyStoresTheLookAndStartsTheLockScreen() throws Exception {
        MainActivity activity = launchMain().get();
        File clip = pickClip(activity);
        PlayerView view = activity.findViewById(R.id.exoPlayerView);
        ((android.widget.SeekBar) activity.findViewById(R.id.SeekBarSound)).setProgress(3);
        // A sound bar progress of 3 is expected to be stored as a volume of 0.3f. Starts and stops
        // recorded while picking are dropped first.
        dropServiceCalls();

        activity.findViewById(R.id.btnApply).performClick();
        assertEquals(activity.getString(R.string.popup_msg_prev), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // After the preview dialog is confirmed, the preview player is back in STATE_IDLE, so it
        // has been stopped before the lock screen takes over. The clip is stored both as a file
        // URI string and as an absolute path.
        SimpleExoPlayer preview = (SimpleExoPlayer) view.getPlayer();
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, preview.getPlaybackState());
        assertFalse(prefs.getBoolean("isCamera", true));
        assertTrue(prefs.getBoolean("VIDEO_LOCKSCREEN", false));
        assertEquals(android.graphics.Color.BLACK, prefs.getInt("COLOR_BG", 0));
        assertEquals(Uri.fromFile(clip).toString(), prefs.getString("VIDEO_BG_URI", null));
        assertEquals(clip.getAbsolutePath(), prefs.getString("VIDEO_BG_PATH", null));
        assertEquals(0.3f, prefs.getFloat("VIDEO_VOLUME", 0), 0.001f);
        assertFalse(prefs.getBoolean("VIDEO_FULLSCREEN", true));
        assertEquals(0, prefs.getInt("VIDEO_START", -1));
        assertNull(prefs.getString("IMAGE_BG_URI", null));
        assertNull(prefs.getString("AUDIO_BG_URI", null));

        // The restart is staged in time. Within 100 ms the progress dialog is showing and the
        // service has been stopped. By 500 ms in total the dialog field is null again and the
        // service has been started.
        idleFor(100);
        assertNotNull(activity.m_ProcessDialog);
        assertTrue(activity.m_ProcessDialog.isShowing());
        assertTrue(isLockScreen(shadowOf(app).getNextStoppedService()));
        idleFor(400);
        assertNull(activity.m_ProcessDialog);
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
    }

    /**
     * Views added to the window manager, read from Robolectric's shadow; an unlock is checked by
     * the overlay root's absence from this list.
     */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    /**
     * Creates the service through onCreate without a start intent, keeping the controller so the
     * after hook can destroy it.
     */
    private ExLockScreenService startLockScreen() {
        running = Robolectric.buildService(ExLockScreenService.class).create();
        return running.get();
    }

    /**
     * The overlay root is taken as the last view in the window list. It is measured and laid out
     * at 1080 by 1920 so its children have real sizes before they are checked or touched.
     */
    private View screenOff(ExLockScreenService service) {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(service.isLocked());
        List<View> views = overlays();
        View root = views.get(views.size() - 1);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /**
     * Depth-first, pre-order search. It returns the view itself if it matches, otherwise the first
     * match in child order, or null when there is none. With several matches, only the first is
     * seen.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void runningServiceIsForegroundAndScreenOffShowsTheStoredLook() throws Exception {
        File clip = media("clip.mp4");
        File song = media("song.m4a");
        File picture = image();
        // A colour, both media paths, a 500 to 1500 ms clip window, volume 0.4, a 64 by 48 size
        // with zoom 2 and a hidden status bar are stored before the service is created. They are
        // therefore in place when the overlay is built at screen-off.
        prefs.edit().putInt("COLOR_BG", 0xFF336699)
                .putString("IMAGE_BG_PATH", picture.getAbsolutePath())
                .putString("VIDEO_BG_URI", Uri.fromFile(clip).toString())
                .putString("VIDEO_BG_PATH", clip.getAbsolutePath())
                .putInt("VIDEO_START", 500).putInt("VIDEO_ENDED", 1500)
                .putFloat("VIDEO_VOLUME", 0.4f)
                .putInt("VIDEO_SIZE_X", 64).putInt("VIDEO_SIZE_Y", 48).putFloat("VIDEO_ZOOM", 2.0f)
                .putString("AUDIO_BG_PATH", song.getAbsolutePath())
                .putBoolean("LOCKSCREEN_STATUS_BAR", false)
                .commit();
        ExLockScreenService service = startLockScreen();
        // Creation alone sets the static running flag and service reference and posts a foreground
        // notification, while the screen stays unlocked until SCREEN_OFF.
        assertTrue(ExLockScreenService.isRunning);
        assertSame(service, ExLockScreenService.service);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.isLocked());

        View root = screenOff(service);
        assertEquals(0xFF336699, ((ColorDrawable) root.getBackground()).getColor());
        ImageView image = find(root, ImageView.class);
        // The picture arrives asynchronously, so the test polls for up to 5000 ms until the image
        // view has a drawable.
        waitUntil(() -> image.getDrawable() != null, 5000);
        assertNotNull(image.getDrawable());
        View surface = find(root, android.view.SurfaceView.class);
        // Size times zoom: 64 x 2.0 gives 128 wide, and 48 x 2.0 gives 96 high.
        assertEquals(128, surface.getLayoutParams().width);
        assertEquals(96, surface.getLayoutParams().height);
        // With LOCKSCREEN_STATUS_BAR false, the overlay window carries FLAG_FULLSCREEN.
        assertTrue((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        MediaItem video = service.getVideoPlayer().getPlayer().getCurrentMediaItem();
        assertEquals(Uri.fromFile(clip), video.playbackProperties.uri);
        // VIDEO_START and VIDEO_ENDED become the clipping window of the media item, from 500 ms to
        // 1500 ms.
        assertEquals(500, video.clippingProperties.startPositionMs);
        assertEquals(1500, video.clippingProperties.endPositionMs);
        assertEquals(0.4f, service.getVideoPlayer().getVolume(), 0.001f);
        // The audio item is expected as Uri.parse of the raw path, unlike the video's file URI, so
        // the two expected URIs are built differently.
        assertEquals(Uri.parse(song.getAbsolutePath()), service.getAudioPlayer().getPlayer().getCurrentMediaItem().playbackProperties.uri);
    }

    @Test
    public void savedPatternUnlocksAndAnyOtherStaysLocked() {
        // The stored 0124 corresponds to drawing dots 0, 1, 2 and 4 in that order, as the unlock
        // below shows. A hidden pattern puts the view in stealth mode.
        prefs.edit().putString("LOCKSCREEN_PATTERN", "0124").putBoolean("LOCKSCREEN_PATTERN_SHOW", false).commit();
        ExLockScreenService service = startLockScreen();
        View root = screenOff(service);
        PatternLockView pattern = find(root, PatternLockView.class);
        assertTrue(pattern.isInStealthMode());
        // Dots 0, 1, 5 do not match, so the view shows WRONG and the service stays locked.
        draw(pattern, 0, 1, 5);
        assertEquals(PatternLockView.PatternViewMode.WRONG, pattern.getPatternViewMode());
        assertTrue(service.isLocked());
        draw(pattern, 0, 1, 2, 4);
        assertFalse(service.isLocked());
        // The matching drawing unlocks and takes the overlay root out of the window manager.
        assertFalse(overlays().contains(root));
    }

    @Test
    public void withoutPatternOneButtonUnlocksAndReleasesThePlayers() throws Exception {
        File clip = media("clip.mp4");
        prefs.edit().putString("VIDEO_BG_PATH", clip.getAbsolutePath()).commit();
        ExLockScreenService service = startLockScreen();
        View root = screenOff(service);
        // With no stored pattern, the overlay has no PatternLockView and its first Button unlocks.
        assertNull(find(root, PatternLockView.class));
        // The player is captured before unlocking because the service's getter returns null
        // afterwards.
        SimpleExoPlayer player = service.getVideoPlayer().getPlayer();
        find(root, Button.class).performClick();
        assertFalse(service.isLocked());
        assertFalse(overlays().contains(root));
        assertNull(service.getVideoPlayer());
        // STATE_IDLE on the captured player shows it was stopped on unlock, not only detached from
        // the service.
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void previewWaitsWhileLocked() throws Exception {
        MainActivity activity = launchMain().get();
        pickClip(activity);
        SimpleExoPlayer picked = (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
        // While the service is locked, Refresh leaves the same preview player in place even after
        // 300 ms of posted work.
        screenOff(startLockScreen());
        activity.findViewById(R.id.btnRefresh).performClick();
        idleFor(300);
        assertSame(picked, ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer());
    }

    @Test
    public void bootStartsTheLockScreenOnlyWhenItIsOn() {
        dropServiceCalls();
        // With VIDEO_LOCKSCREEN unset, the boot broadcast starts nothing; once it is true, the
        // same broadcast starts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("VIDEO_LOCKSCREEN", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void menuAndSettingsTurnTheLockScreenOnAndOff() {
        MainActivity activity = launchMain().get();
        dropServiceCalls();
        shadowOf(activity).clickMenuItem(R.id.menu_lockscreen_setting);
        // Item 0 of the lock screen menu turns it on with a stop, then a start. Item 1 turns it
        // off with a stop and no start.
        chooseItem(0);
        assertTrue(prefs.getBoolean("VIDEO_LOCKSCREEN", false));
        assertTrue(isLockScreen(shadowOf(app).getNextStoppedService()));
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
        shadowOf(activity).clickMenuItem(R.id.menu_lockscreen_setting);
        chooseItem(1);
        assertFalse(prefs.getBoolean("VIDEO_LOCKSCREEN", true));
        assertTrue(isLockScreen(shadowOf(app).getNextStoppedService()));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        // The settings dialog's root is reached from its lock toggle, so the other toggles are
        // found in the same view tree.
        View settings = ShadowDialog.getLatestDialog().findViewById(R.id.btnLock).getRootView();
        ((ToggleButton) settings.findViewById(R.id.btnLock)).performClick();
        assertTrue(prefs.getBoolean("VIDEO_LOCKSCREEN", false));
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
        ((ToggleButton) settings.findViewById(R.id.btnHidden)).performClick();
        // Each toggle saves its preference and starts the service again, with one recorded start
        // per click.
        assertFalse(prefs.getBoolean("LOCKSCREEN_PATTERN_SHOW", true));
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
        // Toasts are counted from here: within 3100 ms after the status bar toggle, exactly two
        // are shown.
        ShadowToast.reset();
        ((ToggleButton) settings.findViewById(R.id.btnStatusBar)).performClick();
        assertFalse(prefs.getBoolean("LOCKSCREEN_STATUS_BAR", true));
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
        idleFor(3100);
        assertEquals(2, ShadowToast.shownToastCount());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.menu_statusbar_alaram);
        // In the status bar menu, item 1 sets LOCKSCREEN_STATUS_BAR to true, the reverse of what
        // item 1 does in the lock screen menu.
        chooseItem(1);
        assertTrue(prefs.getBoolean("LOCKSCREEN_STATUS_BAR", false));
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void launchStartsTheLockScreenWhenItIsOn() {
        prefs.edit().putBoolean("VIDEO_LOCKSCREEN", true).commit();
        dropServiceCalls();
        launchMain();
        // Launching MainActivity with VIDEO_LOCKSCREEN already true starts the service during
        // launch.
        assertTrue(isLockScreen(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void systemLockSettingsOpenOrToast() {
        MainActivity activity = launchMain().get();
        shadowOf(activity).clickMenuItem(R.id.menu_lockscreen_moving);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).getNextStartedActivity().getAction());
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents no
        // activity resolves. The activity catches it and shows a toast instead of opening the
        // system screen.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menu_lockscreen_moving);
        assertEquals("Occured ActivityNotFoundException", ShadowToast.getTextOfLatestToast());
    }
}
