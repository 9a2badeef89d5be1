/*
 * Keeps the device awake for one holder at a time: a partial CPU wake lock plus the keep-screen-on
 * flag on a window, both held in static fields. Acquiring first releases whatever is held, and
 * releaseCpuLock undoes both and clears the fields.
 */
package com.simple.apps.lockscreen.video.util;

import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

public class WakeLockUtil {

    private static PowerManager.WakeLock wakeLock;

    private static Window window;

    public static void acquireCpuWakeLock(Context context, Window window) {
        releaseCpuLock();
        if(window != null){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        WakeLockUtil.window = window;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                // The timeout is 24 × 60 × 60 × 1000 = 86,400,000 ms, so the lock lapses after a
                // day even if never released.
                wakeLock.acquire(24L * 60L * 60L * 1000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseCpuLock() {
        try {
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                window = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Separate try blocks mean a failure clearing the window still lets the wake lock be
        // released.
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
