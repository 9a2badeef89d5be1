/*
 * Applies the threshold RenderScript kernel using a float threshold given at construction. The
 * kernel fills the output allocation, whose pixels are copied into the output bitmap that is
 * returned.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_ThresholdFilter;

public class ThresholdFilter extends IImageFilter {

    private final float mThreshold;

    public ThresholdFilter(float threshold) {
        mThreshold = threshold;
    }

    @Override
    public Bitmap _process(Context context) {
        ScriptC_ThresholdFilter filter = new ScriptC_ThresholdFilter(mRS, context.getResources(),
                R.raw.thresholdfilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        filter.set_gScript(filter);
        // The threshold is passed as given, with no range check in this class.
        filter.set_gThreshold(mThreshold);
        filter.invoke_filter();
        mScript = filter;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        return mBitmapOut;
    }
}
