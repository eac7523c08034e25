/*
 * Action bar whose camera button opens the create screen, and whose logo also acts as a back
 * control once showBackButton is called.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.create.CreateActivity;

public class HPActionBarGlobal extends HPActionBar {

	public HPActionBarGlobal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HPActionBarGlobal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HPActionBarGlobal(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		// Needs a child with id camera_button in the inflated layout.
		findViewById(R.id.camera_button).setOnClickListener(_cameraClick);
	}
	
	@Override
	public void showBackButton(OnClickListener listener) {
		super.showBackButton(listener);
		findViewById(R.id.action_bar_logo).setOnClickListener(listener);
	}
	
	/**
	 * The intent targets CreateActivity through the application context but is started from this
	 * view's own context.
	 */
	private OnClickListener _cameraClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getContext().startActivity(
					new Intent(HPApplication.context(), CreateActivity.class));
		}
	};
}
