/*
 * Base activity that gives its subclasses a main-looper handler, m_CommonHandler, which acts on
 * the message codes below: it shows toasts, runs one shared progress dialog, refreshes list
 * adapters, shows simple alert dialogs, runs callbacks and handles a two-press exit. SimpleDialog
 * queues itself on that handler when constructed, and SimpleProgress queues start and end messages
 * from show and hide, so both can be used from any thread. A static list tracks every created
 * CommonActivity until its onDestroy, so exitAllActivity can finish them all. On resume the
 * keyguard is checked. If the screen is locked, a receiver waits for ACTION_USER_PRESENT, and
 * onPause unregisters it again.
 */
package com.simple.apps.lockscreen.video.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.util.AdmobUtil;
import com.simple.apps.lockscreen.video.util.StatusBarUtil;
import com.simple.apps.lockscreen.video.util.ViewUnbindHelper;
import com.simple.apps.lockscreen.video.util.media.MediaStoreUtil;

import java.util.ArrayList;

public abstract class CommonActivity extends AppCompatActivity {

	/**
	 * Message codes read by m_CommonHandler. TOAST and EXIT_TOAST carry a String in obj,
	 * PROCESS_START may carry a SimpleProgress, NOTIFY_DATASET_CHANGED carries a ListView id in
	 * arg1 and its ArrayAdapter in obj, SHOW_SIMPLE_DIALOG carries a SimpleDialog, and
	 * ASYNC_HANDLER carries an AsyncHandler.
	 */
	public static final int TOAST = 1;
	public static final int PROCESS_START = 2;
	public static final int PROCESS_END = 3;
	public static final int NOTIFY_DATASET_CHANGED = 4;
	public static final int SHOW_SIMPLE_DIALOG = 5;
	public static final int ASYNC_HANDLER = 6;
	public static final int EXIT_TOAST = 7;
	public static final int EXIT_TOAST_CONFIRM = 8;

	public static final int DEFAULT_POSTDELAY_INTERVAL = 300;
	
	public static final boolean IS_VERSION_CODES_Q_R_OVER_TEST = false ;

	/**
	 * An alert dialog request that is shown by constructing it; no show call exists. It is
	 * displayed only if the given handler handles SHOW_SIMPLE_DIALOG, as m_CommonHandler does.
	 */
	public static class SimpleDialog {
		private String title;
		private String message;
		private DialogInterface.OnClickListener onOkClickListener;
		private DialogInterface.OnClickListener onCancelClickListener;
		private String okButtonTitle;
		private String cancelButtonTitle;

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public String getOkButtonTitle(){
			return okButtonTitle;
		}

		public String getCancelButtonTitle(){
			return cancelButtonTitle;
		}

		public DialogInterface.OnClickListener getOkClickListener() {
			return onOkClickListener;
		}

		public DialogInterface.OnClickListener getCancelClickListener() {
			return onCancelClickListener;
		}

		/**
		 * All fields are set before the message is sent, so the handler reads complete values. The
		 * dialog appears later, when the handler's looper reaches the message, not inside this
		 * constructor.
		 */
		public SimpleDialog(Handler handler, String title, String message, String okButtonTitle, String cancelButtonTitle, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnClickListener onCancelClickListener) {
			this.title = title;
			this.message = message;
			this.okButtonTitle = okButtonTitle;
			this.cancelButtonTitle = cancelButtonTitle;
			this.onOkClickListener = onOkClickListener;
			this.onCancelClickListener = onCancelClickListener;
			handler.sendMessage(Message.obtain(handler, SHOW_SIMPLE_DIALOG, this));
		}
	}

	/**
	 * Handle for the activity's single shared progress dialog. Nothing is shown until show or hide
	 * queues a message, and the Dialog itself is attached when PROCESS_START is handled.
	 */
	public static class SimpleProgress {
		private Handler handler;
		private String title;
		private String message;
		private boolean indeterminate;
		private boolean cancelable;
		private DialogInterface.OnCancelListener onCancelListener;
		private DialogInterface.OnShowListener onShowListener;
		private DialogInterface.OnDismissListener onDismissListener;
		private Object userData;
		private Dialog dialog;

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public Boolean getIndeterminate() {
			return indeterminate;
		}

		public Boolean getCancelable() {
			return cancelable;
		}

