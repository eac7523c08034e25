package com.dordevan.base;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.dordevan.R;
import com.dordevan.ui.navbar.HPNavBar;

import java.util.ArrayList;

/**
 * Tabbed screen: a pager with a nav bar of section titles. Subclasses set the content,
 * _pagerAdapter and _sectionTitles before calling super.onCreate.
 */
public class HPViewPagerActivity extends HPFragmentActivity {

	protected ViewPager _pager;
	protected FragmentPagerAdapter _pagerAdapter;
	protected HPNavBar _navbar;
	protected ArrayList<String> _sectionTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_pager = (ViewPager) findViewById(R.id.pager);
		_pager.setAdapter(_pagerAdapter);
		_pager.setOnPageChangeListener(onPageChange);

		_navbar = (HPNavBar) findViewById(R.id.navbar);
		_navbar.pager = _pager;
		_navbar.setSections(_sectionTitles);
	}

	private ViewPager.SimpleOnPageChangeListener onPageChange = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			View item = _navbar.setActive(position);

			// Center the active title in the nav bar's scroller
			HorizontalScrollView scroll = (HorizontalScrollView) _navbar.findViewById(R.id.navscroll);
			if (item != null && scroll != null)
				scroll.smoothScrollTo(item.getLeft() - (scroll.getWidth() - item.getWidth()) / 2, 0);
		}
	};
}
