/*
 * Drives MainActivity through its first-run consent dialog and, once consent is given, through the
 * permission checks that follow each resume. Each test launches the activity with launchMain and
 * answers the latest dialog with press. It then reads the outcome from Robolectric's shadows: the
 * finishing flag, the next started activity, stored strings and the last permission request. Tests
 * of later runs call agree before launching. They also wait 300 ms of looper time after each
 * launch or resume, and only then check for the request or the dialog.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.simple.apps.lockscreen.video.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The consent dialog of the first run and the permission checks of the runs after it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTestSupport {

    /**
     * Reads the message text of the most recently shown dialog. It throws a NullPointerException
     * when no dialog has been shown or the dialog has no message view.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void noFinishes() {
        MainActivity activity = launchMain().get();
        // The negative button of the consent dialog refuses consent, and the activity is expected
        // to finish rather than go on.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyButtonOpensThePolicyPage() {
        MainActivity activity = launchMain().get();
        // The neutral button opens the policy page through an ACTION_VIEW intent whose data
        // carries the package name as a query value.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://policy.example/2?id=com.simple.apps.lockscreen.video", page.getDataString());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLocaleGetsTheKoreanPolicyPage() {
        MainActivity activity = launchMain().get();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://policy.example/1?id=com.simple.apps.lockscreen.video", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void yesStoresConsentAndAsksForThePermissions() {
        MainActivity activity = launchMain().get();
        // The positive button stores the string Y under the agree key, then requests exactly the
        // activity's requiredPermissions array in its order.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Y", activity.loadString("agree"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(activity.requiredPermissions, request.requestedPermissions);
    }

    @Test
    public void laterRunsAskAgainThenLeadToTheSettingsScreens() {
        agree();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity activity = controller.get();
        // The request is checked only after 300 ms of posted work has run, so the test does not
        // require it to happen synchronously during launch.
        idleFor(300);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        // Refused once: the Exit/Move dialog leads to the app's settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.INTERNET, true);
        // Pausing and resuming runs the checks again, now with the rationale flag set for
        // INTERNET, as for a permission refused once.
        controller.pause().resume();
        idleFor(300);
        assertEquals(activity.getString(R.string.popup_msg_permission), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The settings screen is started for a result, with package-scheme data naming this app,
        // so control returns to the activity when the user comes back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granted: the overlay permission is next.
        shadowOf(app).grantPermissions(activity.requiredPermissions);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Runtime permissions are granted but MODE_ERRORED on the overlay app-op leaves the
        // overlay permission denied, so the next dialog leads to the overlay settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        controller.pause().resume();
        idleFor(300);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void exitOnThePermissionDialogFinishes() {
        agree();
        Application app = RuntimeEnvironment.getApplication();
        // Here the rationale flag is set before launch, so the first resume already shows the
        // permission dialog, and its negative button exits.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.INTERNET, true);
        MainActivity activity = launchMain().get();
        idleFor(300);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
