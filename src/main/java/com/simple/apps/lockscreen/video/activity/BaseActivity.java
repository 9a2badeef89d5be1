package com.simple.apps.lockscreen.video.activity;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.cropper.util.BaseImageCropActivity;
import com.simple.apps.lockscreen.video.cropper.util.CropConfig;
import com.simple.apps.lockscreen.video.cropper.util.CropUtils;
import com.simple.apps.lockscreen.video.service.ExLockScreenService;
import com.simple.apps.lockscreen.video.util.AdmobUtil;
import com.simple.apps.lockscreen.video.util.CommonUtil;
import com.simple.apps.lockscreen.video.util.DialogUtil;
import com.simple.apps.lockscreen.video.util.DisplayUtil;
import com.simple.apps.lockscreen.video.util.media.MediaScanUtil;
import com.simple.apps.lockscreen.video.util.media.MediaStoreUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shared base for the app's screens, built on the image-crop activity. On creation it either
 * blocks with a dialog when offline, or starts the ad helper and, for MainActivity only, shows a
 * full-screen ad. It also rebinds the lock screen service when that preference is on and the
 * service is not running. The options menu opens other apps and store pages, crops a background
 * image and picks a background color; a picked image returns through onImageCropped into
 * onActivityResult. Back needs two presses within a second, tracked by isExit and reset through
 * mHandler.
 */
public class BaseActivity extends BaseImageCropActivity {
    /**
     * True from a first back press until the handler resets it one second later; a back press
     * while it is true finishes the activity.
     */
    public boolean isExit;
    /**
     * Message 0 is the delayed reset posted by onKeyDown. The no-argument Handler binds to the
     * looper of the thread that creates the activity.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                isExit = false;
            }
        }
    };
    public ColorPickerDialog pickerDialog;
    private CropConfig mCropParams;
    /**
     * Set when onCreate has already shown a full-screen ad, so the next onResume does not show
     * another one.
     */
    private boolean isAdmobShow = false;
    /**
     * The last color picked; it seeds the picker and is overwritten when a color is confirmed.
     */
    public int mColor = Color.BLACK;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When hasAdver is true, the network check, ad connection and full-screen ad are all
        // skipped; only the service check below still runs.
        if (!AdmobUtil.hasAdver(getApplicationContext())) {
            if (!isConnectedNetwork(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.popup_title_noti);
                builder.setMessage(R.string.popup_msg_network);
                // The dialog cannot be cancelled, so the only way out is OK, which finishes the
                // activity.
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The dialog is skipped when the activity is already finishing, because its window
                // may already be gone.
                if (!isFinishing()) {
                    final AlertDialog alert = builder.create();
                    if (alert != null) {
                        alert.show();
                    }
                }
            } else {
                AdmobUtil.connect(this, new AdmobUtil.ConnectListener() {
                    @Override
                    public void onFinish(String url) {
                        // For a url beginning with http, short-circuit evaluation calls goNoti,
                        // which may show the notice dialog offering to open that url. A null or
                        // empty url does nothing.
                        if (url != null && !"".equals(url)
                                && !(url.startsWith("http") && goNoti(R.string.popup_msg_translate, url))) {
                            "Y".equals(loadString("agree"));
                        }
                    }
                });

                // Only MainActivity shows the full-screen ad here; isAdmobShow then stops the
                // following onResume from showing it again.
                if ((this instanceof MainActivity)) {
                    AdmobUtil.showFullAdver(this);
                    isAdmobShow = true;
                }
            }
        }

        // Rebinds the lock screen service when the user has enabled it but its static running flag
        // is false. This runs whether or not ads were set up.
        if (prefs.getBoolean("VIDEO_LOCKSCREEN", false) && !ExLockScreenService.isRunning) {
            ExLockScreenService.bind(getApplicationContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_apps: {

                new AlertDialog.Builder(this).setTitle(R.string.menu_apps)
                        .setItems(R.array.spinner_apps, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Any index beyond the four known entries falls back to this app's
                                // own package.
                                String pkg = "com.simple.apps.lockscreen.video";
                                switch (which) {
                                    case 0:
                                        pkg = "com.simple.apps.lockscreen.video";
                                        break;
                                    case 1:
                                        pkg = "com.simple.apps.wallpaper";
                                        break;
                                    case 2:
                                        pkg = "com.simple.apps.wallpaper.video";
                                        break;
                                    case 3:
                                        pkg = "com.simple.apps.wallpaper.camera";
                                        break;
                                }
                                goSimpleWallpaper(pkg);
                            }
                        }).setNegativeButton(R.string.btn_name_cancel, null).show();
            }
            return true;

