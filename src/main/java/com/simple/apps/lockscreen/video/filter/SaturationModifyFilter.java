/*
 * Adjusts saturation with a RenderScript kernel. The factor fixed at construction is set as a
 * script global, the kernel writes the output allocation, and that allocation is copied into the
 * returned output bitmap.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_SaturationModifyFilter;

public class SaturationModifyFilter extends IImageFilter {

    private final float mSaturationFactor;

    /**
     * With no argument the factor defaults to 0.5.
     */
    public SaturationModifyFilter() {
        this(0.5f);
    }

    public SaturationModifyFilter(float saturationFactor) {
        mSaturationFactor = saturationFactor;
    }

    @Override
    public Bitmap _process(Context context) {
        ScriptC_SaturationModifyFilter filter = new ScriptC_SaturationModifyFilter(mRS, context.getResources(),
                R.raw.saturationmodifyfilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        filter.set_gSaturationFactor(mSaturationFactor);
        filter.set_gScript(filter);
        filter.invoke_filter();
        mScript = filter;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        return mBitmapOut;
    }
}
