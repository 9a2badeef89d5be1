/*
 * Drives PatternActivity, which keeps the lock pattern under LOCKSCREEN_PATTERN in default shared
 * preferences. Each test opens the activity with open, draws on its PatternLockView with draw, and
 * presses buttons through click. A new pattern needs two equal drawings, and a saved pattern is
 * removed by drawing it again. When the lock screen is on and running, runLockScreen and restarted
 * check that storing or removing a pattern stops and starts the service.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.simple.apps.lockscreen.video.activity.MainActivity;
import com.simple.apps.lockscreen.video.activity.PatternActivity;
import com.simple.apps.lockscreen.video.service.ExLockScreenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Setting, confirming and removing the lock pattern by touch on the pattern screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest extends AppTestSupport {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set only by runLockScreen and destroyed in tearDown.
     */
    private ServiceController<ExLockScreenService> lockScreen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        if (lockScreen != null) {
            lockScreen.destroy();
        }
    }

    /**
     * setup takes the activity through create, start, resume and visible; idle then runs work the
     * activity posted while starting.
     */
    private PatternActivity open() {
        PatternActivity activity = Robolectric.buildActivity(PatternActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(PatternActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PatternLockView view(PatternActivity activity) {
        return activity.findViewById(R.id.pattern_lock_view);
    }

    /**
     * Calls onClick directly with the found view, so the activity's handler runs without going
     * through performClick, then runs posted work.
     */
    private static void click(PatternActivity activity, int id) {
        activity.onClick(activity.findViewById(id));
        idle();
    }

    /** The lock screen is on and running, so a changed pattern restarts it. */
    private void runLockScreen() {
        prefs.edit().putBoolean("VIDEO_LOCKSCREEN", true).commit();
        lockScreen = Robolectric.buildService(ExLockScreenService.class).create();
        // Drains recorded starts, including the one from this setup, so restarted sees only the
        // stop and start caused by the pattern change.
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier starts
        }
    }

    /**
     * Consumes one recorded stop and one recorded start; true only when both exist and the start
     * names ExLockScreenService.
     */
    private boolean restarted() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        Intent started = shadowOf(app).getNextStartedService();
        return stopped != null && started != null
                && ExLockScreenService.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void menuOpensThePatternScreenAndBackClosesIt() {
        agree();
        MainActivity main = launchMain().get();
        shadowOf(main).clickMenuItem(R.id.menu_lockscreen_pattern);
        // The menu starts PatternActivity by class. Robolectric only records that start, so the
        // test builds its own instance.
        assertEquals(PatternActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        PatternActivity activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPatternDrawnTwiceIsStoredAndRestartsTheLockScreen() {
        runLockScreen();
        PatternActivity activity = open();
        assertEquals(activity.getString(R.string.text_newer_pattern_draw), text(activity, R.id.text_pattern));
        // After the first drawing of dots 0, 4, 8, 5, Confirm moves to the confirm stage with
        // Cancel and OK labels and a cleared view.
        draw(view(activity), 0, 4, 8, 5);
        click(activity, R.id.btnConfirm);
        assertEquals(activity.getString(R.string.text_newer_pattern_ok), text(activity, R.id.text_pattern));
        assertEquals(activity.getString(R.string.btn_name_cancel), text(activity, R.id.btnRetry));
        assertEquals(activity.getString(R.string.btn_name_ok), text(activity, R.id.btnConfirm));
        assertTrue(view(activity).getPattern().isEmpty());
        draw(view(activity), 0, 4, 8, 5);
        click(activity, R.id.btnConfirm);
        // The second equal drawing stores the dot indices in drawing order, so 0, 4, 8, 5 gives
        // 0485. It then restarts the running lock screen and finishes.
        assertEquals("0485", prefs.getString("LOCKSCREEN_PATTERN", null));
        assertTrue(restarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void differentSecondDrawingIsWrongAndKeepsTheFirst() {
        PatternActivity activity = open();
        draw(view(activity), 0, 1, 2);
        click(activity, R.id.btnConfirm);
        // A differing second drawing shows the fail text and WRONG and stores nothing. The first
        // drawing stays the reference, so redrawing 0, 1, 2 then stores 012.
        draw(view(activity), 6, 7, 8);
        click(activity, R.id.btnConfirm);
        assertEquals(activity.getString(R.string.text_newer_pattern_fail), text(activity, R.id.text_pattern));
        assertEquals(PatternLockView.PatternViewMode.WRONG, view(activity).getPatternViewMode());
        assertFalse(prefs.contains("LOCKSCREEN_PATTERN"));
        draw(view(activity), 0, 1, 2);
        click(activity, R.id.btnConfirm);
        assertEquals("012", prefs.getString("LOCKSCREEN_PATTERN", null));
    }

    @Test
    public void singleDotCountsAsNothing() {
        PatternActivity activity = open();
        // A one-dot drawing is treated as no drawing: the draw prompt and the Confirm label of the
        // first stage stay.
        draw(view(activity), 4);
        click(activity, R.id.btnConfirm);
        assertEquals(activity.getString(R.string.text_newer_pattern_draw), text(activity, R.id.text_pattern));
        assertEquals(activity.getString(R.string.btn_name_confirm), text(activity, R.id.btnConfirm));
    }

    @Test
    public void touchBetweenTheDotsIsNoPattern() {
        PatternActivity activity = open();
        android.view.View view = view(activity);
        for (int i = 0; i < 2; i++) {
            long now = android.os.SystemClock.uptimeMillis();
            // A third of the width and height lies between dot centres, so the touch selects no
            // dot. Confirming twice must neither store a pattern nor close the screen.
            float x = view.getWidth() / 3f, y = view.getHeight() / 3f;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 5, android.view.MotionEvent.ACTION_UP, x, y, 0));
            click(activity, R.id.btnConfirm);
        }
        assertEquals(activity.getString(R.string.text_newer_pattern_draw), text(activity, R.id.text_pattern));
        assertFalse(prefs.contains("LOCKSCREEN_PATTERN"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void retryClearsAndCancelAfterTheFirstDrawingCloses() {
        PatternActivity activity = open();
        draw(view(activity), 3, 4, 5);
        // In the first stage, Retry clears the drawing and keeps the screen open, and Confirm with
        // nothing drawn stays on the draw prompt.
        click(activity, R.id.btnRetry);
        assertTrue(view(activity).getPattern().isEmpty());
        assertFalse(activity.isFinishing());
        click(activity, R.id.btnConfirm);
        assertEquals(activity.getString(R.string.text_newer_pattern_draw), text(activity, R.id.text_pattern));
        draw(view(activity), 3, 4, 5);
        click(activity, R.id.btnConfirm);
        // In the confirm stage the same button acts as Cancel and closes the screen without
        // storing.
        click(activity, R.id.btnRetry);
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("LOCKSCREEN_PATTERN"));
    }

    @Test
    public void savedPatternRedrawnIsRemovedAndANewOneIsAsked() {
        prefs.edit().putString("LOCKSCREEN_PATTERN", "2468").commit();
        runLockScreen();
        PatternActivity activity = open();
        // With a saved pattern, the confirm button shows the init label, so the saved pattern must
        // be drawn before a new one can be set.
        assertEquals(activity.getString(R.string.btn_name_init), text(activity, R.id.btnConfirm));
        // Redrawing the saved 2468 as dots 2, 4, 6, 8 removes it and restarts the running lock
        // screen. The screen stays open, and the next Confirm returns to the new-pattern prompt.
        draw(view(activity), 2, 4, 6, 8);
        click(activity, R.id.btnConfirm);
        assertNull(prefs.getString("LOCKSCREEN_PATTERN", null));
        assertTrue(restarted());
        click(activity, R.id.btnConfirm);
        assertEquals(activity.getString(R.string.text_newer_pattern_draw), text(activity, R.id.text_pattern));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongDrawingOfTheSavedPatternIsRefused() {
        prefs.edit().putString("LOCKSCREEN_PATTERN", "2468").commit();
        PatternActivity activity = open();
        // Dots 2, 4, 6 are only the start of the saved pattern, and they are refused: the saved
        // value is kept unchanged.
        draw(view(activity), 2, 4, 6);
        click(activity, R.id.btnConfirm);
        assertEquals(activity.getString(R.string.text_saved_pattern_fail), text(activity, R.id.text_pattern));
        assertEquals(PatternLockView.PatternViewMode.WRONG, view(activity).getPatternViewMode());
        assertEquals("2468", prefs.getString("LOCKSCREEN_PATTERN", null));
    }
}
