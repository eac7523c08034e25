/*
 * Bar of three buttons for the postcard editor, wired up once the layout has been inflated. The
 * source button opens the image source dialog through SystemCamera. The capture button sets the
 * static CreateRenderer.REQUESTED_SAVE flag and broadcasts "POSTCARD_DIRTY". The close button sets
 * CameraActivity.AUTO_FINISH and finishes the hosting activity. The only state these actions touch
 * is static fields on other classes, and the host context must be an Activity.
 */
package com.dordevan.activity.create.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.camera.CameraActivity;
import com.dordevan.activity.create.SystemCamera;
import com.dordevan.activity.create.opengl.CreateRenderer;

/**
 * An interface for manipulating the settings of the postcard
 * 
 *
 */
public class CreateControlBar extends RelativeLayout {

	/**
	 * Assigned in onFinishInflate and null before it.
	 */
	private ImageView _sourceBt;
	private View _doneBt;
    private ImageView _closeBt;

	
	public CreateControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// init is empty, so construction only passes arguments to RelativeLayout.
		init();
	}

	/**
	 * Only available via programmatic creation
	 * @param context
	 */
	public CreateControlBar(Context context) {
		super(context);
		
		init();
	}

    public CreateControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }
	
	/**
	 * Empty on purpose: the buttons are children from the layout and only exist once
	 * onFinishInflate runs.
	 */
	private void init() {

	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The cast needs camera_source to be an ImageView, and a missing id gives null, so setting
		// the listener then throws.
		_sourceBt = (ImageView) findViewById(R.id.camera_source);
		_sourceBt.setOnClickListener(sourceClick);
		
		// Kept as a plain View, so the capture control can be any view type.
		_doneBt = findViewById(R.id.camera_capture);
		_doneBt.setOnClickListener(doneClick);

        _closeBt = (ImageView) findViewById(R.id.camera_close);
        _closeBt.setOnClickListener(closeClick);
		
	}
	
	//////////////////////////////////////////////////////////////
	// Callbacks
	//////////////////////////////////////////////////////////////
	
	/**
	 * Executes the library/viewfinder change
	 */
	private OnClickListener sourceClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view's context must be an Activity, or the cast throws.
			SystemCamera.showImageSourceDialog((Activity)v.getContext());
		}
		
	};
	
	/**
	 * Finalizes the editing and saves out the final image
	 */
	private OnClickListener doneClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The flag is set before the broadcast, so it is already true when any
			// "POSTCARD_DIRTY" receiver runs; no save happens in this method.
			CreateRenderer.REQUESTED_SAVE = true;
            HPApplication.context().sendBroadcast(new Intent("POSTCARD_DIRTY"));
		}
		
	};

    private OnClickListener closeClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Set before finish() so the flag is already true while the activity shuts down.
            CameraActivity.AUTO_FINISH = true;
            ((Activity) getContext()).finish();
        }

    };
	
}
