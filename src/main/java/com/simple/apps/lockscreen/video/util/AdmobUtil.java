package com.simple.apps.lockscreen.video.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;

/**
 * The app's face on the ad service: one full-screen ad, and the publisher's notice address.
 */
public class AdmobUtil {
    public static final String FULL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Where the publisher's notice lies. The answer is a web address to show, or nothing. A run
     * may point it at a server of its own.
     */
    public static String noticeUrl = "https://notice.example/lockscreen/video/notice.txt";

    /** Set while a full ad was asked for before one had loaded; a later resume shows it. */
    public static boolean isFullAdLoading = false;

    private static InterstitialAd fullAd;
    private static boolean isLoading = false;

    public interface OnAdLoadedListener {
        void OnAdLoaded();

        void OnAdFailed();
    }

    public interface ConnectListener {
        void onFinish(String url);
    }

    /**
     * Whether this install is free of ads. Nothing in this app buys that, so it never is.
     */
    public static boolean hasAdver(Context context) {
        return false;
    }

    /** Starts loading the full-screen ad unless one is loaded or loading. */
    public static void makeAdver(Activity activity) {
        if (fullAd != null || isLoading || hasAdver(activity)) {
            return;
        }
        isLoading = true;
        InterstitialAd.load(activity, FULL_AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                isLoading = false;
                fullAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                LogUtil.e("AdmobUtil", "full ad: " + error.getMessage());
                isLoading = false;
                // Nothing will show, so no screen waits for it.
                isFullAdLoading = false;
            }
        });
    }

    public static void showFullAdver(Activity activity) {
        showFullAdver(activity, false);
    }

    /**
     * Shows the loaded full ad. Without one, it starts loading, and with wait set a later resume
     * tries again.
     */
    public static void showFullAdver(Activity activity, boolean wait) {
        if (hasAdver(activity)) {
            return;
        }
        if (fullAd != null) {
            InterstitialAd ad = fullAd;
            fullAd = null;
            isFullAdLoading = false;
            ad.show(activity);
            return;
        }
        if (wait) {
            isFullAdLoading = true;
        }
        makeAdver(activity);
    }

    /** Loads an ad for AdActivity and tells the listener whether one came. */
    public static void showAdmob(final Activity activity, final OnAdLoadedListener listener) {
        InterstitialAd.load(activity, FULL_AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                ad.show(activity);
                listener.OnAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                listener.OnAdFailed();
            }
        });
    }

    public static void onPause() {
    }

    public static void onDestroy() {
        fullAd = null;
    }

    /**
     * Asks for the publisher's notice off the main thread and hands the answer, trimmed, to the
     * listener on the main thread.
     */
    public static void connect(Activity activity, final ConnectListener listener) {
        final String address = noticeUrl;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = "";
                try {
                    answer = CommonUtil.downloadUrl(address).trim();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String url = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(url);
                    }
                });
            }
        }).start();
    }
}
