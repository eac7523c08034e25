package com.dordevan.base;

import android.support.v4.app.Fragment;

import eu.erikw.PullToRefreshListView;

/**
 * Base of the pages. The loading view belongs to the host activity.
 */
public class HPFragment extends Fragment {

	/** Set by subclasses when a REFRESH starts, so the reload can scroll back to the top. */
	protected boolean _didRefresh = false;

	protected PullToRefreshListView.OnRefreshListener onRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refresh();
		}
	};

	public void refresh() {
	}

	public void showLoading() {
		HPFragmentActivity activity = (HPFragmentActivity) getActivity();
		if (activity != null)
			activity.showLoading();
	}

	public void hideLoading() {
		HPFragmentActivity activity = (HPFragmentActivity) getActivity();
		if (activity != null)
			activity.hideLoading();
	}
}
