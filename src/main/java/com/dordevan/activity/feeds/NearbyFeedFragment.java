/*
 * Lists nearby places from HPSessionData in a pull-to-refresh list. Each resume binds the adapter
 * to the stored nearby data, registers one receiver for "CHANGED_NEARBY", "REFRESH" and
 * "LOCATION_UPDATED", then sends a "LOCATION_UPDATE" broadcast, an action this fragment does not
 * itself listen for. "REFRESH" or "LOCATION_UPDATED" calls HPAPI.loadNearbyPostcards, whose result
 * arrives as "CHANGED_NEARBY" and rebinds the list. The loading state set in onCreate is cleared
 * only by that result.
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
import com.dordevan.adapters.list.NearbyAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPFragment;
import com.dordevan.data.HPSessionData;
import com.dordevan.factory.GeneralViewFactory;

import eu.erikw.PullToRefreshListView;

public class NearbyFeedFragment extends HPFragment{

	private PullToRefreshListView _listview;
	private NearbyAdapter _nearbyAdapter;
	
	private BroadcastReceiver _broadcastReceiver;
	private IntentFilter _nearbyFilter;
	private IntentFilter _refreshFilter;
	private IntentFilter _locationUpdatedFilter;
	
	// *******************************************************************************
	// Fragment lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_broadcastReceiver = new BroadcastReceiver();
		_nearbyFilter = new IntentFilter("CHANGED_NEARBY");
		_refreshFilter = new IntentFilter("REFRESH");
		_locationUpdatedFilter = new IntentFilter("LOCATION_UPDATED");
		
		// Loading is shown before any data exists; only the CHANGED_NEARBY branch hides it.
		showLoading();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.multi_list_contentview_ptr,
				container, false);	
		
		_nearbyAdapter = new NearbyAdapter(getActivity());	
		
		_listview = (PullToRefreshListView) fragmentView.findViewById(R.id.listview);
		_listview.setOnRefreshListener(onRefreshListener);
		_listview.setEmptyView(new View(container.getContext()));
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this.getActivity()), null, false);
		_listview.setAdapter(_nearbyAdapter);
		_listview.setOnItemClickListener(_nearbyAdapter.getPlaceClick(this.getActivity()));
	
		_nearbyAdapter.notifyDataSetChanged();
		
		return fragmentView;
	}
	
	@Override
	public void onResume() {
		// Binding before registration shows any stored nearby data at once, even if no broadcast
		// follows.
		_nearbyAdapter.setDataSource(HPSessionData.instance().getNearby());
		super.onResume();
		
		HPApplication.context().registerReceiver(_broadcastReceiver, _nearbyFilter);
		HPApplication.context().registerReceiver(_broadcastReceiver, _refreshFilter);
		HPApplication.context().registerReceiver(_broadcastReceiver, _locationUpdatedFilter);
		
		// Sent only after the receiver is registered, so a LOCATION_UPDATED broadcast that follows
		// reaches it and triggers a reload.
		HPApplication.context().sendBroadcast(new Intent("LOCATION_UPDATE"));
	}
	
	@Override
	public void onPause() {
		
		_nearbyAdapter.imageCache.clearCache();
		// A single call removes the receiver from all three filters registered in onResume.
		HPApplication.context().unregisterReceiver(_broadcastReceiver);
		super.onPause();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		HPAPI.loadNearbyPostcards();
	}

	private class BroadcastReceiver extends android.content.BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if(action.equals("CHANGED_NEARBY")){	
						
				hideLoading();
				_listview.onRefreshComplete();
				// Every result, including a pull-to-refresh, returns the list to its first row.
				_listview.requestFocusFromTouch();
				_listview.setSelection(0);					
				_nearbyAdapter.setDataSource(HPSessionData.instance().getNearby());
				_nearbyAdapter.notifyDataSetChanged();
				
			}else if(action.equals("REFRESH") || action.equals("LOCATION_UPDATED")){
				// Both a manual refresh and a location change reload the list.
				showLoading();
				refresh();
			}
		}		
	}
}
