/*
 * Runs the vignette RenderScript kernel, which takes no parameters here, from the input allocation
 * into the output allocation. It then copies the result into the output bitmap and returns it.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_VignetteFilter;

public class VignetteFilter extends IImageFilter {

    @Override
    public Bitmap _process(Context context) {
        ScriptC_VignetteFilter filter = new ScriptC_VignetteFilter(mRS, context.getResources(),
                R.raw.vignettefilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        filter.set_gScript(filter);
        filter.invoke_filter();
        mScript = filter;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        return mBitmapOut;
    }
}
