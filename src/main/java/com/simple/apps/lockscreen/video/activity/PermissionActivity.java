/*
 * Gates the activity behind a consent prompt and then a runtime-permission check. On each resume,
 * unless isPassiveChecked is set, it reads the stored "agree" flag. If the flag is "Y" it calls
 * checkPermissions; otherwise it shows a three-button consent dialog whose yes button stores "Y"
 * and requests requiredPermissions. checkPermissions waits 250 ms, uses hasPermissions to request
 * missing permissions or redirect to system settings, and only then checks overlay drawing. The
 * permissionDialog field is shared by the consent and settings prompts, and permission or settings
 * results can lead back into checkPermissions depending on isPassiveChecked.
 */
package com.simple.apps.lockscreen.video.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.simple.apps.lockscreen.video.R;

import java.util.Locale;

public class PermissionActivity extends BaseActivity {

	/**
	 * REQUEST_PERMISSIONS is used both for runtime permission requests and for the settings
	 * screens opened by goSettings. REQUEST_APP_SETTINGS is used only for the fallback app-list
	 * screen.
	 */
	public static final int REQUEST_PERMISSIONS = 168;
    public static final int REQUEST_APP_SETTINGS = 192;

	/**
	 * When true, onResume skips the consent and permission flow, and onRequestPermissionsResult
	 * does not re-check after a denial.
	 */
	public boolean isPassiveChecked = false;
	
	/**
	 * Holds the dialog opened by onResume or goSettings. Each of them dismisses and clears the old
	 * one before making a new one, and hasPermissions reads it to avoid opening a second settings
	 * prompt over a visible one.
	 */
	private AlertDialog permissionDialog = null;

