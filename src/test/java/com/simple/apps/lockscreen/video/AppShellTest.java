/*
 * Robolectric tests that launch MainActivity from the launcher intent and check the no-network
 * dialog, the notice fetched over HTTP, the back-key exit, menu items that start other apps or
 * pages, ads, MyApplication's screen tracking and a few shared helpers. JUnit runs
 * AppTestSupport's setup first, which points the notice address at a dead local port; tests that
 * want a notice replace that address with a server of their own. Dialogs are read and pressed
 * through ShadowDialog's latest dialog, so each step acts on whichever dialog opened last.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.simple.apps.lockscreen.video.activity.AdActivity;
import com.simple.apps.lockscreen.video.activity.CommonActivity;
import com.simple.apps.lockscreen.video.activity.MainActivity;
import com.simple.apps.lockscreen.video.activity.PatternActivity;
import com.simple.apps.lockscreen.video.util.AdmobUtil;
import com.simple.apps.lockscreen.video.util.CommonUtil;
import com.simple.apps.lockscreen.video.util.DialogUtil;
import com.simple.apps.lockscreen.video.util.LockScreenUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * What every launch passes through, the menu items that leave the app, ads, the app's own
 * tracking of its screens and the helpers its screens share.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest extends AppTestSupport {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the agreement already stored in the default preferences.
        agree();
    }

    private static String message() {
        // Reads the message text of the newest dialog; it fails if no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutNetworkTheLaunchEndsOnOk() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the active network and the network list are cleared, so the app finds no connection
        // of any kind.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();
        MainActivity activity = launchMain().get();
        assertEquals(activity.getString(R.string.popup_msg_network), message());
        ShadowDialog.getLatestDialog().onBackPressed();
        // The back press leaves the dialog open, so the test shows that only the positive button
        // ends the launch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** The publisher's notice server, on this machine; it answers with a page address. */
    private HttpServer noticeServer(String answer) throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notice", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client reads just the address and nothing
            // more.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Overwrites the dead-port address set in the base class, for this test only.
        AdmobUtil.noticeUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice";
        return server;
    }

    private boolean noticeShown(MainActivity activity) {
        // A notice counts as shown only while the newest dialog is open and carries the translate
        // message.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.popup_msg_translate).equals(message());
    }

    @Test
    public void noticeFromTheServerOpensOnYesAndNeverStopsIt() throws Exception {
        // The trailing newline in the answer is missing from the opened page's data string, which
        // shows the answer is trimmed before use.
        HttpServer server = noticeServer("http://127.0.0.1/news\n");
        try {
            MainActivity activity = launchMain().get();
            // The notice arrives from a background request, so the looper and real time both have
            // to run until it appears.
            waitUntil(() -> noticeShown(activity), 5000);
            assertTrue(noticeShown(activity));
            press(DialogInterface.BUTTON_POSITIVE);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals("http://127.0.0.1/news", page.getDataString());

            MainActivity second = launchMain().get();
            waitUntil(() -> noticeShown(second), 5000);
            press(DialogInterface.BUTTON_NEGATIVE);
            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
            // Pressing No stores false under "noti"; the default of true makes a missing key fail
            // the check.
            assertFalse(prefs.getBoolean("noti", true));
            // Clears the second launch's dialog, so any notice found later can only come from the
            // third launch.
            ShadowDialog.reset();
            MainActivity third = launchMain().get();
            // With notices turned off, a full second with the server still answering brings no
            // dialog.
            waitUntil(() -> noticeShown(third), 1000);
            assertFalse(noticeShown(third));
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLocaleShowsNoNotice() throws Exception {
        // The same server answers here, so the missing notice comes from the "ko" locale and not
        // from a failed request.
        HttpServer server = noticeServer("http://127.0.0.1/news");
        try {
            MainActivity activity = launchMain().get();
            waitUntil(() -> noticeShown(activity), 1000);
            assertFalse(noticeShown(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backTwiceWithinASecondFinishes() {
        MainActivity activity = launchMain().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.toast_msg_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 1100 ms is past the one-second window, so the next back press counts as a first press
        // again.
        idleFor(1100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        // This press comes right after the one before, inside the window, so it finishes the
        // screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheNameOnOneLineAndTheStoreLink() {
        MainActivity activity = launchMain().get();
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text to share sits inside the chooser intent, not on the chooser itself.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[Video Lock Screen]\nhttps://play.google.com/store/apps/details?id=com.simple.apps.lockscreen.video",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsOpensThePublisherPageOnce() {
        MainActivity activity = launchMain().get();
        shadowOf(activity).clickMenuItem(R.id.menu_more_apps);
        assertEquals("http://play.google.com/store/search?q=pub:ExamplePublisher", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second null start shows the menu item opened exactly one page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherAppsAndEditorsLaunchAnInstalledAppOrOpenItsMarketPage() {
        MainActivity activity = launchMain().get();
        shadowOf(activity).clickMenuItem(R.id.menu_apps);
        // Row 0 is this app itself, which is installed, so it gets a launch intent marked as a new
        // task.
        chooseItem(0);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shadowOf(activity).clickMenuItem(R.id.menu_apps);
        chooseItem(3);
        // Row 3 is not installed in the test, so its market page opens instead.
        assertEquals("market://details?id=com.simple.apps.wallpaper.camera", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_making);
        chooseItem(1);
        assertEquals("market://details?id=com.simple.apps.photo.editor", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() {
        MainActivity activity = launchMain().get();
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        // The default locale gets policy page 2, while the "ko" test below gets page 1.
        assertEquals("http://privacy.example/2?id=com.simple.apps.lockscreen.video", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLocaleGetsTheKoreanPrivacyPolicy() {
        MainActivity activity = launchMain().get();
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        assertEquals("http://privacy.example/1?id=com.simple.apps.lockscreen.video", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fullAdAskedForNeverShowsAndNothingWaits() {
        MainActivity activity = launchMain().get();
        AdmobUtil.showFullAdver(activity, true);
        // The flag is raised at once and cleared after the looper runs, and no ad screen is
        // started meanwhile.
        assertTrue(AdmobUtil.isFullAdLoading);
        idle();
        assertFalse(AdmobUtil.isFullAdLoading);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adActivityWaitsAnHourAndStaysQuietWithoutAnAd() {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        ActivityController<AdActivity> first = Robolectric.buildActivity(AdActivity.class).create();
        long stored = prefs.getLong("destroyTime", 0);
        // Creating the screen stores the current time under "destroyTime".
        assertTrue(stored > 0);
        // The screen returns false for a back press.
        assertFalse(first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        first.start().resume().pause();
        // Pausing alone is enough to finish the screen.
        assertTrue(first.get().isFinishing());

        // 61 × 60 × 1000 = 3,660,000 ms, one minute past an hour.
        long hourAgo = System.currentTimeMillis() - 61 * 60 * 1000L;
        prefs.edit().putLong("destroyTime", hourAgo).commit();
        AdActivity later = Robolectric.buildActivity(AdActivity.class).create().get();
        idle();
        // The older time is still stored afterwards, and no ad screen was started.
        assertEquals(hourAgo, prefs.getLong("destroyTime", 0));
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void applicationTracksForegroundAndTheCurrentScreen() {
        MyApplication application = (MyApplication) app;
        assertFalse(application.isForeground());
        ActivityController<MainActivity> main = launchMain();
        // The first visible screen reports a return to the foreground, not a plain foreground.
        assertEquals(MyApplication.AppStatus.RETURNED_TO_FOREGROUND, application.getAppStatus());
        assertSame(main.get(), MyApplication.getReferenceActivity());
        ActivityController<PatternActivity> pattern = Robolectric.buildActivity(PatternActivity.class).setup();
        assertEquals(MyApplication.AppStatus.FOREGROUND, application.getAppStatus());
        assertSame(pattern.get(), application.getActivity());
        // Stopping MainActivity while PatternActivity is still visible keeps the app in the
        // foreground.
        main.pause().stop();
        assertTrue(application.isForeground());
        pattern.pause().stop();
        // Only once the last started screen stops does the app report background.
        assertEquals(MyApplication.AppStatus.BACKGROUND, application.getAppStatus());
        assertFalse(application.isForeground());
    }

    @Test
    public void progressShownThroughTheScreenCallsBackAndReportsItself() {
        MainActivity activity = launchMain().get();
        boolean[] shown = {false};
        // Built on the activity's handler; the listener is checked only after the main looper has
        // run.
        CommonActivity.SimpleProgress progress = new CommonActivity.SimpleProgress(activity.m_CommonHandler, null, null, true, false, null);
        progress.show(dialog -> shown[0] = true);
        idle();
        assertTrue(shown[0]);
        assertTrue(progress.isShowing());
        progress.hide();
        idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void imagePickerWithoutAFileAsksTheCameraForItsOwnPicture() {
        MainActivity activity = launchMain().get();
        DialogUtil.showImagePicker(activity);
        chooseItem(0);
        // Row 0 of the picker starts the camera for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(DialogUtil.PICK_IMAGE_FROM_CAMERA, camera.requestCode);
        // Without EXTRA_OUTPUT, an image-capture intent asks the camera to return its picture in
        // the result instead of writing it to a file.
        assertFalse(camera.intent.hasExtra(android.provider.MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void softKeyBarIsSeenFromTheLaidOutScreen() {
        MainActivity activity = launchMain().get();
        android.view.View content = activity.findViewById(android.R.id.content);
        // Before any padding, the laid-out screen shows no soft-key bar.
        assertFalse(LockScreenUtil.getInstance(activity).isSoftKeyAvail(activity));
        // A navigation bar takes its height from the content, not from the window.
        ((android.view.View) content.getParent()).setPadding(0, 0, 0, 150);
        content.getRootView().requestLayout();
        idle();
        assertTrue(LockScreenUtil.getInstance(activity).isSoftKeyAvail(activity));
    }

    @Test
    public void intWrittenToBytesReadsBackTheSame() {
        byte[] buffer = new byte[6];
        // Writing at offset 2 of a 6-byte buffer fills bytes 2 to 5 exactly, and reading from the
        // same offset must give the same int back.
        CommonUtil.Int2Byte(0x12345678, buffer, 2);
        assertEquals(0x12345678, CommonUtil.Byte2Int(buffer, 2));
    }
}
