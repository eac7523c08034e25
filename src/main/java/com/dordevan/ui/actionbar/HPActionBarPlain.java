/*
 * Action bar variant with no setup of its own that makes its logo act as a second back control.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.util.AttributeSet;

import com.dordevan.R;

public class HPActionBarPlain extends HPActionBar {

	public HPActionBarPlain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HPActionBarPlain(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HPActionBarPlain(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		
	}
	
	/**
	 * The layout needs a child with id action_bar_logo; tapping it runs the same listener as the
	 * back button.
	 */
	@Override
	public void showBackButton(OnClickListener listener) {
		super.showBackButton(listener);
		findViewById(R.id.action_bar_logo).setOnClickListener(listener);
	}
	
}
