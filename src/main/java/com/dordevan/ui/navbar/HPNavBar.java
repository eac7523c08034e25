package com.dordevan.ui.navbar;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.utils.ui.HPViewUtils;

import java.util.ArrayList;

public class HPNavBar extends RelativeLayout
{

	private LinearLayout _navItems;
	private LayoutInflater _inflater;
	private ArrayList<String> _titles;
	private int _activeColor;
	private int _inactiveColor;

	public int itemWidth;
	public ViewPager pager;

	// Width ratio of each nav item
	public static final float WIDTH_RATIO = 0.333333333f;

	public HPNavBar(Context context) {
		super(context);
		init();
	}

	public HPNavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HPNavBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initialize the width of the nav bar items and the colors
	 */
	public void init() {
		// Get the screen width and set the item width accordingly
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// The item width is one third of the display width. For example, 720 px gives 240 before
		// the dpToPx call.
		itemWidth = (int)(display.getWidth() * WIDTH_RATIO);
		itemWidth = HPViewUtils.dpToPx(getContext(), itemWidth);

		_activeColor = getContext().getResources().getColor(R.color.navbarActive);
		_inactiveColor = getContext().getResources().getColor(R.color.navbarInactive);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_inflater = LayoutInflater.from(getContext());
		// setSections depends on _inflater and _navItems, which are set only here. That happens
		// only when the view is inflated from XML with a child of id navitems.
		_navItems = (LinearLayout)findViewById(R.id.navitems);
	}

	/**
	 * Sets up items for each section
	 */
	public void setSections(ArrayList<String> titles) {
		_navItems.removeAllViews();

		_titles = titles;

		// Blank items tagged -1 pad both ends. Child i+1 holds section i, so there are len+2
		// children in all.
		makeTitle(-1);

		final int len = _titles.size();
		for (int i = 0; i < len; i++)
			makeTitle(i);

		makeTitle(-1);
		// After every rebuild the first section starts out selected.
		setActive(0);
	}

	/**
	 * Makes an item for the section bar for a given section index
	 *
	 * @param section The page number
	 */
	private void makeTitle(int section) {
		String s = section == -1 ? "" : _titles.get(section);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View item = _inflater.inflate(R.layout.navbar_item, this, false);
		item.setLayoutParams(params);
		// The tag is the boxed section index. setActive and the click handler both read it back as
		// an Integer.
		item.setTag(section);
		item.setOnClickListener(onTvClick);

		TextView tv = (TextView) item.findViewById(R.id.title);
		tv.setText(s);
		tv.setMinWidth(itemWidth);

		_navItems.addView(item);
	}

	/**
	 * Sets the selected state for a given section index
	 *
	 * @param section The page number
	 * @return The item tagged with the given section
	 */
	public View setActive(int section) {
		TextView tv = null;

		// Apply selected / unselected states
		int len = _navItems.getChildCount();
		for (int i = 0; i < len; i++) {
			View ctr = _navItems.getChildAt(i);
			if (ctr != null)
				tv = (TextView) ctr.findViewById(R.id.title);

			if (tv == null)
				continue;

			if (ctr.getTag() == (Integer) section) {
				tv.setBackgroundResource(R.drawable.nav_bar_selected);
				tv.setTextColor(_activeColor);
			}
			else if ((Integer)ctr.getTag() > section) {
				tv.setBackgroundResource(R.drawable.nav_bar_right);
				tv.setTextColor(_inactiveColor);
			}
			else {
				tv.setBackgroundResource(R.drawable.nav_bar_left);
				tv.setTextColor(_inactiveColor);
			}
		}

		// findViewWithTag compares tags with equals. It returns null when no item carries this
		// section.
		return _navItems.findViewWithTag(section);
	}

	// Handle header tab click
	private OnClickListener onTvClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// pager must be assigned before any item is clicked. Padding items deliver -1 here.
			Integer pageno = (Integer) v.getTag();

			// Change the tab if it's different, else scroll to top
			if (pageno != pager.getCurrentItem())
				pager.setCurrentItem(pageno, true);
			else {
				// This requires the pager's adapter to be a FragmentPagerAdapter. If the page has
				// no view or no R.id.listview, nothing scrolls.
				View curPage = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pageno).getView();
				AbsListView listview = null;
				if (curPage != null)
					listview = (AbsListView) curPage.findViewById(R.id.listview);
				if (listview != null)
					listview.setSelection(0);
			}
		}
	};

}
