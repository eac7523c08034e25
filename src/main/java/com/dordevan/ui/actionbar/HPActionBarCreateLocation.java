/*
 * Action bar variant whose init does nothing, so it offers only the inherited back button
 * behaviour from the inflated layout.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.util.AttributeSet;

public class HPActionBarCreateLocation extends HPActionBar {

	public HPActionBarCreateLocation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HPActionBarCreateLocation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HPActionBarCreateLocation(Context context) {
		super(context);
	}

	@Override
	protected void init() {	
	}

}
