package com.dordevan.activity.create.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

import com.dordevan.activity.create.opengl.CreateRenderer;

/**
 * The GL view the postcard photo is drawn on, kept to the 3:2 postcard shape like PostcardOverlay.
 */
public class PostcardSurface extends GLSurfaceView {

	public PostcardSurface(Context context, AttributeSet attrs) {
		super(context, attrs);

		setEGLContextClientVersion(2);
	}

	/**
	 * The renderer keeps this view so it can ask for frames when the theme or labels change.
	 */
	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);

		if (renderer instanceof CreateRenderer) {
			((CreateRenderer) renderer).surface = this;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		float parentRatio = (float) parentWidth / (float) parentHeight;

		if (parentRatio <= 1.5F) {
			setMeasuredDimension(parentWidth, (int)(parentWidth * 0.6666667F));
		} else {
			setMeasuredDimension((int)(parentHeight * 1.5F), parentHeight);
		}
	}
}
