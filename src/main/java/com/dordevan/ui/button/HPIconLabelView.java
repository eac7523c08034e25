/*
 * Builds a horizontal row of two TextViews in code: a label, and an icon drawn with the typeface
 * from HPFontUtils.instance().getPictos(). Both constructors run init. When attributes are given,
 * init reads the icon and label text, their sizes and iconAlignLeft from the HPIconLabelView
 * styleable. It then sets light gray text, margins and vertical centering on both views and adds
 * them in an order chosen by that flag. labelView and iconView are public, so callers can change
 * text or style after construction.
 */
package com.dordevan.ui.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.utils.ui.HPFontUtils;
import com.dordevan.utils.ui.HPViewUtils;

public class HPIconLabelView extends LinearLayout
{
	public TextView labelView;
	public TextView iconView;
	
	public HPIconLabelView(final Context context)
	{
		super(context);
		// With no attributes, init skips the styleable block, so both texts stay empty and both
		// sizes stay 0.
		init(null);
	}
	
	public HPIconLabelView(final Context context,final AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}
	
	/**
	 * Initialize and set the params
	 */
	private void init(AttributeSet attrs)
	{
		String iconText = "";
		String labelText = "";
		float iconTextSize = 0;
		float labelTextSize = 0;
		boolean alignLeft = false;
		
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.HPIconLabelView);

			// Indexes into the HPIconLabelView styleable
			iconText = a.getString(R.styleable.HPIconLabelView_iconText);
			// Defaults apply only when the attribute is missing from the XML.
			iconTextSize = a.getDimension(R.styleable.HPIconLabelView_iconTextSize,HPViewUtils.dpToPx(getContext(), 16));
			labelText = a.getString(R.styleable.HPIconLabelView_labelText);
			labelTextSize = a.getDimension(R.styleable.HPIconLabelView_labelTextSize,HPViewUtils.dpToPx(getContext(), 9));
			alignLeft = a.getBoolean(R.styleable.HPIconLabelView_iconAlignLeft,false);

			// The TypedArray must be recycled after the last read and must not be used afterwards.
			a.recycle();
		}
		
		// Create the views
		LinearLayout.LayoutParams params;
		
		// Create the labels text view
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The 5 dp right margin keeps the label apart from whatever follows it.
		params.setMargins(0,0,HPViewUtils.dpToPx(getContext(), 5),0);
		labelView = new TextView(getContext());
		labelView.setLayoutParams(params);
		labelView.setGravity(Gravity.CENTER_VERTICAL);
		labelView.setText(labelText);
		labelView.setTextColor(getContext().getResources().getColor(R.color.lightGray));
		labelView.setTextSize(labelTextSize);
		
		// Create the icons text view
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The icon gets a 1 dp top margin as well as the same 5 dp right margin.
		params.setMargins(0,HPViewUtils.dpToPx(getContext(), 1),HPViewUtils.dpToPx(getContext(), 5),0);
		iconView = new TextView(getContext());
		iconView.setTypeface(HPFontUtils.instance().getPictos());
		iconView.setLayoutParams(params);
		iconView.setGravity(Gravity.CENTER_VERTICAL);
		iconView.setText(iconText);
		iconView.setTextColor(getContext().getResources().getColor(R.color.lightGray));
		iconView.setTextSize(iconTextSize);
		
		// Add the views
		if (alignLeft)
		{
			this.addView(iconView);
			this.addView(labelView);
		}
		else
		{
			this.addView(labelView);
			this.addView(iconView);
		}
		
	}
}
