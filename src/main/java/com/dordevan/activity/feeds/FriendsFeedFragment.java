/*
 * Shows the session's friends feed in a pull-to-refresh list and keeps it current through
 * broadcasts. While the fragment is resumed, one receiver listens for three actions:
 * "CHANGED_FEED" rebinds the adapter to the feed held in HPSessionData, "CHANGED_MYDATA" asks the
 * host activity to update its alerts, and "REFRESH" starts a reload. HPAPI.loadFeed and
 * loadFeedOld only start the requests; the list reads their results from HPSessionData when the
 * matching broadcast arrives. Broadcasts sent while the fragment is paused are not received, so
 * onResume checks the stored feed itself.
 */
package com.dordevan.activity.feeds;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.adapters.list.ListAdapterListener;
import com.dordevan.adapters.list.PostcardAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPFragment;
import com.dordevan.base.HPFragmentActivity;
import com.dordevan.data.HPSessionData;
import com.dordevan.factory.GeneralViewFactory;

import eu.erikw.PullToRefreshListView;

public class FriendsFeedFragment extends HPFragment{

	private PullToRefreshListView _listview;
	private PostcardAdapter _postcardAdapter;
	
	private BroadcastReceiver _broadcastReceiver;
	private IntentFilter _feedFilter;
	private IntentFilter _myDataFilter;
	private IntentFilter _refreshFilter;
	
	// *******************************************************************************
	// Fragment lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver and filters are created once per instance, so every onResume registers the
		// same receiver object that onPause later unregisters.
		_broadcastReceiver = new BroadcastReceiver();
		_feedFilter = new IntentFilter("CHANGED_FEED");
		_myDataFilter = new IntentFilter("CHANGED_MYDATA");
		_refreshFilter = new IntentFilter("REFRESH");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.multi_list_contentview_ptr,
				container, false);	
		
		_postcardAdapter = new PostcardAdapter(getActivity());	
		_postcardAdapter.setListener(_postcardListener);
		// The adapter reads the feed already held in HPSessionData, so a recreated view shows
		// loaded posts without a new request.
		_postcardAdapter.setDataSource(HPSessionData.instance().getFeed());
		_postcardAdapter.messageId = R.string.list_feed_empty;
		
		_listview = (PullToRefreshListView) fragmentView.findViewById(R.id.listview);
		_listview.setOnRefreshListener(onRefreshListener);
		_listview.setEmptyView(new View(container.getContext()));
		// The footer is added as not selectable, so tapping it produces no item click.
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this.getActivity()), null, false);
		_listview.setAdapter(_postcardAdapter);
		_listview.setOnItemClickListener(_postcardAdapter.getPostcardClick(this.getActivity()));
		
		return fragmentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		HPApplication.context().registerReceiver(_broadcastReceiver, _feedFilter);
		HPApplication.context().registerReceiver(_broadcastReceiver, _myDataFilter);
		HPApplication.context().registerReceiver(_broadcastReceiver, _refreshFilter);
		
		HPAPI.loadMe();
		
		// An empty feed means nothing has loaded yet, so the spinner stays until CHANGED_FEED
		// arrives; otherwise the stored feed is redrawn at once.
		if(HPSessionData.instance().getFeed().length() == 0){
			showLoading();
			refresh();
		}else{
			hideLoading();
            _postcardAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		
		_postcardAdapter.imageCache.clearCache();
		// One call removes the receiver from all three filters; it must stay paired with the
		// registration in onResume, because Android throws when unregistering a receiver that is
		// not registered.
		HPApplication.context().unregisterReceiver(_broadcastReceiver);
		super.onPause();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		HPAPI.loadFeed();
	}
	
	// *******************************************************************************
	// Receivers
	private class BroadcastReceiver extends android.content.BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// The branches touch views, so they are posted to the host activity's UI thread;
			// getActivity() is read when the broadcast arrives, between onResume and onPause.
			FriendsFeedFragment.this.getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(action.equals("CHANGED_FEED")){
						FriendsFeedFragment.this.hideLoading();
						FriendsFeedFragment.this._listview.onRefreshComplete();
						FriendsFeedFragment.this._postcardAdapter.setDataSource(HPSessionData.instance().getFeed());
						
						// Only a reload flagged by the REFRESH branch scrolls back to the first
						// row, so appending older posts through loadMoreData keeps the scroll
						// position.
						if(FriendsFeedFragment.this._didRefresh){
							FriendsFeedFragment.this._didRefresh = false;
							FriendsFeedFragment.this._listview.requestFocusFromTouch();
							FriendsFeedFragment.this._listview.setSelection(0);
						}
					}else if(action.equals("CHANGED_MYDATA")){
						HPFragmentActivity activity = (HPFragmentActivity)FriendsFeedFragment.this.getActivity();
						activity.updateAlerts();
					}else if(action.equals("REFRESH")){
						FriendsFeedFragment.this._didRefresh = true;
						FriendsFeedFragment.this.showLoading();
						FriendsFeedFragment.this.refresh();
					}
				}
				
			});	
		}
	}
	
	// *******************************************************************************
	// ListView	
	ListAdapterListener _postcardListener = new ListAdapterListener() {
		
		@Override
		public void loadMoreData() {
			// Older posts arrive through the same CHANGED_FEED broadcast, which hides the spinner
			// shown here.
			showLoading();
			HPAPI.loadFeedOld();
		}
		
		@Override
		public boolean loadedAllData() {
			// Once HPSessionData marks the feed as fully loaded, the adapter stops asking for
			// more.
			return HPSessionData.instance().loadedAllFeed;
		}
	};
}