		public DialogInterface.OnCancelListener getCancelListener() {
			return onCancelListener;
		}

		public DialogInterface.OnShowListener getShowListener(){
			return onShowListener;
		}
		
		public DialogInterface.OnDismissListener getDismissListener(){
			return onDismissListener;
		}
		
		public Object getUserData(){
			return userData;
		}
		
		public Dialog getDialog() {
			return dialog;
		}

		/**
		 * Stays false until the PROCESS_START message has been handled, because the dialog is only
		 * stored at that point.
		 */
		public boolean isShowing(){
			return dialog != null && dialog.isShowing();
		}
		
		public void setTitle(String title) {
			this.title = title;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setIndeterminate(boolean indeterminate) {
			this.indeterminate = indeterminate;
		}

		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}

		public void setCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
		}
		
		public void setDismissListener(DialogInterface.OnDismissListener onDismissListener) {
			this.onDismissListener = onDismissListener;
		}

		public void setUserData(Object userData) {
			this.userData = userData;
		}
		
		public void setDialog(Dialog dialog){
			this.dialog = dialog;
		}
		
		/**
		 * Only stores the values. The caller must call show, and must pass a handler that handles
		 * PROCESS_START and PROCESS_END.
		 */
		public SimpleProgress(Handler handler, String title, String message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
			this.handler = handler;
			this.title = title;
			this.message = message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;
			this.onCancelListener = onCancelListener;
		}

		@Deprecated
		public void show(){
			handler.sendMessage(Message.obtain(handler, PROCESS_START, this));
		}
		
		/**
		 * The listener is stored before the message is sent, so the handler can attach it to the
		 * dialog it shows.
		 */
		public void show(DialogInterface.OnShowListener onShowListener) {
			this.onShowListener = onShowListener;
			handler.sendMessage(Message.obtain(handler, PROCESS_START, this));
		}
		
