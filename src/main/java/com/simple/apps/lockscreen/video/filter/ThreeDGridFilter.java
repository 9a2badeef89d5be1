/*
 * Runs the three-D grid RenderScript kernel with an int size and a float depth fixed at
 * construction. The kernel writes into the output allocation, which is then copied to the output
 * bitmap and returned.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_ThreeDGridFilter;

public class ThreeDGridFilter extends IImageFilter {

    private final int mSize;
    private final float mDepth;

    public ThreeDGridFilter(int size, float depth) {
        mSize = size;
        mDepth = depth;
    }

    @Override
    public Bitmap _process(Context context) {
        ScriptC_ThreeDGridFilter filter = new ScriptC_ThreeDGridFilter(mRS, context.getResources(),
                R.raw.threedgridfilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        filter.set_gScript(filter);
        // Both parameters go to the script as globals before invoke_filter.
        filter.set_gSize(mSize);
        filter.set_gDepth(mDepth);
        filter.invoke_filter();
        mScript = filter;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        return mBitmapOut;
    }
}
