/*
 * Sharpens with the sharp RenderScript kernel, using a step value given at construction. The
 * kernel writes into the output allocation, which is copied to the returned output bitmap.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_SharpFilter;

public class SharpFilter extends IImageFilter {

    private final float mStep;

    public SharpFilter(float step) {
        mStep = step;
    }

    @Override
    public Bitmap _process(Context context) {
        ScriptC_SharpFilter filter = new ScriptC_SharpFilter(mRS, context.getResources(),
                R.raw.sharpfilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        // All globals, including the step, are set before invoke_filter runs the kernel.
        filter.set_gStep(mStep);
        filter.set_gScript(filter);
        filter.invoke_filter();
        mScript = filter;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        return mBitmapOut;
    }
}
