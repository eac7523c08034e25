/*
 * Row of postcard options whose only behaviour is to open CreateLocationActivity when the
 * location_btn child is tapped. The listener is attached in onFinishInflate, so the bar has to
 * come from a layout that contains that id.
 */
package com.dordevan.activity.create.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.create.CreateLocationActivity;

/**
 * A bar of postcard options, such as choosing the location
 * 
 *
 */
public class CreateOptionsBar extends LinearLayout {

	
	public CreateOptionsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	/**
	 * Only available via programmatic creation
	 * @param context
	 */
	public CreateOptionsBar(Context context) {
		super(context);
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Not cast, so any view type works, but a missing id leaves null and setOnClickListener
		// throws.
		View locationBtn = findViewById(R.id.location_btn);
		locationBtn.setOnClickListener(onLocationPressed);
	}
	
	//////////////////////////////////////////////////////////////
	// Callbacks
	//////////////////////////////////////////////////////////////
	private OnClickListener onLocationPressed = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The Intent is built with the application context but launched from the view's own
			// context, so the new screen starts from the hosting activity.
			getContext().startActivity(new Intent(HPApplication.context(), CreateLocationActivity.class));
		}
		
	};
	
}
