/*
 * Applies the relief RenderScript kernel, which takes no parameters, from the inherited input
 * allocation to the output allocation, and returns the output bitmap filled from it.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_ReliefFilter;

public class ReliefFilter extends IImageFilter {

    @Override
    public Bitmap _process(Context context) {
        ScriptC_ReliefFilter filter = new ScriptC_ReliefFilter(mRS, context.getResources(),
                R.raw.relieffilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        // The script gets a reference to itself before filter is invoked.
        filter.set_gScript(filter);
        filter.invoke_filter();
        mScript = filter;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        return mBitmapOut;
    }
}
