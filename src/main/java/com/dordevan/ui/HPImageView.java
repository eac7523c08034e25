/*
 * Draws its image shrunk to 97% toward the top centre and, when drawShadow is set and a drawable
 * is present, paints a shadow drawable in a strip under the image. Each invalidate variant raises
 * a flag so the next onDraw re-reads the view size and drawable bounds, which then place the
 * strip. The shadow drawable is loaded once and shared by every instance.
 */
package com.dordevan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dordevan.R;

public class HPImageView extends ImageView {
	public static int 	SHADOW_SIZE = 10;
	private static Drawable shadow = null;
	public boolean drawShadow = false;
	
	public Object altTag;
	
	private int viewHeight, viewWidth, bmpHeight, bmpWidth;
	private int scaledWidth, scaledHeight, blankSpace;
	private float scale;
	
	private Rect clipRect, bmpRect, shadowRect;
	
	public HPImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HPImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public HPImageView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		clipRect = bmpRect = shadowRect = new Rect();
		if(shadow == null) shadow = getContext().getResources().getDrawable(R.drawable.multi_postcard_shadow_sm);
		viewHeight = viewWidth = bmpHeight = bmpWidth = 0;
		scale = 1;
	}
	
	/**
	 * Set by each invalidate override and cleared in onDraw once the cached sizes are refreshed.
	 */
	private boolean _invalidated = false;
	
	@Override
    public void invalidate(Rect rect) {
    	_invalidated = true;
    	super.invalidate(rect);
    }
	
	@Override
    public void invalidateDrawable(Drawable drawable) {
    	_invalidated = true;
    	super.invalidateDrawable(drawable);
    }

	@Override
    public void invalidate(int l, int t, int r, int b) {
        _invalidated = true;
        super.invalidate(l, t, r, b);
    }
    
	@Override
    public void invalidate() {
    	_invalidated = true;
    	super.invalidate();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		
		// The pivot is the top centre, so y=viewHeight maps to 0.97*viewHeight and a shadow drawn
		// at the bottom edge still falls inside the view.
		canvas.scale(0.97f, 0.97f, getWidth()/2, 0);
		

		super.onDraw(canvas);
		
		if(drawShadow && getDrawable() != null) {
			if(_invalidated || viewWidth == 0 || getWidth() != viewWidth || 
			   viewHeight == 0 || getHeight() != viewHeight ) {
				
				_invalidated = false;
				viewWidth  = getWidth();
				viewHeight = getHeight();
				bmpRect    = getDrawable().getBounds();
				bmpWidth   = bmpRect.width();
				bmpHeight  = bmpRect.height();
			}
			
			// Scaled against a 320 px width and capped at 10: width 240 gives 7, width 480 gives
			// 15 and then 10.
			SHADOW_SIZE = Math.min(10*viewWidth/320, 10);
	
			// Taller than wide: the strip spans the bitmap width scaled to full height, centred
			// (view 300x400, bitmap 200x400 gives width 200, offset 50, top 400). Otherwise it
			// spans the view width under the vertically centred image (view 480x320, bitmap
			// 400x200 gives height 240, offset 40, strip 280–290).
			if (viewWidth < viewHeight) {
				scaledWidth = bmpWidth * viewHeight / bmpHeight;
				blankSpace  = (viewWidth - scaledWidth) / 2;
				blankSpace  = Math.max(blankSpace, 0);
				
				shadowRect.top = viewHeight;
				shadowRect.left   = blankSpace;
				shadowRect.bottom = shadowRect.top + SHADOW_SIZE; 
				shadowRect.right  = shadowRect.left + scaledWidth;
				
				scale = 1f - (float)SHADOW_SIZE/viewHeight;
			} else {
				scaledHeight = bmpHeight * viewWidth / bmpWidth;
				blankSpace   = (viewHeight - scaledHeight) / 2;
				blankSpace   = Math.max(blankSpace, 0);
				
				shadowRect.top = blankSpace + scaledHeight;
				shadowRect.left   = 0;
				shadowRect.bottom = shadowRect.top + SHADOW_SIZE;
				shadowRect.right  = shadowRect.left + viewWidth;
				
				scale = 1f - (float)SHADOW_SIZE/scaledHeight;
			}
			
			shadow.setBounds(shadowRect);
			shadow.draw(canvas);
		} 
	}

}
