package com.dorritix.theme.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that shrinks the image to half size and blurs it with the RenderScript
 * intrinsic blur.
 */
public class BlurTransform extends BitmapTransformation {

    private static final float BITMAP_SCALE = 0.5f;

    private RenderScript mRenderScript;
    private int radius = 22;


    public BlurTransform(Context context) {

        super(context);
        // The application context is used so the shared RenderScript instance does not hold on to
        // an activity.
        mRenderScript = RenderScript.create(context.getApplicationContext());

    }


    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        // Get the image's width / height.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        // Get the size of the scaled bitmap.
        int scaledWidth = Math.round(width * BITMAP_SCALE);
        int scaledHeight = Math.round(height * BITMAP_SCALE);


        // Scale down the bitmap.
        Bitmap copiedBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(copiedBitmap, scaledWidth, scaledHeight, false);

        // Create an Intrinsic Blur Script using the Renderscript
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));

        // Allocate the mRenderScript memory for Input and Output
        Allocation tmpIn = Allocation.createFromBitmap(mRenderScript, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(mRenderScript, outputBitmap);

        // Set the radius of the Blur
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // Allocations and the script are freed on every call; only the RenderScript context is
        // reused.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();

        // Recycle the copies of the original bitmap; the original belongs to Glide's pool
        copiedBitmap.recycle();
        inputBitmap.recycle();

        return outputBitmap;

    }


    /**
     * Every instance is equal, matching the fixed id below, so Glide uses a single cache key for
     * this transformation.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransform;
    }


    @Override
    public String getId() {
        return "BlurTransform_getId";
    }


}
