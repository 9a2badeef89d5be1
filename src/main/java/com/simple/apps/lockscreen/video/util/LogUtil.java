/*
 * String.valueOf turns a null message into "null" before it reaches Log.e.
 */
package com.simple.apps.lockscreen.video.util;

import android.util.Log;

/**
 * The app's log helper.
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
