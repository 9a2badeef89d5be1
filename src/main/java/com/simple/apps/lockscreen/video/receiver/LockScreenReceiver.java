package com.simple.apps.lockscreen.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.simple.apps.lockscreen.video.service.ExLockScreenService;

/**
 * Hands the screen going off or on to the running lock screen, and starts the lock screen at boot
 * when it is on.
 */
public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
            ExLockScreenService service = ExLockScreenService.service;
            if (service != null) {
                service.lock();
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("VIDEO_LOCKSCREEN", false)) {
                ExLockScreenService.bind(context);
            }
        }
    }
}
