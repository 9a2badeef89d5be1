package com.simple.apps.lockscreen.video.util;

import android.app.Activity;
import android.graphics.Color;

/**
 * Status bar look shared by the app's screens.
 */
public class StatusBarUtil {

    public static void setStatusBarTransparent(Activity activity) {
        DisplayUtil.setStatusBarColor(activity.getWindow(), Color.TRANSPARENT);
    }
}
