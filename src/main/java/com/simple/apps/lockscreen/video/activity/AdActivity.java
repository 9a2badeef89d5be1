/*
 * Shows a full-screen ad at most once per hour, based on a stored timestamp, and closes itself as
 * soon as it loses the foreground.
 */
package com.simple.apps.lockscreen.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.simple.apps.lockscreen.video.util.AdmobUtil;

public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFullAdver();
	}
	

	public void onRestart(){
	    super.onRestart();
	}
	
	public void onPause(){
		// Finishing on every pause keeps this screen from staying around once anything covers it.
		finish();
	    super.onPause();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)	{
			case KeyEvent.KEYCODE_BACK:
				// Returning false without calling super skips the base back handling, so the back
				// key does nothing on this screen.
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	//Full adver
	private void showFullAdver() {
		
	    final long currentTime = System.currentTimeMillis();
	    final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    
	    long destroyTime = prefs.getLong("destroyTime", 0);
	    
	    // The first run only records the time and shows no ad, so the earliest ad comes an hour
	    // later.
	    if(destroyTime == 0) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putLong("destroyTime", currentTime);
	    	editor.commit();
	    	
	    } else if(destroyTime < (currentTime - 1 * 60 * 60 * 1000)) {
	    	// One hour is 3,600,000 ms, so a time stored at t allows an ad only once now exceeds t
	    	// + 3,600,000. The timestamp is refreshed only after an ad loads, so a failed load
	    	// retries on the next open.
	    	AdmobUtil.showAdmob(this, new AdmobUtil.OnAdLoadedListener() {
				@Override
				public void OnAdLoaded() {
					SharedPreferences.Editor editor = prefs.edit();
			    	editor.putLong("destroyTime", currentTime);
			    	editor.commit();
	
					Intent intent = new Intent(getApplicationContext(), AdActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
	
				@Override
				public void OnAdFailed() {
				}
			});
	    } 
	}
}
