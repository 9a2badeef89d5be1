/*
 * Robolectric tests of the background behind the video: an image, picked plainly or cropped to the
 * screen's ratio; a colour from the colour picker; and a song played by a muted player that
 * restarts the lock-screen service. A settings dialog also opens each of these. Each test launches
 * MainActivity with the agreement stored, then resets ShadowDialog so that only dialogs the test
 * opens count. The song player is read from MainActivity's private field through reflection, and
 * image checks wait because the picture is shown after it has been decoded.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import com.simple.apps.lockscreen.video.activity.MainActivity;
import com.simple.apps.lockscreen.video.activity.PatternActivity;
import com.simple.apps.lockscreen.video.exoplayer.ExoMediaPlayer;
import com.simple.apps.lockscreen.video.service.ExLockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What sits behind and under the video: an image, a colour and a song, from the menu and from the
 * settings dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest extends AppTestSupport {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        agree();
        controller = launchMain();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Drops any dialog from the launch, so getLatestDialog only sees dialogs this test opens.
        ShadowDialog.reset();
    }

    private ImageView bg() {
        return activity.findViewById(R.id.bg);
    }

    private ExoMediaPlayer audioPlayer() throws Exception {
        // Reads the private field by name, so renaming it breaks these tests at run time.
        Field field = MainActivity.class.getDeclaredField("audioPlayer");
        field.setAccessible(true);
        return (ExoMediaPlayer) field.get(activity);
    }

    private void waitForImage() throws InterruptedException {
        // The image reaches the view some time after the result arrives, so this waits up to five
        // seconds.
        waitUntil(() -> bg().getDrawable() != null, 5000);
    }

    @Test
    public void imageWithoutCropShowsInTheBackground() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_image_bg);
        chooseItem(0);
        // Row 0 asks for any image with request 102; peek leaves the request in place for answer
        // to take.
        assertEquals(102, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        answer(activity, 102, Uri.fromFile(image()));
        waitForImage();
        assertNotNull(bg().getDrawable());
        // A background image hides the info scroller and shows the effect button.
        assertEquals(View.GONE, activity.findViewById(R.id.infoScroller).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_effect).getVisibility());
    }

    @Test
    public void screenRatioCropIsFedBackAsAPickedImage() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_image_bg);
        chooseItem(1);
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // Row 1 starts a crop with request 312, asking for the screen's own width and height as
        // its aspect ratio.
        assertEquals(312, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        android.graphics.Point screen = com.simple.apps.lockscreen.video.util.DisplayUtil.getScreenSize(activity);
        assertEquals(screen.x, crop.getIntExtra("aspectX", 0));
        assertEquals(screen.y, crop.getIntExtra("aspectY", 0));
        assertNotNull(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        answer(activity, 312, Uri.fromFile(image()));
        waitForImage();
        assertNotNull(bg().getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.infoScroller).getVisibility());
    }

    private boolean showsBlue() {
        // Pixel (20, 15) is the centre of the default 40×30 picture; red has a blue channel of 0
        // and blue one of 255, so the threshold of 128 tells them apart.
        return Color.blue(((android.graphics.drawable.BitmapDrawable) bg().getDrawable()).getBitmap().getPixel(20, 15)) > 128;
    }

    @Test
    public void screenRatioCropsInARowEachShowTheirOwnPicture() throws Exception {
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            shadowOf(activity).clickMenuItem(R.id.menu_image_bg);
            chooseItem(1);
            org.robolectric.shadows.ShadowActivity.IntentForResult crop;
            do {
                // Each return to the screen also asks for the permissions again.
                crop = shadowOf(activity).getNextStartedActivityForResult();
            } while (crop.requestCode != 312);
            Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // At the view's size centerCrop keeps the decoded pixels, which the host's canvas would not draw.
            image(new File(output.getPath()), bg().getWidth(), bg().getHeight(), color);
            // The cropper writes the asked-for file and hands back no uri.
            shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
            // The second pass waits for blue, so showing the first crop's red picture again would
            // fail here.
            waitUntil(() -> bg().getDrawable() != null && showsBlue() == (color == Color.BLUE), 5000);
            assertEquals(color == Color.BLUE, showsBlue());
        }
    }

    @Test
    public void cancelledImagePickChangesNothing() {
        shadowOf(activity).clickMenuItem(R.id.menu_image_bg);
        chooseItem(2);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data must leave the background empty and the info scroller
        // visible.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(bg().getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoScroller).getVisibility());
    }

    private static List<SeekBar> sliders(View view, List<SeekBar> found) {
        // Walks the view tree depth first, in child order; the test relies on the first four bars
        // being alpha, red, green and blue, in that order.
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sliders(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void pickedColourPaintsTheBackgroundAndIsTheNextStart() {
        shadowOf(activity).clickMenuItem(R.id.menu_color_bg);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // The picker starts at black when no colour has been picked yet.
        assertEquals(Color.BLACK, picker.getColor());
        List<SeekBar> bars = sliders(picker.getWindow().getDecorView(), new ArrayList<>());
        int[] argb = {128, 10, 200, 30};
        for (int i = 0; i < 4; i++) {
            bars.get(i).setProgress(argb[i]);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The alpha of 128 checks that transparency is kept, not just the RGB part.
        int picked = Color.argb(128, 10, 200, 30);
        assertEquals(picked, ((ColorDrawable) bg().getBackground()).getColor());
        assertEquals(picked, activity.mColor);
        assertEquals(View.GONE, activity.findViewById(R.id.infoScroller).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_color_bg);
        ColorPickerDialog again = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // Reopening the picker starts from the colour picked last.
        assertEquals(picked, again.getColor());
        sliders(again.getWindow().getDecorView(), new ArrayList<>()).get(1).setProgress(255);
        // Red is moved to 255 and then cancelled, so neither the stored colour nor the background
        // may change.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(picked, activity.mColor);
        assertEquals(picked, ((ColorDrawable) bg().getBackground()).getColor());
    }

    private File pickSong() throws Exception {
        File song = media("song.m4a");
        shadowOf(activity).clickMenuItem(R.id.menu_audio_bg);
        chooseItem(0);
        // Row 0 asks for any audio file with request 106.
        assertEquals(106, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals("audio/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        answer(activity, 106, Uri.fromFile(song));
        return song;
    }

    @Test
    public void pickedSongIsStoredPlayedAndRestartsTheLockScreen() throws Exception {
        // With the lock screen switched on, picking a song must restart its service.
        prefs.edit().putBoolean("VIDEO_LOCKSCREEN", true).commit();
        Application app = RuntimeEnvironment.getApplication();
        // Empties the queue of services started at launch, so the next start found comes from the
        // pick.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the start at launch
        }
        ShadowToast.reset();
        File song = pickSong();
        // The song is stored twice: as its uri string and as the absolute path of the file.
        assertEquals(Uri.fromFile(song).toString(), prefs.getString("AUDIO_BG_URI", null));
        assertEquals(song.getAbsolutePath(), prefs.getString("AUDIO_BG_PATH", null));
        // The song player runs at volume 0.
        assertEquals(0f, audioPlayer().getVolume(), 0.001f);
        assertEquals(Uri.fromFile(song), audioPlayer().getPlayer().getCurrentMediaItem().playbackProperties.uri);
        assertEquals(ExLockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ExLockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After 6.1 seconds of looper time, exactly three toasts have been shown, the last being
        // the audio message.
        idleFor(6100);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.toast_msg_audio_bg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedSongIsReleasedAndForgotten() throws Exception {
        pickSong();
        Application app = RuntimeEnvironment.getApplication();
        // Empties the queue of services started so far; with the lock screen off, removing the
        // song must start none.
        while (shadowOf(app).getNextStartedService() != null) {
            // the lock screen is off: nothing to start
        }
        shadowOf(activity).clickMenuItem(R.id.menu_audio_bg);
        chooseItem(1);
        assertNull(audioPlayer().getPlayer());
        // Both stored keys are removed, not just set to empty values.
        assertFalse(prefs.contains("AUDIO_BG_URI"));
        assertFalse(prefs.contains("AUDIO_BG_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void closingTheScreenReleasesTheSong() throws Exception {
        pickSong();
        // The player is kept before the screen is destroyed, because the check reads the same
        // object afterwards.
        ExoMediaPlayer song = audioPlayer();
        controller.pause().stop().destroy();
        assertNull(song.getPlayer());
    }

    @Test
    public void settingsDialogOpensOnceAndItsButtonsRunTheirMenuItems() {
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        // A second menu click gives back the same dialog instead of opening another one.
        assertSame(settings, ShadowDialog.getLatestDialog());

        int[][] buttons = {{R.id.btnColor}, {R.id.btnImg}, {R.id.btnBGM}, {R.id.btnGoPattern}, {R.id.btnGoLock}};
        for (int[] button : buttons) {
            shadowOf(activity).clickMenuItem(R.id.menu_setting);
            settings = ShadowDialog.getLatestDialog();
            assertTrue(settings.isShowing());
            settings.findViewById(button[0]).performClick();
            idle();
            // Each button first closes the settings dialog, then does what its menu item does.
            assertFalse(settings.isShowing());
            Dialog top = ShadowDialog.getLatestDialog();
            if (button[0] == R.id.btnColor) {
                assertTrue(top instanceof ColorPickerDialog);
            } else if (button[0] == R.id.btnImg || button[0] == R.id.btnBGM) {
                // The image and song buttons open their own list dialogs, which are closed so the
                // next pass starts clean.
                assertTrue(top.isShowing() && top != settings);
                top.dismiss();
            } else if (button[0] == R.id.btnGoPattern) {
                assertEquals(PatternActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertEquals(android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).getNextStartedActivity().getAction());
            }
            if (top instanceof ColorPickerDialog) {
                // The colour picker is closed as well, so the next pass's settings dialog is the
                // newest one.
                top.dismiss();
            }
        }
    }
}