            case R.id.menu_image_bg: {
                // The config is created lazily here, so getCropConfig returns null until this menu
                // item has been chosen once.
                if (mCropParams == null) {
                    mCropParams = new CropConfig(this);
                }

                new AlertDialog.Builder(this).setTitle(R.string.popup_title_select_rate).setItems(R.array.popup_rate_list,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choice 0 clears the aspect ratio and picks an image through
                                // MediaStoreUtil instead of the crop intent. Choice 1 locks the
                                // crop to the screen's width and height. Any other choice keeps
                                // whatever aspect the config already holds.
                                if (which == 0) {
                                    mCropParams.aspectX = 0;
                                    mCropParams.aspectY = 0;
                                    MediaStoreUtil.getImage(BaseActivity.this);
                                } else {
                                    if (which == 1) {
                                        // Example: a 1080 by 1920 screen gives aspectX 1080 and
                                        // aspectY 1920, which is a 9:16 crop.
                                        Point size = DisplayUtil.getScreenSize(BaseActivity.this);
                                        mCropParams.aspectX = size.x;
                                        mCropParams.aspectY = size.y;
                                    }
                                    final Intent intent = CropUtils.buildCropFromGalleryIntent(BaseActivity.this, mCropParams);
                                    startActivityForResult(intent, REQUEST_CROP);
                                }
                            }
                        }).setNegativeButton(R.string.btn_name_cancel, null).create().show();
            }
            return true;

            case R.id.menu_color_bg: {
                selectColor(mColor);
            }
            return true;

            case R.id.menu_making: {
                new AlertDialog.Builder(this).setTitle(R.string.menu_making)
                        .setItems(R.array.spinner_maker, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 1 opens the photo editor; every other index, including 0,
                                // opens the video editor.
                                if (which == 1) {
                                    goSimpleWallpaper("com.simple.apps.photo.editor");
                                } else {
                                    goSimpleWallpaper("com.simple.apps.video.editor");
                                }
                            }
                        }).setNegativeButton(R.string.btn_name_cancel, null).show();
            }
            return true;

            case R.id.menu_privacy_policy:
                try {
                    // A Korean locale gets a separate policy page; every other language gets the
                    // default page.
                    Locale locale = getResources().getConfiguration().locale;
                    String language = locale.getLanguage();

                    Uri uri = Uri.parse("http://privacy.example/2?id=" + getPackageName());
                    if ("ko".equalsIgnoreCase(language)) {
                        uri = Uri.parse("http://privacy.example/1?id=" + getPackageName());
                    }

                    startActivity(new Intent(Intent.ACTION_VIEW, uri));

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // The two link items break instead of returning true, so they also reach the
                // superclass handler below.
                break;

            case R.id.menu_more_apps:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:ExamplePublisher"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public CropConfig getCropConfig() {
        return mCropParams;
    }

    @Override
    public void onImageCanceled() {
    }

    @Override
    public void onImageFailed(String msg) {
    }

    @Override
    public void onImageCropped(final Uri uri, final boolean is_pickup) {
        // Only a picked image is scanned into the gallery and forwarded; otherwise nothing
        // happens.
        if (is_pickup) {
            //갤러리에 저장
            new MediaScanUtil(getApplicationContext(), uri.getPath());

            Intent intent = new Intent();
            intent.setData(uri);
            // Replays the image as a result with request code 102 and RESULT_OK, so a subclass's
            // onActivityResult for that code receives the uri as the intent data.
            onActivityResult(102, Activity.RESULT_OK,
                    intent);
        }
    }

    @Override
    protected void onResume() {
        // The ad helper is refreshed on every resume, before the full-screen ad decision is made.
        AdmobUtil.makeAdver(this);
        // The first resume after onCreate showed the ad only clears the flag. Later resumes show
        // the full-screen ad only while AdmobUtil.isFullAdLoading is set.
        if (isAdmobShow) {
            isAdmobShow = false;
        } else {
            if (AdmobUtil.isFullAdLoading) {
                AdmobUtil.showFullAdver(this, true);
            }
        }
        super.onResume();
    }

    protected void selectColor(int color) {
        pickerDialog = DialogUtil.showColorPicker(this, color, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The layout must contain views with the ids bg and infoScroller, or findViewById
                // returns null here. The confirmed color is saved in mColor and painted on the
                // background, and the info scroller is hidden.
                findViewById(R.id.bg).setBackgroundColor(mColor = pickerDialog.getColor());
                findViewById(R.id.infoScroller).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Example: a press at 0 ms sets isExit, shows the toast and queues the reset for
                // 1000 ms. A second press at 600 ms finishes the activity, while a press at 1200
                // ms starts the cycle again.
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(this, R.string.toast_msg_exit, Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    // Returning false skips the base back handling, so the first press does not
                    // close the screen.
                    return false;
                } else {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onDestroy() {
        // Clears the static loading flag, so no later onResume treats a full-screen ad as still
        // pending.
        AdmobUtil.isFullAdLoading = false;
        AdmobUtil.onDestroy();
        super.onDestroy();
    }

    protected void goSimpleWallpaper(String pkgName) {

        final PackageManager pm = getPackageManager();
        // Scans every installed application for an exact package match. A match with no launch
        // intent only shows a toast and does not open a store page.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo info : packages) {
            if (info.packageName.equals(pkgName)) {
                Intent intent = pm.getLaunchIntentForPackage(info.packageName);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Could not launch", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        // When the app is not installed, its store listing opens through the market scheme; if no
        // app can handle that, the exception is only logged.
        Uri uri = Uri.parse("market://details?id=" + pkgName);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the notice dialog was shown. It returns false for a Korean locale,
     * false after the user has chosen never, and false if anything throws.
     */
    protected boolean goNoti(int msgID, final String url) {
        try {
            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage();

            if (language.equals(Locale.KOREAN.getLanguage())) {
                return false;
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag defaults to true, so the dialog keeps appearing until the never button
            // stores false.
            boolean bool = prefs.getBoolean("noti", true);

            if (bool) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.popup_title_noti);
                builder.setMessage(msgID);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.btn_name_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("noti", false);
                        editor.commit();
                    }
                });
                builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                builder.show();
            }
            return bool;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Asks the user at most once per calendar day to install the video editor, and never asks if
     * it is already installed.
     */
    protected void goDownload() {
        try {
            final PackageManager pm = getPackageManager();

            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : packages) {
                if (info.packageName.equals("com.simple.apps.video.editor")) {
                    return;
                }
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Holds the date of the last answer as yyyyMMdd text in the default locale. It is
            // empty before any answer, which never matches today's date.
            String lastDate = prefs.getString("download", "");

            Date currentDate = new Date();
            DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            final String date = df.format(currentDate);

            // A matching string means the user already answered today. Either button stores
            // today's date, so the next prompt can only come on a later day.
            if (lastDate.equals(date)) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_title_noti);
            // Inserts the new app's name into the download message format.
            builder.setMessage(
                    String.format(Locale.US,
                            getResources().getString(R.string.popup_msg_download),
                            getResources().getString(R.string.new_app_name)));
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.btn_name_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("download", date);
                    editor.commit();
                }
            });
            builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CommonUtil.goMarket(BaseActivity.this, "com.simple.apps.video.editor");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("download", date);
                    editor.commit();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any Wi-Fi, WiMAX, mobile or mobile DUN network is available, connected or
     * connecting, and in the CONNECTED state.
     */
    public static boolean isConnectedNetwork(Context ct) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                // On Android M and later the active network is checked first. If it fails the
                // test, the scan of all networks below still runs, as it does on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        int type = activeNetwork.getType();
                        if ((type == ConnectivityManager.TYPE_WIFI ||
                                type == ConnectivityManager.TYPE_WIMAX ||
                                type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN)
                                && activeNetwork.isAvailable()
                                && activeNetwork.isConnectedOrConnecting()
                                && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
                NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
                if (netInfo != null) {
                    for (int i = 0; i < netInfo.length; i++) {
                        int type = netInfo[i].getType();
                        if ((type == ConnectivityManager.TYPE_WIFI ||
                                type == ConnectivityManager.TYPE_WIMAX ||
                                type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN)
                                && netInfo[i].isAvailable()
                                && netInfo[i].isConnectedOrConnecting()
                                && netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
                // Returns false only when the connectivity service exists and no network
                // qualifies.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing connectivity service or any exception counts as connected, so onCreate then
        // goes on with ad setup instead of showing the offline dialog.
        return true;
    }

}
