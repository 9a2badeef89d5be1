package com.simple.apps.lockscreen.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.simple.apps.lockscreen.video.activity.MainActivity;
import com.simple.apps.lockscreen.video.util.AdmobUtil;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * What the app's tests share: no call leaves this machine, and the screens start as the launcher
 * starts them.
 */
public abstract class AppTestSupport {

    @Before
    public void keepNoticeLocal() {
        // Port 9 on loopback answers nothing, so the notice request ends at once with no notice.
        AdmobUtil.noticeUrl = "http://127.0.0.1:9/notice";
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run, for posted and delayed work. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, waiting for background threads too. */
    protected static void waitUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(20);
            Thread.sleep(20);
        }
        idle();
    }

    protected static void agree() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("agree", "Y").commit();
    }

    /** MainActivity from the launcher intent, the way the home screen starts it. */
    protected static ActivityController<MainActivity> launchMain() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Copies a file from the test resources into the app's files, as a picker would leave it. */
    protected static File media(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (InputStream in = AppTestSupport.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Picks the test clip in the gallery and waits until the preview player knows its length. */
    protected static File pickClip(Activity activity) throws Exception {
        File clip = media("clip.mp4");
        activity.findViewById(R.id.btnGallery).performClick();
        answer(activity, 104, Uri.fromFile(clip));
        idleFor(300);
        com.google.android.exoplayer2.ui.PlayerView view = activity.findViewById(R.id.exoPlayerView);
        waitUntil(() -> view.getPlayer() != null && view.getPlayer().getDuration() > 0, 5000);
        return clip;
    }

    /** Picks row which of the list dialog on top. */
    protected static void chooseItem(int which) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the AlertDialog on top. */
    protected static void press(int button) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Joins dots of a laid-out 3x3 pattern view by touch, in the order given (row * 3 + column). */
    protected static void draw(android.view.View view, int... dots) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3f;
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10, action, x, y, 0));
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10 + 5, android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    /** A small red picture, as the gallery would hand back. */
    protected static File image() throws Exception {
        return image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png"), 40, 30, android.graphics.Color.RED);
    }

    /** Writes a picture of one colour to file. */
    protected static File image(File file, int width, int height, int color) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers the request the activity made last, as the picker would. */
    protected static void answer(Activity activity, int requestCode, Uri uri) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, uri == null ? new Intent() : new Intent().setData(uri));
        idle();
    }
}
