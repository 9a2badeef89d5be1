/*
 * Answers questions about the device's lock screen and screen layout. A lazily created singleton
 * holds a Context for the instance checks of keyguard security and status bar height. Static
 * helpers work from a Context or ContentResolver passed in. LockType maps the stored lock setting
 * to its own int codes, and isDeviceScreenLocked chooses between the API 23 keyguard check and
 * older setting-based checks.
 */
package com.simple.apps.lockscreen.video.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;

public class LockScreenUtil {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static LockScreenUtil mLockscreenUtilInstance = null ;
	
	private Context mContext = null ;
	
	private LockScreenUtil(){
		mContext = null ;
	}
	
	private LockScreenUtil(Context context){
		mContext = context ;
	}
	
	/**
	 * Only the first call's context is stored; later calls return the same instance whatever
	 * context they pass, and a null first context leaves mContext null.
	 */
	public static LockScreenUtil getInstance(Context context){
		if(mLockscreenUtilInstance == null){
			if(context != null) mLockscreenUtilInstance = new LockScreenUtil(context) ;
			else				mLockscreenUtilInstance = new LockScreenUtil() ;
		}
		
		return mLockscreenUtilInstance ;
	}
	
	/**
	 * True only when the keyguard service exists and, on API 16 or later, reports a secure
	 * keyguard; older versions get false.
	 */
	public boolean isStandardKeyguardState(){
        KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE); 
        
        if (km != null ){
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	        	return km.isKeyguardSecure();
	        }        	
	        else{
	            return false;
	        }
        }
        else{
        	return  false ;
        }
    }
	
	/**
	 * The context must be an Activity. The root view's height is compared with the content view's,
	 * and a gap over 100 px counts as soft keys: 1920 - 1776 = 144 gives true, while a 75 px gap
	 * gives false.
	 */
	public boolean isSoftKeyAvail(Context context){
		
		final boolean[] isSoftkey = new boolean[1];
		
		isSoftkey[0] = false ;
		
		final View activityRootView = ((Activity) context).getWindow()
				.getDecorView().findViewById(android.R.id.content);

		// The check runs now, on the views as they are laid out, so its answer is ready to return.
		ViewTreeObserver.OnGlobalLayoutListener layoutCheck =
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int hightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

	                    if (hightDiff > 100) {
	                        isSoftkey[0] = true;
	                    }
					}
				};
		layoutCheck.onGlobalLayout();
		
		return isSoftkey[0] ;
	}
	
	
	public int getStatusBarHeight() {
		
		int result = 0;
		// The system status_bar_height dimen is looked up by name; an id of 0 means it is absent,
		// and the method then returns 0.
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			result = mContext.getResources().getDimensionPixelSize(resourceId);
		} 
		
		return result;
		
	} 
	
	public static class LockType {
		public static final int SOMETHING_ELSE		= 0;
		public static final int NONE_OR_SLIDER		= 1;
		public static final int FACE_WITH_PATTERN	= 3;
		public static final int FACE_WITH_PIN		= 4;
		public static final int FACE_WITH_SOMETHING_ELSE = 9;
		public static final int PATTERN			= 10;
		public static final int PIN				= 11;
		public static final int PASSWORD_ALPHABETIC	= 12;
		public static final int PASSWORD_ALPHANUMERIC = 13;
		
		private static final String PASSWORD_TYPE_KEY = "lockscreen.password_type";
		
		public static int getCurrent(ContentResolver cr) {
			// The type defaults to PASSWORD_QUALITY_SOMETHING when the key is absent. That case is
			// then told apart only by the pattern flag: 1 gives PATTERN, and anything else gives
			// NONE_OR_SLIDER. Any type not listed below maps to SOMETHING_ELSE.
			long passwordType = Settings.Secure.getLong(cr, PASSWORD_TYPE_KEY, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
			
			if (passwordType == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
				if (Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED, 0) == 1) {
					return LockType.PATTERN;
				} else {
					return LockType.NONE_OR_SLIDER;
				}
			} else if (passwordType == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
				// For weak biometric lock, the backup method is read from key files under the data
				// directory: a non-empty gesture key means pattern, and a non-empty password key
				// means PIN.
				String sysDir = Environment.getDataDirectory().getAbsolutePath();
				
				if (nonEmptyFileExists(sysDir + "/system/gesture.key")) {
					return LockType.FACE_WITH_PATTERN;
				} else if (nonEmptyFileExists(sysDir + "/system/password.key")) {
					return LockType.FACE_WITH_PIN;
				} else {
					return LockType.FACE_WITH_SOMETHING_ELSE;
				}
			} else if (passwordType == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
				return LockType.PASSWORD_ALPHANUMERIC;
			} else if (passwordType == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
				return LockType.PASSWORD_ALPHABETIC;
			} else if (passwordType == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
				return LockType.PIN;
			} else {
				return LockType.SOMETHING_ELSE;
			}
		}
		
		private static boolean nonEmptyFileExists(String path) {
			File file = new File(path);
			
			// A file that exists but has length 0 counts as absent.
			return (file.exists() && file.length() > 0);
		}
	}

	/**
	 * From API 23 the answer is isDeviceSecure; before that, a pattern flag of 1 or a secure
	 * keyguard counts as locked.
	 */
	public static boolean isDeviceScreenLocked(Context context){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return isDeviceLocked(context);
		}else{
			return isPatternSet(context) || isPassOrPinSet(context);
		}
	}

	private static boolean isPatternSet(Context context) {
		ContentResolver cr = context.getContentResolver();
		try
		{
			int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
			return lockPatternEnable == 1;
		}
		catch (Settings.SettingNotFoundException ex){
			// A missing pattern setting counts as no pattern.
			return false;
		}
	}

	private static boolean isPassOrPinSet(Context context){
		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isKeyguardSecure();
	}

	private static boolean isDeviceLocked(Context context){
		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isDeviceSecure();
	}
}
