/*
 * Action bar variant with no setup of its own that makes its title view act as a second back
 * control.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.util.AttributeSet;

import com.dordevan.R;

public class HPActionBarCreateSend extends HPActionBar {
	public HPActionBarCreateSend(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HPActionBarCreateSend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HPActionBarCreateSend(Context context) {
		super(context);
	}

	@Override
	protected void init() {	
	}
	
	/**
	 * The layout needs a child with id title; tapping it runs the same listener as the back
	 * button.
	 */
	@Override
	public void showBackButton(OnClickListener listener) {
		super.showBackButton(listener);
		findViewById(R.id.title).setOnClickListener(listener);
	}
}
