/*
 * Produces a soft glow in three chained RenderScript passes: a Gaussian blur of the input, a
 * brightness and contrast pass over the blurred image, and a final kernel that combines the
 * original input with that adjusted copy. The output allocation is reused: it holds the blur first
 * and the final result last, so the passes must run in this order. Two padded float buffers back
 * the blur. An extra allocation shaped like the output bitmap carries the adjusted image between
 * the last two passes.
 */
package com.simple.apps.lockscreen.video.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.renderscript.ScriptC_BrightContrastFilter;
import com.simple.apps.renderscript.ScriptC_GaussianBlurFilter;
import com.simple.apps.renderscript.ScriptC_SoftGlowFilter;

public class SoftGlowFilter extends IImageFilter {

    private final float mSigma;
    private final float mBrightness;
    private final float mContrast;

    /**
     * Border width in pixels on each side. It sizes both float buffers and is also handed to the
     * blur script, so the two must agree. For a 100 by 50 image, each buffer holds 3 * 56 * 106 =
     * 17808 floats.
     */
    private final int mPadding = 3;

    public SoftGlowFilter(float sigma, float brightness, float contrast) {
        mSigma = sigma;
        mBrightness = brightness;
        mContrast = contrast;
    }

    @Override
    public Bitmap _process(Context context) {
        // Three floats per pixel of the image padded on every side
        Allocation gImageWithPaddingBuffer = Allocation.createSized(mRS, Element.F32(mRS),
                3 * (mBitmapIn.getHeight() + mPadding * 2) * (mBitmapIn.getWidth() + mPadding * 2));
        // Same size as the padded buffer; the blur uses it as a second working area.
        Allocation gTempBuffer = Allocation.createSized(mRS, Element.F32(mRS),
                3 * (mBitmapIn.getHeight() + mPadding * 2) * (mBitmapIn.getWidth() + mPadding * 2));

        Allocation processedAllocation = Allocation.createFromBitmap(mRS, mBitmapOut);
        ScriptC_GaussianBlurFilter filter = new ScriptC_GaussianBlurFilter(mRS, context.getResources(),
                R.raw.gaussianblurfilter);
        filter.set_gIn(mInAllocation);
        filter.set_gOut(mOutAllocation);
        filter.set_gPadding(mPadding);
        filter.set_gSigma(mSigma);
        filter.bind_gImageWithPaddingBuffer(gImageWithPaddingBuffer);
        filter.bind_gTempBuffer(gTempBuffer);
        filter.set_gScript(filter);
        filter.invoke_filter();

        ScriptC_BrightContrastFilter filter2 = new ScriptC_BrightContrastFilter(mRS, context.getResources(),
                R.raw.brightcontrastfilter);
        // Reads the blur result before the final pass overwrites mOutAllocation.
        filter2.set_gIn(mOutAllocation);
        filter2.set_gOut(processedAllocation);
        filter2.set_gScript(filter2);
        filter2.set_gBrightnessFactor(mBrightness);
        filter2.set_gContrastFactor(mContrast);
        filter2.invoke_filter();

        ScriptC_SoftGlowFilter filter3 = new ScriptC_SoftGlowFilter(mRS, context.getResources(),
                R.raw.softglowfilter);
        filter3.set_gIn(mInAllocation);
        filter3.set_gProcessedIn(processedAllocation);
        filter3.set_gOut(mOutAllocation);
        filter3.set_gScript(filter3);
        filter3.invoke_filter();
        mScript = filter3;
        mOutAllocation.copyTo(mBitmapOut);
        onDestory();
        if (gImageWithPaddingBuffer != null) {
            gImageWithPaddingBuffer.destroy();
        }
        if (gTempBuffer != null) {
            gTempBuffer.destroy();
        }
        if (processedAllocation != null) {
            processedAllocation.destroy();
        }
        filter2.destroy();
        filter.destroy();
        return mBitmapOut;
    }
}
