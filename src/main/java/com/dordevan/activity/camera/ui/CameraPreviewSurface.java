package com.dordevan.activity.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * The camera preview. CameraActivity sets the preview size it chose; the view keeps that shape
 * inside the space it is given.
 */
public class CameraPreviewSurface extends SurfaceView {

	public int displayWidth, displayHeight;

	public CameraPreviewSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// The preview is shown turned 90 degrees, so its height runs across the screen
		if (displayWidth > 0 && displayHeight > 0) {
			if (width * displayWidth > height * displayHeight) {
				width = height * displayHeight / displayWidth;
			} else {
				height = width * displayWidth / displayHeight;
			}
		}

		setMeasuredDimension(width, height);
	}
}
