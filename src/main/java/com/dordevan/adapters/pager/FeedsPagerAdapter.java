/*
 * Supplies four pages (Friends, Nearby, Global, More) to a view pager. getSections gives the page
 * titles and sets the page count. getItem creates each page's fragment the first time it is asked
 * for and returns the same instance afterwards. The page change callbacks do nothing.
 */
package com.dordevan.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dordevan.activity.feeds.FriendsFeedFragment;
import com.dordevan.activity.feeds.GlobalFeedFragment;
import com.dordevan.activity.feeds.NearbyFeedFragment;
import com.dordevan.activity.more.MoreFragment;
import com.dordevan.base.HPFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class FeedsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
	private FriendsFeedFragment _friendsFeed;
	private NearbyFeedFragment _nearbyFeed;
	private GlobalFeedFragment _globalFeed;
	private MoreFragment _moreFragment;
	
	/**
	 * Builds a new list on each call, so callers may change it without affecting others.
	 */
	public static ArrayList<String> getSections()
	{
		return new ArrayList<String>(Arrays.asList("Friends", "Nearby", "Global", "More"));
	}
	
	public FeedsPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	@Override
	public void onPageSelected(int arg0) {}
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	
	/**
	 * Always 4, one per section title.
	 */
	public int getCount()
	{
		return getSections().size();
	}
	
	@Override
	public Fragment getItem(int position)
	{
		// Stays null for any position outside 0 to 3.
		HPFragment targetFragment = null;
		
		switch (position)
		{
			case 0:
				// The fragment is kept in a field, so repeated calls for this page return the same
				// instance.
				if (_friendsFeed == null) _friendsFeed = new FriendsFeedFragment();
				targetFragment = _friendsFeed;
				break;
				
			case 1:
				if (_nearbyFeed == null) _nearbyFeed = new NearbyFeedFragment();
				targetFragment = _nearbyFeed;
				break;
				
			case 2:
				if (_globalFeed == null) _globalFeed = new GlobalFeedFragment();
				targetFragment = _globalFeed;
				break;
				
			case 3:
				if (_moreFragment == null) _moreFragment = new MoreFragment();
				targetFragment = _moreFragment;
				break;
		}
		
		return targetFragment;
    }
}
