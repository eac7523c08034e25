/*
 * ImageView that holds a postcard overlay bitmap and sizes itself to a 3:2 box. loadImage swaps in
 * a bitmap from HPIOUtils on the UI thread, first releasing the old one through destroy. If
 * loading yields null, a blank 720x480 bitmap is used instead. getBitmap hands the current bitmap
 * to callers, and onMeasure fits the largest 3:2 rectangle inside the size the parent offers.
 */
package com.dordevan.activity.create.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dordevan.utils.io.HPIOUtils;

public class PostcardOverlay extends ImageView {

    public PostcardOverlay(Context context) {
        super(context);
    }

    public PostcardOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostcardOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns before the image changes; the swap runs later on the UI thread, and the context must
     * be an Activity.
     */
    public void loadImage(final String path) {

        // Since this has to happen on the UI thread
        ((Activity)getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The old bitmap is recycled before the new one is decoded, so the two are never
                // held at once.
                destroy();


                // Now we can load the new image
                Bitmap bmp = HPIOUtils.loadImage(path);
                // A new ARGB_8888 bitmap starts fully transparent, and 720x480 is the same 3:2
                // shape onMeasure enforces.
                if (bmp == null) bmp = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);     // transparent bitmap
                setImageBitmap(bmp);
            }

        });

    }

    /**
     * Returns null with no drawable; a drawable that is not a BitmapDrawable makes the cast throw.
     */
    public Bitmap getBitmap() {
        return this.getDrawable() == null ? null : ((BitmapDrawable) this.getDrawable()).getBitmap();

    }

    // Constrain drawable to postcard dimensions
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 1080x1920 parent has ratio 0.5625, giving 1080x720; a 1920x1080 parent has
        // ratio 1.78, giving 1620x1080.
        float parentRatio = (float) parentWidth / (float) parentHeight;

        // A zero height makes the float ratio Infinity, which takes the else branch with width 0.
        if (parentRatio <= 1.5F) {
            int newHeight = (int)(parentWidth * 0.6666667F);
            setMeasuredDimension(parentWidth, newHeight);
        } else {
            int newWidth = (int)(parentHeight * 1.5F);
            setMeasuredDimension(newWidth, parentHeight);
        }
        this.requestLayout();
    }

    /**
     * The image is cleared before recycle() so the view never draws a recycled bitmap; any
     * exception, such as a non-bitmap drawable failing the cast, is printed and ignored.
     */
    public void destroy() {
        try {
            BitmapDrawable oldDrawable = (BitmapDrawable)getDrawable();
            if (oldDrawable != null) {
                Bitmap oldBitmap = oldDrawable.getBitmap();
                if (oldBitmap != null) {
                    this.setImageBitmap(null);
                    oldBitmap.recycle();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
