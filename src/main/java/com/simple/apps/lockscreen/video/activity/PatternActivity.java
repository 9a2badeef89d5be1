/*
 * Screen that sets or clears the lock-screen pattern stored under LOCKSCREEN_PATTERN in shared
 * preferences. The pattern view's listener keeps the last completed drawing in tempString, and the
 * Confirm button moves through states held in patternPrefer and patternString. If a saved pattern
 * exists, the drawing must match it before it is deleted and entry of a new one begins. Otherwise
 * the first confirmed drawing is kept, and a second matching drawing saves it and closes the
 * screen. After a save or delete, a running ExLockScreenService is unbound and bound again only
 * when VIDEO_LOCKSCREEN is true.
 */
package com.simple.apps.lockscreen.video.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.service.ExLockScreenService;
import com.simple.apps.lockscreen.video.util.AdmobUtil;

import java.util.List;

public class PatternActivity extends CommonActivity {

	/**
	 * First drawing of the new pattern, waiting to be repeated. It is null until the first confirm
	 * succeeds.
	 */
	private String patternString;
	/**
	 * Saved pattern loaded in onCreate. It is null when none is stored, or after the user has
	 * verified and deleted it.
	 */
	private String patternPrefer;
	/**
	 * Last completed drawing, or null if none has been drawn since the last reset.
	 */
	private String tempString;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern);

		Toolbar toolBar = findViewById(R.id.toolBar);

		toolBar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);
		setSupportActionBar(toolBar);

		ActionBar ab = getSupportActionBar();

		ab.setHomeButtonEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		TextView toolBarTitleView = toolBar.findViewById(R.id.txt_title);
		String pageTitle = getResources().getString(R.string.menu_lockscreen_pattern);

		toolBarTitleView.setText(pageTitle) ;
		toolBarTitleView.setVisibility(View.GONE) ;

		// A null value means no pattern is stored, so the screen starts in new-pattern mode.
		patternPrefer = loadString("LOCKSCREEN_PATTERN");

		if (patternPrefer == null) {
			((TextView)findViewById(R.id.text_pattern)).setText(R.string.text_newer_pattern_draw);
		} else {
			((Button)findViewById(R.id.btnConfirm)).setText(R.string.btn_name_init);
		}

		final PatternLockView patternLockView = findViewById(R.id.pattern_lock_view);

		patternLockView.addPatternLockListener(new PatternLockViewListener() {
			@Override
			public void onStarted() {}

			@Override
			public void onProgress(List<PatternLockView.Dot> progressPattern) {}

			@Override
			public void onComplete(List<PatternLockView.Dot> pattern) {

				tempString = PatternLockUtils.patternToString(patternLockView, pattern);

				// A single dot does not count as a pattern
				if (tempString != null && tempString.length() == 1) {
					tempString = null;
				}
			}

			@Override
			public void onCleared() {}
		});
	}

	@Override
	public void onResume() {

		AdmobUtil.makeAdver(this);

		super.onResume();
	}

	public void onClick(View view) {

		int id = view.getId();

		// Once a first drawing has been accepted, this button reads Cancel and closes the screen;
		// before that it only clears the current drawing.
		if (id == R.id.btnRetry) {

			if (patternString != null) {
				finish();
			}

			tempString = null;

			((PatternLockView)findViewById(R.id.pattern_lock_view)).clearPattern();
		}

		if (id == R.id.btnConfirm) {

			TextView textPattern = findViewById(R.id.text_pattern);

			if (patternPrefer != null) {

				// A null tempString never equals the saved pattern, so pressing Confirm without
				// drawing also shows the failure text.
				if (!patternPrefer.equals(tempString)) {
					textPattern.setText(R.string.text_saved_pattern_fail);
					((PatternLockView)findViewById(R.id.pattern_lock_view)).setViewMode(PatternLockView.PatternViewMode.WRONG);

					return;
				}

				textPattern.setText(R.string.text_newer_pattern_draw);
				((Button)findViewById(R.id.btnConfirm)).setText(R.string.btn_name_continue);

				patternPrefer = null;
				patternString = null;
				// The drawing of the old pattern is not taken as the first new one.
				tempString = null;

				// Storing null removes the key, so the next loadString returns null.
				saveString("LOCKSCREEN_PATTERN", null);

				if (ExLockScreenService.isRunning) {
					ExLockScreenService.unbind(getApplicationContext());

					if (prefs.getBoolean("VIDEO_LOCKSCREEN", false)) {
						ExLockScreenService.bind(getApplicationContext());
					}
				}
			} else if (patternString == null) {

				// With no valid drawing yet, Confirm does nothing but clear the view below.
				if (tempString != null) {
					patternString = tempString;
					tempString = null;
					textPattern.setText(R.string.text_newer_pattern_ok);
					((Button)findViewById(R.id.btnRetry)).setText(R.string.btn_name_cancel);
					((Button)findViewById(R.id.btnConfirm)).setText(R.string.btn_name_ok);
				}
			} else {

				// On a mismatch, patternString is kept so the user can draw the repeat again.
				if (!patternString.equals(tempString)) {
					textPattern.setText(R.string.text_newer_pattern_fail);
					((PatternLockView)findViewById(R.id.pattern_lock_view)).setViewMode(PatternLockView.PatternViewMode.WRONG);

					return;
				}

				saveString("LOCKSCREEN_PATTERN", patternString);

				if (ExLockScreenService.isRunning) {
					ExLockScreenService.unbind(getApplicationContext());

					if (prefs.getBoolean("VIDEO_LOCKSCREEN", false)) {
						ExLockScreenService.bind(getApplicationContext());
					}
				}

				// Skipped on both mismatch branches, which return early so the wrong drawing stays
				// shown in WRONG mode.
				finish();
			}

			((PatternLockView)findViewById(R.id.pattern_lock_view)).clearPattern();
		}
	}
}
