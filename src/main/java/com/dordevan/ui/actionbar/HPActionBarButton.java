/*
 * A button for the action bar made in code: a 1dp full-height divider image with an icon image
 * laid over it, the icon drawable read from the iconImage styled attribute.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordevan.R;
import com.dordevan.utils.ui.HPViewUtils;

public class HPActionBarButton extends RelativeLayout {

	public HPActionBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public HPActionBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public HPActionBarButton(Context context) {
		super(context);
		init(null);
	}
	
	private ImageView dividerView;
	private ImageView iconView;
	
	private void init(AttributeSet attrs)  {
		Drawable iconImage = null;
		if(attrs != null) {
			TypedArray styles = getContext().obtainStyledAttributes(attrs, R.styleable.HPActionBarButton);
			// The icon stays null when the attribute is unset or there are no attrs.
			iconImage = styles.getDrawable(R.styleable.HPActionBarButton_iconImage);
			styles.recycle();
		}
		
		// Added first with no layout rules, so it sits at the left edge and the full-size icon
		// added next draws over it.
		LayoutParams dlp = new LayoutParams(HPViewUtils.dpToPx(getContext(), 1), LayoutParams.MATCH_PARENT);
		dividerView = new ImageView(getContext());
		dividerView.setScaleType(ImageView.ScaleType.FIT_XY);
		dividerView.setImageResource(R.drawable.multi_subtle_divider);
		dividerView.setLayoutParams(dlp);
		addView(dividerView);
		
		LayoutParams ilp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		iconView = new ImageView(getContext());
		// The 10dp left padding, against 5dp on the other sides, keeps the centred icon clear of
		// the divider at the left edge.
		iconView.setPadding(HPViewUtils.dpToPx(getContext(), 10), 
							HPViewUtils.dpToPx(getContext(), 5), 
							HPViewUtils.dpToPx(getContext(), 5), 
							HPViewUtils.dpToPx(getContext(), 5));
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconView.setImageDrawable(iconImage);
		iconView.setLayoutParams(ilp);
		addView(iconView);
	}
	
	
}