		/**
		 * PROCESS_END dismisses the activity's one shared dialog, whichever SimpleProgress opened
		 * it.
		 */
		public void hide() {
			handler.sendMessage(Message.obtain(handler, PROCESS_END, this));
		}
	}

	/**
	 * Callback run on the main looper when an ASYNC_HANDLER message carries it in obj. It receives
	 * that same message, so it can read arg1, arg2 and any other fields the sender set.
	 */
	public interface AsyncHandler {
		void onHandleMessage(Message msg);
	}

	public Menu menu;
	public SharedPreferences prefs = null;

	/**
	 * Used as the cancelable flag of the progress dialog, and reset to false whenever that dialog
	 * is dismissed.
	 */
	public boolean isFullAds = false ;
	
	public boolean isRunning = false ;

	/**
	 * Cleared each time a new progress dialog is built.
	 */
	public boolean isDuplicated = false ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		StatusBarUtil.setStatusBarTransparent(this);

		prefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		prefs = PreferenceManager.getDefaultSharedPreferences(CommonActivity.this);
	  
		// Bound to the main looper, so messages sent from worker threads still touch views and
		// dialogs on the UI thread.
		m_CommonHandler = new Handler(Looper.getMainLooper()) {
			
	        @Override
			public void handleMessage(Message msg) {
	        	switch(msg.what) {
	 			case TOAST: {
	 				try {
		 				// Cancelling the previous toast makes a quick series of toasts replace one
		 				// another instead of queuing up.
		 				if (m_Toast != null) {
		 					m_Toast.cancel();
		 				}
		 				m_Toast = Toast.makeText(CommonActivity.this, (String)msg.obj, Toast.LENGTH_SHORT);
		 				m_Toast.show();
	 				} catch(Exception e) {}
	 				break;
	 			}
	 			case PROCESS_START: {
		 			synchronized(this) {
		 				
		 				try {
			 				// A start that arrives while a dialog is already up keeps that dialog,
			 				// and drops any PROCESS_END still waiting in the queue. For example, a
			 				// hide sent with a delay and then a second show leaves the dialog
			 				// open.
			 				if (m_ProcessDialog != null) {
			 					removeMessages(PROCESS_END) ;
				 				return ;
			 				}
		 				} catch(Exception e) {}
		 				
		 				try {
			 				isDuplicated = false ;
			 				
			 				if (m_ProcessDialog == null) {
				 				m_ProcessDialog = new Dialog(CommonActivity.this);
			 				}
			 				
			 				// A window feature has to be requested before setContentView, so the
			 				// order of these calls matters.
			 				m_ProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			 				m_ProcessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			 				m_ProcessDialog.setContentView(R.layout.progressing);
				 			m_ProcessDialog.setTitle(R.string.popup_msg_processing);
				 			// Resetting the flag here means the next progress dialog is not
				 			// cancelable unless isFullAds is set again first.
				 			m_ProcessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				 				@Override
				 				public void onDismiss (DialogInterface dialog) {
				 					isFullAds = false ;
				 				}
				 			});
				 			m_ProcessDialog.setCancelable(isFullAds);
				 			// A SimpleProgress that sent the start gets this dialog and its show
				 			// listener.
				 			if (msg.obj instanceof SimpleProgress) {
				 				((SimpleProgress) msg.obj).setDialog(m_ProcessDialog);
				 				m_ProcessDialog.setOnShowListener(((SimpleProgress) msg.obj).getShowListener());
				 			}
	 						m_ProcessDialog.show();
		 				} catch(Exception e) {}
		 			}
	 				break;
	 			}
	 			case PROCESS_END: {
		 			synchronized(this) {
		 				try {
			 				// Clearing the field lets the next PROCESS_START build a fresh dialog.
			 				// An end that arrives with no dialog up does nothing.
			 				if (m_ProcessDialog != null) {
			 					m_ProcessDialog.dismiss();
			 					m_ProcessDialog = null;
			 				}
		 				} catch(Exception e) {}
		 			}
	 				break;
	 			}
	 			case NOTIFY_DATASET_CHANGED: {
	 				try {
		 				ListView lv = findViewById(msg.arg1);
		 				ArrayAdapter adapter = (ArrayAdapter)msg.obj;
	
		 				// The adapter is attached only on the first message for this list; later
		 				// messages just refresh it.
		 				if (lv.getAdapter() == null) {
		 					lv.setAdapter(adapter);
		 				}
		 				adapter.notifyDataSetChanged();
	 				} catch(Exception e) {}	
	 				break;
	 			}
	 			case SHOW_SIMPLE_DIALOG: {
	 				// A null listener passed for a button only closes the dialog when that button
	 				// is tapped.
	 				SimpleDialog d = (SimpleDialog)msg.obj;

	 				try {
	 					AlertDialog.Builder s = new AlertDialog.Builder(CommonActivity.this);

	 					s.setTitle(d.getTitle());
	 					s.setMessage(d.getMessage());
						s.setPositiveButton(d.getOkButtonTitle(), d.getOkClickListener());
						s.setNegativeButton(d.getCancelButtonTitle(), d.getCancelClickListener());
						s.show();
	 				} catch(Exception e) {
						e.printStackTrace();
	 				}
	 				break;
	 			}
	 			case ASYNC_HANDLER: {
	 				try {
	 					// Any exception thrown inside the callback is caught and printed, so it
	 					// does not stop the handler.
	 					AsyncHandler ah = (AsyncHandler)msg.obj;
	 					ah.onHandleMessage(msg);
	 				} catch(Exception e) {
						e.printStackTrace();
	 				}
	 				
	 				break;
	 			}
	 			case EXIT_TOAST: {
	 				try {
	 					// Two-press exit. The first EXIT_TOAST shows the text and queues
	 					// EXIT_TOAST_CONFIRM 3000 ms later, and a second EXIT_TOAST that arrives
	 					// while that confirm is still pending finishes the activity. Example: a
	 					// press at 0 s shows the toast, and another press at 1.5 s finishes; a
	 					// press at 4 s instead finds the confirm already handled and shows the
	 					// toast again.
	 					if (hasMessages(EXIT_TOAST_CONFIRM)) {
	 						if (m_ExitToast != null) {
	 			 				m_ExitToast.cancel();
	 			 				m_ExitToast = null ;
	 			 			}
		 					finish();
	 					} else {
	 						m_ExitToast = Toast.makeText(CommonActivity.this, (String)msg.obj, Toast.LENGTH_SHORT);
	 						m_ExitToast.show();
	 	 					sendMessageDelayed(Message.obtain(this, EXIT_TOAST_CONFIRM), 3000L) ;
	 					}
	 				} catch(Exception e) {}
	 				break ;
	 			}
	 			// Runs when the three-second window closes. It only hides the exit toast, which
	 			// ends the window for a second press.
	 			case EXIT_TOAST_CONFIRM: {
	 				try {
	 					if (m_ExitToast != null) {
	 						m_ExitToast.cancel();
	 					}
	 				} catch(Exception e) {}
	 				break ;
	 			}
	        	}
	        }
	    };    

		// Registered only after the handler exists, so exitAllActivity reaches an activity that is
		// fully set up.
		addActivity(this) ;
	}

	/**
	 * Both toasts are cancelled so they do not stay on screen after the activity is closed.
	 */
	public void finish() {
		if (m_Toast != null) {
			m_Toast.cancel();
		}
		
		if (m_ExitToast != null) {
			m_ExitToast.cancel();
		}
		
		System.gc();
		System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
		super.finish();
	}
	
	protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first) {
	    super.onApplyThemeResource(theme, resId, first);
	}
	
	protected void onDestroy() {

		removeActivity(this) ;
		
		// Nothing queued runs after this, and a progress dialog still up is closed.
		m_CommonHandler.removeCallbacksAndMessages(null);
		if (m_ProcessDialog != null) {
			m_ProcessDialog.dismiss();
		}
		
		// Only logs whether a root view exists; the unbinding below runs in either case.
		if (findViewById(getRootViewId()) == null) {
			System.out.println("No view for unbind References");
		} else {
			System.out.println("Detect view for unbind References");
		}
		
		// Release references held by the views under the root view to free memory
		ViewUnbindHelper.unbindReferences(this, getRootViewId());
		
		System.gc();
		
		System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
		
        super.onDestroy();
	}

	/**
	 * The receiver is only registered when onResume found the keyguard locked. Unregistering an
	 * unregistered receiver throws, so the exception is caught.
	 */
	protected void onPause() {
		AdmobUtil.onPause();

		try {
			unregisterReceiver(userPresentReceiver);
		} catch (Exception e) {}


        super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

		// When locked, the receiver defers the hooks until the user unlocks. When not locked,
		// onAutoReleaseLockScreen and then onReleaseLockScreen run at once.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		} else {
			onAutoReleaseLockScreen();
			onReleaseLockScreen();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so only a successful result with this request
		// code reaches MediaStoreUtil.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == 113) {
			MediaStoreUtil.addTreeUri(getApplicationContext(), data);
		}
	}

	public Handler m_CommonHandler;
	public Handler getCommonHandler() {
		return m_CommonHandler;
	}

	public Dialog m_ProcessDialog;
	protected Toast m_Toast;
	protected Toast m_ExitToast;

	public View getRootView() {
		return findViewById(R.id.container);
	}

	/**
	 * Root view unbound in onDestroy; a subclass can override this to name another layout root.
	 */
	protected int getRootViewId() {
		return R.id.container ;
	}
	
	/**
	 * Static, so it spans all activities in the process. It holds each CommonActivity from
	 * onCreate until its onDestroy.
	 */
	private static final ArrayList<Activity> activityList = new ArrayList<>() ;

	public static void addActivity(Activity ac) {
		// Removing first keeps a single entry per activity, moved to the end of the list.
		activityList.remove(ac) ;
		activityList.add(ac) ;
	}

	public static void removeActivity(Activity ac) {
		activityList.remove(ac) ;
	}

	/**
	 * finish does not remove entries itself; that happens in onDestroy, which runs after finish
	 * has returned.
	 */
	public static void exitAllActivity() {
		for (Activity a : activityList) {
			a.finish() ;
		}
	}

	/**
	 * Returns null when the key is absent. prefs is filled in here if onCreate has not set it yet.
	 */
	public String loadString(String key) {
		if (prefs == null) {
			prefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
			prefs = PreferenceManager.getDefaultSharedPreferences(CommonActivity.this);
		}
		
		return prefs.getString(key, null);
	}

	public void saveString(String key, String value) {
		if (prefs == null) {
			prefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
			prefs = PreferenceManager.getDefaultSharedPreferences(CommonActivity.this);
		}
		// commit writes synchronously on the calling thread. A null value removes the key, so
		// loadString returns null for it afterwards.
		SharedPreferences.Editor ed = prefs.edit();
		
		ed.putString(key, value);
		ed.commit();
	}
	
	/**
	 * A notice with a single OK button that only closes it; back and outside taps do not dismiss
	 * it.
	 */
	void alert(String msg) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);

		a.setTitle(R.string.popup_title_noti);
		a.setMessage(msg);
		a.setNegativeButton(R.string.btn_name_ok, null);
		a.setCancelable(false);
		a.create();
		a.show();
	}

	void alert(int msgId) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);

		a.setTitle(R.string.popup_title_noti);
		a.setMessage(msgId);
		a.setNegativeButton(R.string.btn_name_ok, null);
		a.setCancelable(false);
		a.create();
		a.show();
	}

	/**
	 * Returns the dialog already shown, so the caller can dismiss it later.
	 */
	public AlertDialog alert(int msgId, DialogInterface.OnClickListener onOkClickListener) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);
		AlertDialog ad = null ;

		a.setTitle(R.string.popup_title_noti);
		a.setMessage(msgId);
		a.setNegativeButton(R.string.btn_name_ok, onOkClickListener);
		a.setCancelable(false);
		ad = a.create();
		if (ad != null) {
			ad.show();
		}

		return ad ;
	}

	/**
	 * Lists the string-array resource itemId, with the item at index check preselected. Each tap
	 * on an item calls onOkClickListener with that item's index; the only button is Cancel.
	 */
	public void alert(int msgId, int itemId, int check, DialogInterface.OnClickListener onOkClickListener) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);

		a.setTitle(msgId);
		a.setSingleChoiceItems(itemId, check, onOkClickListener);
		a.setCancelable(false);
		a.setNegativeButton(R.string.btn_name_cancel, null);
		a.create();
		a.show();
	}

	/**
	 * builder.show creates and displays a dialog and returns it, so the returned dialog is the one
	 * on screen.
	 */
	AlertDialog confirm (String msg, DialogInterface.OnClickListener onCancelClickListener, DialogInterface.OnClickListener onOkClickListener) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);

		a.setTitle(R.string.popup_title_noti);
		a.setMessage(msg);
		a.setNegativeButton(R.string.btn_name_cancel, onCancelClickListener);
		a.setPositiveButton(R.string.btn_name_ok, onOkClickListener);
		a.setCancelable(false);
		a.create();
		
		return a.show();
	}

	void confirm (int msgId, DialogInterface.OnClickListener onCancelClickListener, DialogInterface.OnClickListener onOkClickListener) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);

		a.setTitle(R.string.popup_title_noti);
		a.setMessage(msgId);
		a.setNegativeButton(R.string.btn_name_cancel, onCancelClickListener);
		a.setPositiveButton(R.string.btn_name_ok, onOkClickListener);
		a.setCancelable(false);
		a.create();
		a.show();
	}

	/**
	 * Same as the other confirm, but the two button labels come from the given string resources.
	 */
	public AlertDialog confirm (int msgId, int negButton, int posButton, DialogInterface.OnClickListener onCancelClickListener, DialogInterface.OnClickListener onOkClickListener) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);

		a.setTitle(R.string.popup_title_noti);
		a.setMessage(msgId);
		a.setNegativeButton(negButton, onCancelClickListener);
		a.setPositiveButton(posButton, onOkClickListener);
		a.setCancelable(false);
		a.create();
		
		return a.show();
	}
	
	/**
	 * Unregisters itself first, so the hooks run once per unlock. Each hook has its own try, so a
	 * failure in onUserReleaseLockScreen still lets onReleaseLockScreen run.
	 */
	protected final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
        		try {
        			unregisterReceiver(userPresentReceiver);
        		} catch (Exception e) {}
        		
        		try {
        			onUserReleaseLockScreen();
        		} catch (Exception e) {}
        		
        		try {
        			onReleaseLockScreen();
        		} catch (Exception e) {}
        	}        
        }
    };

	/**
	 * Runs when the user unlocks after this activity resumed behind the keyguard, before
	 * onReleaseLockScreen.
	 */
	protected void onUserReleaseLockScreen() {}

	/**
	 * Runs after either the user unlock hook or the auto hook, whichever path applied.
	 */
	protected void onReleaseLockScreen() {}
	
	/**
	 * Runs from onResume when the keyguard was not locked, before onReleaseLockScreen.
	 */
	protected void onAutoReleaseLockScreen() {}
}
