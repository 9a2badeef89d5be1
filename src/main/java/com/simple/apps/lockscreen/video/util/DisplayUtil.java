/*
 * Measures the display and drives the system bars. getScreenSize reads the full display size in a
 * way that depends on the API level. If the display reports 0x0, it rebuilds the size from the
 * app-area metrics plus the status bar and navigation bar heights. In that fallback it asks
 * hasNavBar, which can itself call getScreenSize, so the two depend on each other. The nested
 * SystemUi holds one view and one flag word and writes the flags back onto the view on every
 * visibility change. The remaining static helpers convert between px, dp and sp, colour the bars,
 * and hide views that stand in for a navigation bar.
 */
package com.simple.apps.lockscreen.video.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class DisplayUtil {
    /**
     * Gets the WindowManager from the Activity's window; the Context overload below gets it as a
     * system service, and the logic is otherwise the same.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        WindowManager wm = activity.getWindow().getWindowManager();
        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        // From P on, getRealMetrics includes both bars; before KitKat, getSize gives only the app
        // area; in between, getRealSize gives the full physical size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            display.getRealMetrics(dm);
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            display.getSize(size);
        } else {
            display.getRealSize(size);
        }

        // Fallback for a display that reports 0x0: the app-area metrics get the bar heights added
        // back. For example, on P with metrics 1080x2160, a status bar of 72 and a navigation bar
        // of 126, the result is 1080x2358.
        if (size.equals(0, 0)) {
            wm.getDefaultDisplay().getMetrics(dm);
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int statusBarHeight = getStatusBarHeight(activity);
                size.y = size.y + statusBarHeight;
            }
            int navigationBarHeight = hasNavBar(activity) ? getNavigationBarHeight(activity) : 0;
            size.y = size.y + navigationBarHeight;
        }

        return size;
    }

    /**
     * A caller whose argument is typed as Activity binds to the overload above, so this one serves
     * Services and other plain Contexts.
     */
    public static Point getScreenSize(Context activity) {
        Point size = new Point();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            display.getRealMetrics(dm);
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            display.getSize(size);
        } else {
            display.getRealSize(size);
        }

        if (size.equals(0, 0)) {
            wm.getDefaultDisplay().getMetrics(dm);
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int statusBarHeight = getStatusBarHeight(activity);
                size.y = size.y + statusBarHeight;
            }
            int navigationBarHeight = hasNavBar(activity) ? getNavigationBarHeight(activity) : 0;
            size.y = size.y + navigationBarHeight;
        }

        return size;
    }

    /**
     * Returns the height of the first cutout rect that does not start at the top edge, or 0.
     */
    public static int getNorchHeight(List<Rect> rects) {
        if (rects != null && rects.size() > 0) {
            for (Rect rect : rects) {
                if (rect.top == 0) continue;
                return rect.height();
            }
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        int height = 0;
        Resources resources = context.getResources();
        // The framework dimen is looked up by name at run time; getIdentifier returns 0 when no
        // such resource exists, and then the method returns 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        // Returns the configured height whether or not a navigation bar is actually shown, so
        // callers gate it with hasNavBar.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * The framework's config_showNavigationBar wins when it exists. Otherwise, from API 17, any
     * gap between the full size and the app area counts as a bar; for example, 1080x2340 against
     * 1080x2214 gives 126 and so true. Below API 17, the answer is true only when the device has
     * neither a menu key nor a back key.
     */
    public static boolean hasNavBar(Activity activity) {
        int resourceId = activity.getResources().getIdentifier(
                "config_showNavigationBar", "bool", "android");
        if (resourceId > 0)
            return activity.getResources().getBoolean(resourceId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = getScreenSize(activity);

            Display display = (activity.getWindow().getWindowManager()).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int outSize = realSize.x - displayMetrics.widthPixels;
            int inSize = realSize.y - displayMetrics.heightPixels;
            return outSize > 0 || inSize > 0;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * Same three-step test as the Activity overload, with the WindowManager taken from the system
     * service.
     */
    public static boolean hasNavBar(Context activity) {
        int resourceId = activity.getResources().getIdentifier(
                "config_showNavigationBar", "bool", "android");
        if (resourceId > 0)
            return activity.getResources().getBoolean(resourceId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = getScreenSize(activity);

            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int outSize = realSize.x - displayMetrics.widthPixels;
            int inSize = realSize.y - displayMetrics.heightPixels;
            return outSize > 0 || inSize > 0;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * Calculate the wide and integer size of the aspect ratio
     */
    public static Point getRatioSize(Point screen, Point ratio) {
        int hValue = Math.min(screen.x, ratio.x);
        int vValue = Math.min(screen.y, ratio.y);

        int hSize = (int) (ratio.x * vValue * 1.0F / ratio.y);

        int vSize = (int) (ratio.y * hValue * 1.0F / ratio.x);

        Point horizontalMode = new Point(hSize, vValue);
        Point verticalMode = new Point(hValue, vSize);
        Point ret = new Point();

        ret = screen.x <= horizontalMode.x && screen.y <= horizontalMode.y
                ? horizontalMode : ret;
        ret = screen.x <= verticalMode.x && screen.y <= verticalMode.y
                ? verticalMode : ret;

        return ret.equals(0, 0) ? ratio : ret;
    }

    /**
     * 根據畫面解析度，讓彈性作選擇是否隱藏狀態列和判斷追加按鍵位置
     */
    public static class SystemUi implements View.OnSystemUiVisibilityChangeListener {

        public enum MODE {
            FULLSCREEN_STRICKY,     //全螢幕
            STATUSBAR_STRICKY,      //全螢幕（排除NavigationBar）
            NAVIGATIONBAR_STRICKY,  //全螢幕（排除StatusBar）
            FULLSCREEN_OVERLAY,     //全螢幕（NavigationBar和StatusBar透明重疊）
            STATUSBAR_OVERLAY,      //全螢幕（NavigationBar和StatusBar透明重疊，並排除NavigationBar）
            NAVIGATIONBAR_OVERLAY,  //全螢幕（NavigationBar和StatusBar透明重疊，並排除StatusBar）
            NONE;                   //顯示NavigationBar和StatusBar
        }

        /**
         * Null until apply runs, and while it is null the listener callback does nothing.
         */
        private View view;
        /**
         * Flag word written to the view on every visibility change; addUiOptions and
         * clearUiOptions edit it.
         */
        private int uiOptions;

        private SystemUi() {
        }

        /**
         * Returns a new instance on each call, so each caller tracks its own view and flags.
         */
        public static SystemUi getInstance() {
            return new SystemUi();
        }

        public SystemUi apply(final MODE mode, Window window, View... paddingViews) {
            // The Window overload works on the decor view, so the flags cover the whole window.
            final View view = window.getDecorView();
            return apply(mode, view, paddingViews);
        }

        public SystemUi apply(final MODE mode, View view, View... paddingViews) {
            this.view = view;

            // Each mode ORs its flags onto the view's current visibility, and NONE clears them; a
            // null mode matches no case and keeps the current visibility unchanged.
            uiOptions = MODE.FULLSCREEN_STRICKY.equals(mode) ? fullscreenStricky(view) :
                    MODE.STATUSBAR_STRICKY.equals(mode) ? statusBarStricky(view) :
                            MODE.NAVIGATIONBAR_STRICKY.equals(mode) ? navigationBarStricky(view) :
                                    MODE.FULLSCREEN_OVERLAY.equals(mode) ? fullscreenOverlay(view) :
                                            MODE.STATUSBAR_OVERLAY.equals(mode) ? statusBarOverlay(view) :
                                                    MODE.NAVIGATIONBAR_OVERLAY.equals(mode) ? navigationBarOverlay(view) :
                                                            MODE.NONE.equals(mode) ? none(view) :
                                                                    view.getSystemUiVisibility();

            // Registering replaces any earlier listener on this view; the flags are then pushed at
            // once, without waiting for a system change.
            view.setOnSystemUiVisibilityChangeListener(this);
            onSystemUiVisibilityChange(0);

            // NONE leaves margins alone; every other mode adds the status bar height to each
            // padding view's top margin, and since the margin is added to each time, applying
            // twice to the same views adds the height twice.
            if (MODE.NONE.equals(mode)) return this;

            int statusBarHeight = getStatusBarHeight(view.getContext());
            // Each padding view's layout params must be MarginLayoutParams, or the cast throws.
            if (paddingViews != null) for (View padding : paddingViews) {
                ((ViewGroup.MarginLayoutParams) padding.getLayoutParams()).topMargin += statusBarHeight;
            }

            return this;
        }

        public int getUiOptions() {
            return uiOptions;
        }

        /**
         * The flag is ORed in and pushed to the view straight away through onResume.
         */
        public void addUiOptions(int flag) {
            uiOptions = uiOptions | flag;
            onResume();
        }

        public void clearUiOptions(int flag) {
            uiOptions = uiOptions & ~flag;
            onResume();
        }

        /**
         * Re-pushes the stored flags; the 0 passed along is ignored.
         */
        public void onResume() {
            onSystemUiVisibilityChange(0);
        }

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if (view != null) view.setSystemUiVisibility(uiOptions);
        }

        private int fullscreenStricky(View view) {
            return view.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN     //使布局在不增加尺寸下來鋪滿狀態列，但內容不會覆蓋
                    | View.SYSTEM_UI_FLAG_FULLSCREEN            //隱藏狀態列
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       //隱藏NavigationBar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;     //設置半透明顯示，滑動會恢復
        }

        private int statusBarStricky(View view) {
            return view.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN     //使布局在不增加尺寸下來鋪滿狀態列，但內容不會覆蓋
                    | View.SYSTEM_UI_FLAG_FULLSCREEN            //隱藏狀態列
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;     //設置半透明顯示，滑動會恢復
        }

        private int navigationBarStricky(View view) {
            return view.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       //隱藏NavigationBar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;     //設置半透明顯示，滑動會恢復
        }

        private int fullscreenOverlay(View view) {
            return view.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; //使布局在不增加尺寸下來鋪滿NavigationBar
        }

        private int statusBarOverlay(View view) {
            return view.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;    //使布局在不增加尺寸下來鋪滿狀態列，但內容不會覆蓋
        }

        private int navigationBarOverlay(View view) {
            return view.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; //使布局在不增加尺寸下來鋪滿NavigationBar
        }

        /**
         * Clears the five flags the other modes set and keeps every other bit of the current
         * visibility.
         */
        private int none(View view) {
            return view.getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_FULLSCREEN
                    & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
    }

    /**
     * Uses the system-wide density from Resources.getSystem, not the metrics of a Context; at
     * density 2.75, 100 px becomes about 36.4 dp.
     */
    public static float DPFromPixel(int pixel) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return pixel / displayMetrics.density;
    }

    public static float PixelFromDP(int DP) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return DP * displayMetrics.density;
    }

    public static float PixelFromDP(float DP) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return DP * displayMetrics.density;
    }

    /**
     * scaledDensity includes the user's font scale, so sp values follow that setting, while dp
     * values do not.
     */
    public static float SPFromPixel(int pixel) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return pixel / displayMetrics.scaledDensity;
    }

    public static float PixelFromSP(int SP) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return SP * displayMetrics.scaledDensity;
    }

    /**
     * Truncates toward zero, whereas getDpToPix rounds by adding 0.5 before the cast; for example,
     * 10 dp at density 2.75 gives 27.5 + 0.5, which is 28 px.
     */
    public static int getPxToDp(Context c, int value) {
        float scale = c.getResources().getDisplayMetrics().density;
        return (int) (value / scale);
    }

    public static int getDpToPix(Context c, double value) {
        double pixel = value * c.getResources().getDisplayMetrics()
                .density;
        return (int) (pixel + 0.5);
    }

    /**
     * 判斷NavigationBar是否佔用畫面空間
     */
    public static boolean hasNavBar(Context activity, WindowManager windowManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * 設置狀態列顏色（API >= 21）
     */
    public static void setStatusBarColor(Window window, int color) {
        // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared, so both flags are set first; any throwable is swallowed
        // and the colour then stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            try {
                window.setStatusBarColor(color);
            } catch (Exception ignore) {
            } catch (Error ignore) {
            }
        }
    }

    /**
     * 設置NavigationBar顏色（API >= 21）
     */
    public static void setNavigationBarColor(Window window, int color) {
        // Same flag setup as the status bar, applied to the navigation bar with
        // FLAG_TRANSLUCENT_NAVIGATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            try {
                window.setNavigationBarColor(color);
            } catch (Exception ignore) {
            } catch (Error ignore) {
            }
        }
    }

    /**
     * 隱藏NavigationSpace
     */
    public static void hideNavigationSpaceIfExists(Activity activity, int... imgNavigationBarIDs) {
        // Only when no navigation bar is detected are the given views set to GONE; ids not found
        // in the layout are skipped.
        if (!hasNavBar(activity, activity.getWindowManager())) {
            for (int imgNavigationBarID : imgNavigationBarIDs) {
                View imgNaVigationBar = activity.findViewById(imgNavigationBarID);
                if (imgNaVigationBar != null) imgNaVigationBar.setVisibility(View.GONE);
            }
        }
    }
}
