/*
 * Supplies three pages of a user profile (postcards, followers, friends) to a view pager. The
 * public counts feed the page titles built by getSections, so they must be set before the titles
 * are read. getItem creates each page's fragment on first request and caches it in a field.
 */
package com.dordevan.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dordevan.activity.user.UserFeedFragment;
import com.dordevan.activity.user.UserFollowersFragment;
import com.dordevan.activity.user.UserFriendsFragment;
import com.dordevan.base.HPFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class UserPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
	private UserFeedFragment _feed;
	private UserFollowersFragment _followers;
	private UserFriendsFragment _friends;
	
	/**
	 * Counts shown in the page titles; all start at zero, so titles read "0 Postcards" until they
	 * are set.
	 */
	public int feedCount = 0;
	public int followersCount = 0;
	public int friendsCount = 0;
	
	public String username = "";
	
	/**
	 * Example: feedCount 12 gives the title "12 Postcards".
	 */
	public ArrayList<String> getSections()
	{
		return new ArrayList<String>(Arrays.asList(
			String.format("%d Postcards", feedCount), 
			String.format("%d Followers", followersCount), 
			String.format("%d Friends", friendsCount)));
	}
	
	public UserPagerAdapter(FragmentManager fm)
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
	 * Always 3, as the title list has three entries whatever the counts.
	 */
	public int getCount()
	{
		return getSections().size();
	}
	
	@Override
	public Fragment getItem(int position)
	{
		// Remains null for a position outside 0 to 2.
		HPFragment targetFragment = null;
		
		switch (position)
		{
			case 0:
				// Created once, then the cached instance is returned for this page.
				if (_feed == null) _feed = new UserFeedFragment();
				targetFragment = _feed;
				break;
				
			case 1:
				if (_followers == null) _followers = new UserFollowersFragment();
				targetFragment = _followers;
				break;
				
			case 2:
				if (_friends == null) _friends = new UserFriendsFragment();
				targetFragment = _friends;
				break;
		}
		
		return targetFragment;
    }
}
