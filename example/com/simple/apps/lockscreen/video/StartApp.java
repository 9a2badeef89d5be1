/*
 * Runs the nested JUnit class through JUnitCore from a plain main, prints each failure's trace,
 * and exits with status 0 on success or 1 otherwise. The test lets Robolectric start the
 * application and asks the package manager for its launch intent. It builds that activity through
 * its full lifecycle setup and lets the main looper run for about a second. It then renders the
 * activity window and the latest dialog into a PNG.
 */
package com.simple.apps.lockscreen.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host: the launcher activity from the
 * manifest, with the manifest's application, then writes what the screen shows, dialogs included,
 * to target/start-screen.png.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes drawing into a Bitmap produce real pixels. The qualifiers fix a
     * 411x891 dp screen at xxhdpi (factor 3), so the bitmap comes out at about 1233x2673 px.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public static class Launch {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The intent comes from the manifest's MAIN/LAUNCHER entry; without one it is null and
            // the test fails on the next line.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the decor view is
            // laid out and has a size before it is drawn.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Ten 100 ms steps advance the paused main looper by one second in total, running
            // anything posted with a delay in that time.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            File out = new File("target/start-screen.png");
            writeScreen(activity, ShadowDialog.getLatestDialog(), out);
            System.out.println("Screen of " + cls.getSimpleName() + " written to " + out.getAbsolutePath());
        }
    }

    /** Draws the activity's window and, dimmed behind it, a showing dialog's window. */
    static void writeScreen(Activity activity, Dialog dialog, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // Half-opaque black (alpha 128 of 255) dims the activity before the dialog is drawn
            // over it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            // The dialog window is centered, e.g. a 900 px wide dialog on a 1233 px bitmap is
            // shifted right by (1233 - 900) / 2 = 166.5 px.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
