/*
 * Builds and shows AlertDialogs from resource ids: a notice with one button, an OK/Cancel prompt,
 * a single-choice list, a colour picker with an alpha slider, and an image-source chooser. Choices
 * come back to callers through the listeners they pass in. The image chooser is the exception: its
 * result reaches the calling Activity's onActivityResult under the request codes declared at the
 * top. No state is kept; every call builds and shows a new dialog.
 */
package com.simple.apps.lockscreen.video.util;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.lockscreen.video.R;

import java.io.File;

public class DialogUtil {

    /**
     * Request codes handed to startActivityForResult and matched again in the caller's
     * onActivityResult, so each value must stay distinct from the others.
     */
    public static final int PICK_IMAGE_FROM_CAMERA = 0;
    public static final int PICK_IMAGE_FROM_ALBUM = 1;
    public static final int CROP_IMAGE_FROM_CAMERA = 2;
    public static final int PICK_VIDEO_FROM_ALBUM = 3;
    public static final int PICK_AUDIO_FROM_ALBUM = 4;
    public static final int PICK_GIF_IMAGE_FROM_ALBUM = 5;
    public static final int PICK_MULTI_IMAGE_FROM_ALBUM = 6;
    public static final int PICK_VIDEO_FROM_CAMERA = 7;

    /**
     * The dialog is not cancelable, so back and outside touches do nothing and OK is the only way
     * out; a null okListener still lets OK dismiss the dialog.
     */
    public static void showMsg(Context context, int msgId,
                               DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(R.string.popup_title_noti);
        dlg.setMessage(msgId);
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.btn_name_ok, okListener);
        dlg.show();
    }

    /**
     * With no listeners, the dialog gets only an OK button, because the Cancel button below
     * depends on okListener.
     */
    public static void showDialog(Context context, int title, int msg) {
        showDialog(context, title, msg, null, null);
    }

    public static void showDialog(Context context, int title, int msg,
                                  DialogInterface.OnClickListener okListener) {
        showDialog(context, title, msg, okListener, null);
    }

    public static void showDialog(Context context, int title, int msg,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setPositiveButton(R.string.btn_name_ok, okListener);
        // Cancel is added only when an OK listener exists, so a cancelListener passed together
        // with a null okListener never gets a button.
        if (okListener != null)
            dlg.setNegativeButton(R.string.btn_name_cancel, cancelListener);
        dlg.show();
    }

    /**
     * Unlike the other overloads, the list's array id comes before the title id; checkedItem is
     * the index shown preselected, and a list tap only calls the listener without closing the
     * dialog, so Cancel is the built-in way out.
     */
    public static void showDialog(Context context, int dataId, int titleId,
                                  int checkedItem, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(titleId);
        dlg.setSingleChoiceItems(dataId, checkedItem, listener);
        dlg.setNegativeButton(R.string.btn_name_cancel, null);
        dlg.show();
    }

    public static ColorPickerDialog showColorPicker(Context context,
                                                    int initColor, DialogInterface.OnClickListener okListener) {
        return showColorPicker(context, initColor, okListener, null);
    }

    /**
     * The title is always menu_color_bg whatever the caller wants, and the dialog is returned
     * already showing so the caller keeps a handle to it.
     */
    public static ColorPickerDialog showColorPicker(final Context context,
                                                    int initColor, DialogInterface.OnClickListener okListener,
                                                    DialogInterface.OnClickListener cancelListener) {
        ColorPickerDialog colorPicker = new ColorPickerDialog(context,
                initColor);
        colorPicker.setAlphaSliderVisible(true);
        colorPicker.setTitle(R.string.menu_color_bg);
        // Here setButton takes a text label rather than a resource id, which is why the labels are
        // resolved through context.getString first.
        colorPicker.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(R.string.btn_name_ok), okListener);
        colorPicker.setButton(AlertDialog.BUTTON_NEGATIVE,
                context.getString(R.string.btn_name_cancel), cancelListener);
        colorPicker.show();
        return colorPicker;
    }

    public static void showImagePicker(final Context context) {
        showImagePicker(context, null);
    }

    /**
     * context is cast to Activity, so it must be one. With a null tmpCameraFile the camera hands
     * its picture back in the result data.
     */
    public static void showImagePicker(final Context context,
                                       final String tmpCameraFile) {
        // Items come from R.array.camera: index 0 starts the camera and index 1 the gallery, and
        // any other index does nothing.
        new AlertDialog.Builder(context)
                .setTitle(R.string.popup_title_select_menu)
                .setItems(R.array.camera,
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0: // Camera
                                        Intent cameraIntent = new Intent(
                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (tmpCameraFile != null) {
                                            cameraIntent
                                                    .putExtra(
                                                            MediaStore.EXTRA_OUTPUT,
                                                            Uri.fromFile(new File(
                                                                    tmpCameraFile)));
                                        }
                                        ((Activity) context)
                                                .startActivityForResult(
                                                        cameraIntent,
                                                        PICK_IMAGE_FROM_CAMERA);
                                        break;
                                    case 1: // Album, Sd Card
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Intent albumIntent = new Intent(
                                                    Intent.ACTION_PICK);
                                            albumIntent
                                                    .setType(MediaStore.Images.Media.CONTENT_TYPE);
                                            ((Activity) context)
                                                    .startActivityForResult(
                                                            albumIntent,
                                                            PICK_IMAGE_FROM_ALBUM);
                                        } else {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_GET_CONTENT);
                                            intent.setType("image/*");
                                            ((Activity) context)
                                                    .startActivityForResult(
                                                            intent,
                                                            PICK_IMAGE_FROM_ALBUM);
                                        }
                                        break;
                                }
                            }
                        }).setNegativeButton(R.string.btn_name_cancel, null)
                .show();
    }
}