    /**
     * hasPermissions walks this array in order and stops at the first entry that is not granted.
     */
    public final String[] requiredPermissions = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.VIBRATE
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
        // The "agree" flag is set to "Y" only by the consent dialog's yes button.
        if (!isPassiveChecked) {
            String szAgree = loadString("agree");
            if ("Y".equals(szAgree)) {
                this.checkPermissions();
            } else {
                // Resuming again while the dialog is open would otherwise stack a second consent
                // dialog on top of the first.
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }
                // The negative button closes the activity, the neutral one opens the privacy
                // policy, and the positive one records consent and asks for permissions.
                permissionDialog = this.confirm(
                        R.string.popup_msg_agree_msg,
                        R.string.btn_name_no,
                        R.string.menu_privacy_policy,
                        R.string.btn_name_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionActivity.this.finish();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Open the privacy policy page, Korean version for Korean locales
                                try {
                                    Locale  local = PermissionActivity.this.getResources().getConfiguration().locale;
                                    String  language = local.getLanguage();
                                    String  url = "http://policy.example/2?id=" + PermissionActivity.this.getPackageName();

                                    // A Korean locale selects a different policy page; every other
                                    // language keeps the default one.
                                    if ("ko".equalsIgnoreCase(language)) {
                                        url = "http://policy.example/1?id=" + PermissionActivity.this.getPackageName();
                                    }
                                    // Coming back from the browser runs onResume again, which
                                    // shows the consent dialog anew because the flag is still
                                    // unset.
                                    Uri target = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                                    PermissionActivity.this.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is saved before the request, so the next onResume goes
                                // straight to checkPermissions.
                                PermissionActivity.this.saveString("agree", "Y");
                                ActivityCompat.requestPermissions(PermissionActivity.this, PermissionActivity.this.requiredPermissions, REQUEST_PERMISSIONS);
                            }
                        }
                );
                permissionDialog.setTitle(R.string.popup_msg_agree_tit);
            }
        }
		super.onResume();
	}
	
	public void checkPermissions() {
		checkPermissions(requiredPermissions);
	}
	
	/**
	 * The check runs 250 ms later on a Handler tied to the calling thread's looper. Overlay
	 * drawing is checked only once every listed permission is granted, because the early return
	 * stops the run after any prompt.
	 */
	public void checkPermissions(final String[] permissions) {
		
		new Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					try {
                        if (!hasPermissions(permissions, true))
                            return;

                        if (!hasPermissions(new String[] { Manifest.permission.SYSTEM_ALERT_WINDOW }, true)) {
                            goSettings(Manifest.permission.SYSTEM_ALERT_WINDOW, true);
                            return;
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 250);
	}
	
	/**
	 * Passing false makes this a silent check that never opens a dialog or a request.
	 */
	public boolean hasPermissions() {
        return hasPermissions(requiredPermissions, false);
    }
	
	/**
	 * On API 22 and below it returns true without checking anything. Otherwise the first overlay
	 * or write-settings entry returns its own result at once, so later entries are skipped. A
	 * denied runtime permission returns false, and with showRequestDialog set it either requests
	 * the whole array or redirects to settings. For example, if READ_PHONE_STATE is denied and no
	 * rationale is due, all seven entries are requested and false is returned.
	 */
	public boolean hasPermissions(String[] permissions, boolean showRequestDialog) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			for (String permission : permissions) {
                if (Manifest.permission.SYSTEM_ALERT_WINDOW == permission) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and up the app-op is read first. Settings.canDrawOverlays is
                        // the fallback when AppOpsManager is unavailable.
                        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                        boolean allowed;
                        if (appOps == null) {
                            allowed = Settings.canDrawOverlays(this);
                        } else {
                            allowed = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                                    android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
                        }
                        // The app-op can report allowed while adding an overlay still fails, so verify it
                        return allowed ? canDrawOverlays(this) : allowed;
                    }
                    // API 23 to 25 rely on Settings.canDrawOverlays alone.
                    return Settings.canDrawOverlays(this);
                } else if (Manifest.permission.WRITE_SETTINGS == permission) {
                    return Settings.System.canWrite(this);
                } else if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // A rationale is due after an earlier denial. In that case the user is sent to
                    // the app's settings with an explanation, unless a dialog is already showing.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        if (showRequestDialog) {
                            if (permissionDialog == null || !permissionDialog.isShowing()) {
                                this.goSettings(null, true);
                            }
                        }
                    } else {
                        if (showRequestDialog) {
                            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                        }
                    }
                    return false;
                }
            }
		}
		// Reached only when no entry returned early.
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONS:
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum of the first two
                // results is 0 only when both are granted. For example, {0, -1} sums to -1 and
                // moves on to the re-check branch.
                if (grantResults.length > 0 && grantResults[0]+grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else if (!isPassiveChecked) {
                    this.checkPermissions();
                }
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
            case REQUEST_PERMISSIONS:
            // Both settings screens return here; the re-check runs only when isPassiveChecked is
            // true.
            case REQUEST_APP_SETTINGS:
                if (!isPassiveChecked) {} else
                    this.checkPermissions();
                break;
        }
	}
	
	/**
	 * With showInfo, an exit/move dialog comes first: exit closes the activity, and move opens the
	 * settings screen. Without it, settings open directly.
	 */
	private void goSettings(final String permission, boolean showInfo) {
		if (showInfo) {
			if (permissionDialog != null) {
				permissionDialog.dismiss();
				permissionDialog = null;
			}
			permissionDialog = confirm(
					R.string.popup_msg_permission,
					R.string.btn_name_exit, 
					R.string.btn_name_move,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PermissionActivity.this.finish();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goSettings(permission);
						}
					});
		} else {
			goSettings(permission);
		}
	}

	/**
	 * Starts from the app details screen, switching to the overlay or write-settings management
	 * screen when that permission is named. A null permission keeps the app details screen.
	 */
	private void goSettings(final String permission) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		    intent.setData(Uri.parse("package:" + this.getPackageName()));
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
            } else if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
            }
            // Keeps the settings screen out of the recent-apps list and avoids a duplicate
            // instance if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_PERMISSIONS);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_APP_SETTINGS);
		}
	}
	
	/**
	 * On API 26 and up it adds a zero-size, transparent, non-touchable, non-focusable overlay view
	 * and removes it at once. Any exception, or a missing WindowManager, yields false. Below API
	 * 26 it uses Settings.canDrawOverlays on API 23 to 25 and returns true on older versions.
	 */
	private boolean canDrawOverlays(final Activity activity) {
        boolean canDrawOverlays = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Probe by actually adding and removing an invisible overlay view
            try {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    View view = new View(activity);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSPARENT);
                    view.setLayoutParams(params);
                    // addView throws when an overlay cannot be added, and the immediate removal
                    // keeps the probe from staying on screen.
                    wm.addView(view, params);
                    wm.removeView(view);
                } else {
                    canDrawOverlays = false;
                }
            } catch (WindowManager.BadTokenException E) {
                canDrawOverlays = false;
                E.printStackTrace();
            } catch (WindowManager.InvalidDisplayException E) {
                canDrawOverlays = false;
                E.printStackTrace();
            } catch (Exception E) {
                canDrawOverlays = false;
                E.printStackTrace();
            }
        } else {
            canDrawOverlays = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.canDrawOverlays(activity) : true;
        }
        return canDrawOverlays;
    }

    /**
     * Builds a non-cancelable two-button dialog, so back or an outside tap cannot close it, and
     * shows it at once. It returns the dialog so callers can keep it in permissionDialog.
     */
    @Override
	public AlertDialog confirm(int msgResID, int btnCancelId, int btnOkId,
            OnClickListener cancelListner, OnClickListener okListner) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_noti);
		builder.setMessage(msgResID);
		builder.setNegativeButton(btnCancelId, cancelListner);
		builder.setPositiveButton(btnOkId, okListner);
		builder.setCancelable(false);
		
		AlertDialog alertDlg = builder.create();
		if (alertDlg != null) {
			alertDlg.show();
		}
		return alertDlg;
	}

    /**
     * This is the three-button form with a neutral button in the middle. onResume replaces its
     * default title after it is shown.
     */
    public AlertDialog confirm(int msgResID, int btnCancelId, int btnNuetralId, int btnOkId,
                               OnClickListener cancelListner, OnClickListener nuetralListner, OnClickListener okListner) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_noti);
		builder.setMessage(msgResID);
		builder.setNegativeButton(btnCancelId, cancelListner);
		builder.setNeutralButton(btnNuetralId, nuetralListner);
		builder.setPositiveButton(btnOkId, okListner);
		builder.setCancelable(false);
		
		AlertDialog alertDlg = builder.create();
		if (alertDlg != null) {
			alertDlg.show();
		}
		return alertDlg;
	}
}
