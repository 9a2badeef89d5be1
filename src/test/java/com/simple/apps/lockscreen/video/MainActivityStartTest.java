/*
 * Checks the first screen a plain launch of MainActivity shows. The title, the info scroller and
 * the gallery, record and apply buttons are visible, and the video player is INVISIBLE. The
 * consent dialog is already showing as an AppCompat AlertDialog with the agree message.
 */
package com.simple.apps.lockscreen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.lockscreen.video.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * agree is not called before launchMain here, so the consent dialog is expected on top of the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppTestSupport {

    @Test
    public void launcherStartsMainScreenWithConsentDialog() {
        MainActivity activity = launchMain().get();

        TextView title = activity.findViewById(R.id.txt_title);
        assertEquals("Video Lock Screen", title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoScroller).getVisibility());
        for (int id : new int[]{R.id.btnGallery, R.id.btnRecord, R.id.btnApply}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.exoPlayerView).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.popup_msg_agree_msg), message.getText().toString());
    }
}
