/*
 * Strips a view hierarchy of listeners, drawables, tags and other references so the views can be
 * discarded, and destroys any WebView in it. Each entry point unbinds the root itself and then,
 * for a ViewGroup, walks the tree depth-first: every child is unbound and recursed into before its
 * parent's children are removed. Failures are swallowed, so callers get no signal if the walk
 * stops early.
 */
package com.simple.apps.lockscreen.video.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

public class ViewUnbindHelper {

    /**
     * A null view is ignored; an exception anywhere ends the walk silently.
     */
    public static void unbindReferences(View view) {
        if (view != null) {
            try {
                unbindViewReferences(view);
                if (view instanceof ViewGroup) {
                    unbindViewGroupReferences((ViewGroup) view);
                }
            } catch (Exception e) {
                // NOP
            }
        }
    }

    public static void unbindReferences(Activity activity, int viewID) {
        try {
            // A null activity throws into the catch below and an unknown id yields null, so in
            // both cases nothing is unbound.
            View view = activity.findViewById(viewID);
            if (view != null) {
                unbindViewReferences(view);
                if (view instanceof ViewGroup) {
                    unbindViewGroupReferences((ViewGroup) view);
                }
            }
        } catch (Exception e) {
            // NOP
        }
    }

    private static void unbindViewGroupReferences(ViewGroup viewGroup) {
        // The child count is read once; the loop itself does not add or remove children.
        int nrOfChildren = viewGroup.getChildCount();
        for (int i = 0; i < nrOfChildren; i++) {
            View view = viewGroup.getChildAt(i);
            unbindViewReferences(view);
            if (view instanceof ViewGroup) unbindViewGroupReferences((ViewGroup) view);
        }
        try {
            // Children are detached only after all of them were unbound, so each was still
            // reachable from the loop.
            viewGroup.removeAllViews();
        } catch (Exception e) {
            // NOP
        }
    }

    private static void unbindViewReferences(View view) {
        try {
            // Each reset is guarded on its own so one failure does not skip the rest.
            view.setOnClickListener(null);
        } catch (Exception e) { /* NOP */ }
        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Exception e) { /* NOP */ }
        try {
            view.setOnFocusChangeListener(null);
        } catch (Exception e) { /* NOP */ }
        try {
            view.setOnKeyListener(null);
        } catch (Exception e) { /* NOP */ }
        try {
            view.setOnLongClickListener(null);
        } catch (Exception e) { /* NOP */ }
        try {
            view.setOnClickListener(null);
        } catch (Exception e) { /* NOP */ }
        try {
            view.setTouchDelegate(null);
        } catch (Exception e) { /* NOP */ }
        // Detach the background drawable's callback
        Drawable d = view.getBackground();
        if (d != null) {
            try {
                d.setCallback(null);
            } catch (Exception e) { /* NOP */ }
        }
        // Unlike the steps around it, this block has no local catch, so an exception here reaches
        // the caller's handler and stops the remaining walk.
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            Drawable drawable = iv.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            iv.setImageDrawable(null);
        } else if (view instanceof WebView) {
            WebView w = (WebView) view;
            w.destroyDrawingCache();
            // A destroyed WebView cannot be used again, so only pass views that are being
            // discarded.
            w.destroy();
        }
        try {
            view.setBackgroundDrawable(null);
        } catch (Exception e) {
            // NOP
        }
        try {
            view.setAnimation(null);
        } catch (Exception e) {
            // NOP
        }
        try {
            view.setContentDescription(null);
        } catch (Exception e) {
            // NOP
        }
        try {
            view.setTag(null);
        } catch (Exception e) {
            // NOP
        }
    }
}
