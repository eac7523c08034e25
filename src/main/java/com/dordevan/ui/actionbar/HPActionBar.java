/*
 * Base for the action bars, a RelativeLayout that runs the subclass init after inflation, when
 * children can be found by id. Each subclass can widen showBackButton to route more views to the
 * same listener.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dordevan.R;

public abstract class HPActionBar extends RelativeLayout {
	public HPActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HPActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HPActionBar(Context context) {
		super(context);
	}
	
	/**
	 * Called from onFinishInflate, so implementations may look up children from the inflated
	 * layout.
	 */
	protected abstract void init();
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}
	
	/**
	 * Needs a child with id action_bar_back; it is made visible and given the listener.
	 */
	public void showBackButton(OnClickListener listener) {
		findViewById(R.id.action_bar_back).setVisibility(VISIBLE);
		findViewById(R.id.action_bar_back).setOnClickListener(listener);
	}
}
