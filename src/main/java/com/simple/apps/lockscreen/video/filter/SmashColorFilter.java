/*
 * Builds its effect in two RenderScript passes. An edge-detect kernel writes an intermediate
 * allocation shaped like the output bitmap. A blender then mixes the original input with that
 * intermediate in linear-light mode into the output allocation, which is copied to the returned
 * bitmap.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_ImageBlender;
import com.simple.apps.renderscript.ScriptC_ParamEdgeDetectFilter;

public class SmashColorFilter extends IImageFilter {

    @Override
    public Bitmap _process(Context context) {
        // Scratch allocation for the edge pass. It has the output bitmap's size and format, so the
        // blender can combine it pixel by pixel with the input.
        Allocation processedAllocation = Allocation.createFromBitmap(mRS, mBitmapOut);
        ScriptC_ParamEdgeDetectFilter filter = new ScriptC_ParamEdgeDetectFilter(mRS, context.getResources(),
                R.raw.paramedgedetectfilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(processedAllocation);
        filter.set_gThreshold(0.25f);
        filter.set_gK00(1.0f);
        filter.set_gK01(2.0f);
        filter.set_gK02(1.0f);
        filter.set_gDoGrayConversion(0);
        filter.set_gDoInversion(0);
        filter.set_gScript(filter);
        filter.invoke_filter();
        // Only the edge script is stored in mScript; the blender and the scratch allocation are
        // destroyed explicitly below.
        mScript = filter;

        ScriptC_ImageBlender blender = new ScriptC_ImageBlender(mRS, context.getResources(),
                R.raw.imageblender);
        blender.set_gIn1(mInAllocation);
        blender.set_gIn2(processedAllocation);
        blender.set_gOut(mOutAllocation);
        blender.set_gBlendMode(BlendMode.LinearLight);
        blender.set_gMixture(2.5f);
        blender.set_gScript(blender);
        blender.invoke_filter();
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        if (processedAllocation != null) {
            processedAllocation.destroy();
        }
        blender.destroy();
        return mBitmapOut;
    }
}
