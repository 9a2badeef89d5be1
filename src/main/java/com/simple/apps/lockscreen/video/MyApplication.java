/*
 * Tracks which activity is current and whether the app is in the foreground, using one lifecycle
 * callback object registered at startup. On create, start and resume, the callbacks update a
 * static weak reference and their own strong activity field. They also count started-minus-stopped
 * activities to set the shared status. Other code reads this state through the static or instance
 * getters, and get(Context) returns the instance only when the application context is this class.
 */
package com.simple.apps.lockscreen.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;

public class MyApplication extends MultiDexApplication {

	private static WeakReference<Activity> reference;
	private MyActivityLifecycleCallbacks callbacks;
	private Handler handler = new Handler(Looper.getMainLooper());
	public enum AppStatus {
		BACKGROUND,             // 앱이 백그라운드에 있을 때
		RETURNED_TO_FOREGROUND, // 백그라운드에서 포그라운드 되었을 때
		FOREGROUND;             // 포그라운드 일 때
	}

	private AppStatus mAppStatus = AppStatus.BACKGROUND;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Multidex is installed here, before onCreate, so that classes in secondary dex files can
		// load.
		MultiDex.install(base);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The callbacks are kept in a field so getActivity can read the last activity they saw;
		// before onCreate runs, getActivity returns null.
		registerActivityLifecycleCallbacks(callbacks = new MyActivityLifecycleCallbacks());
	}
	public static Activity getReferenceActivity() {
		return (reference != null) ? reference.get() : null;
	}

	public static boolean hasReferenceActivity() {
		return reference != null && reference.get() != null;
	}

	public Activity getActivity() {
		return callbacks != null ? callbacks.getActivity() : null;
	}

	public static MyApplication get(Context context) {
		if(context != null && context.getApplicationContext() instanceof MyApplication) {
			return (MyApplication) context.getApplicationContext();
		}
		return null;
	}

	public Handler getHandler() {
		if(handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
	public AppStatus getAppStatus() {
		return mAppStatus;
	}

	public boolean isForeground() {
		// This relies on BACKGROUND being declared first: RETURNED_TO_FOREGROUND and FOREGROUND
		// both have a higher ordinal, so both count as foreground.
		return this.mAppStatus.ordinal() > AppStatus.BACKGROUND.ordinal();
	}

    public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    	
    	private Activity activity;
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        	reference = new WeakReference<Activity>(activity);
            this.activity = activity;
        }

        @Override
		public void onActivityStarted(Activity activity) {
        	reference = new WeakReference<Activity>(activity);
            this.activity = activity;
            // Example: the first activity starts, running becomes 1 and the status is
            // RETURNED_TO_FOREGROUND. It opens a second activity, which starts at 2 and gives
            // FOREGROUND. The first then stops, running drops back to 1, and the status stays
            // FOREGROUND.
            if (++running == 1) {
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            } else if (running > 1) {
                mAppStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
		public void onActivityResumed(Activity activity) {
        	reference = new WeakReference<Activity>(activity);
            this.activity = activity;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The status becomes background only when the count reaches zero, that is, when every
            // started activity has stopped.
            if (--running == 0) {
                    mAppStatus = AppStatus.BACKGROUND;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        public Activity getActivity() {
            return activity;
        }
    }
}
