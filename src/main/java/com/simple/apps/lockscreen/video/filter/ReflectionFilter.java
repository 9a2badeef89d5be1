/*
 * Runs the reflection RenderScript kernel from the inherited input allocation into the output
 * allocation. A constructor flag picks its axis, and the result is copied into the output bitmap,
 * which is returned.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_ReflectionFilter;

public class ReflectionFilter extends IImageFilter {

    private final boolean mIsHorizontal;

    public ReflectionFilter(boolean isHorizontal) {
        mIsHorizontal = isHorizontal;
    }

    @Override
    public Bitmap _process(Context context) {
        ScriptC_ReflectionFilter filter = new ScriptC_ReflectionFilter(mRS, context.getResources(),
                R.raw.reflectionfilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        // The script global is an int, so the flag is passed as 1 or 0.
        filter.set_gIsHorizontal(mIsHorizontal ? 1 : 0);
        filter.invoke_process();
        mScript = filter;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        return mBitmapOut;
    }
}
