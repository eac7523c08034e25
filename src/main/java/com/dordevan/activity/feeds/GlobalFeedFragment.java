/*
 * Shows popular or newest postcards two per row in a pull-to-refresh list, with a radio bar
 * choosing the source. The checked radio button decides each load: refresh and loadCurrentFeedOld
 * call the popular or newest HPAPI method. The receiver applies "CHANGED_POPULAR" or
 * "CHANGED_NEWEST" only when it matches the checked button, so results for the other tab are
 * ignored. A touch listener records the last touch x, and the click handler uses it to tell which
 * card in a row was tapped. The receiver is registered in onResume and removed in onPause.
 */
package com.dordevan.activity.feeds;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.adapters.grid.GlobalAdapter;
import com.dordevan.adapters.grid.GridAdapterListener;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPFragment;
import com.dordevan.data.HPSessionData;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.ui.HPViewUtils;

import eu.erikw.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalFeedFragment extends HPFragment {

	private PullToRefreshListView _listview;
	private RadioButton _popularButton;
	private RadioButton _newestButton;
	private RadioGroup _bottomBar;
	/**
	 * X position of the latest touch on the list, in pixels, compared against half of
	 * _displayWidth in onItemClick.
	 */
	private float _xPos;
	private int _displayWidth;
	
	private GlobalAdapter _globalAdapter;
	
	private BroadcastReceiver _broadcastReceiver;
	private IntentFilter _popularFilter;
	private IntentFilter _newestFilter;
	private IntentFilter _refresh;
	
	// *******************************************************************************
	// Fragment lifecycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.global, container, false);
		
		// onCreateView can run more than once for one instance; the null checks keep the same
		// receiver object that onPause unregisters.
		if(_broadcastReceiver == null) _broadcastReceiver = new BroadcastReceiver();
		if(_popularFilter == null) _popularFilter = new IntentFilter("CHANGED_POPULAR");
		if(_newestFilter == null) _newestFilter = new IntentFilter("CHANGED_NEWEST");
		if(_refresh == null) _refresh = new IntentFilter("REFRESH");
		
		_globalAdapter = new GlobalAdapter(getActivity());
		// The adapter starts on the session's popular list until a broadcast supplies data for the
		// checked tab.
		_globalAdapter.setDataSource(HPSessionData.instance().getPopular());
		_globalAdapter.setListener(gridviewListener);
		
		_listview = (PullToRefreshListView) fragmentView.findViewById(R.id.listview);
		_listview.setOnRefreshListener(onRefreshListener);
		_listview.setEmptyView(new View(container.getContext()));
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this.getActivity()), null, false);
		_listview.setOnItemClickListener(onItemClick);
		_listview.setOnTouchListener(onListTouchListener);
		
		_listview.setAdapter(_globalAdapter);
		
		_bottomBar = (RadioGroup)fragmentView.findViewById(R.id.bottom_bar);
		_bottomBar.setOnCheckedChangeListener(_onFilterChanged);
		
		_popularButton = (RadioButton)_bottomBar.findViewById(R.id.popular);
		_newestButton = (RadioButton)_bottomBar.findViewById(R.id.newest);
		
		// loadCurrentFeed reads _bottomBar and both buttons, so it must run after they are looked
		// up; if no button is checked, refresh sends no request.
		loadCurrentFeed();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The left/right split in onItemClick uses the full screen width, which matches the list
		// only while it spans the whole display.
		_displayWidth = displaymetrics.widthPixels;
		
		return fragmentView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		if(_listview != null){
			HPViewUtils.fixBackgroundRepeat(_listview);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		HPApplication.context().registerReceiver(_broadcastReceiver, _popularFilter);
		HPApplication.context().registerReceiver(_broadcastReceiver, _newestFilter);
		HPApplication.context().registerReceiver(_broadcastReceiver, _refresh);
	}
	
	@Override
	public void onPause() {
		
		_globalAdapter.imageCache.clearCache();
		HPApplication.context().unregisterReceiver(_broadcastReceiver);
		super.onPause();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// getCheckedRadioButtonId returns -1 when nothing is checked, which matches neither
		// button, so no load starts.
		int checkedButton = _bottomBar.getCheckedRadioButtonId();
		
		if(checkedButton == _popularButton.getId() ){
			HPAPI.loadPopularPostcards();
		}else if(checkedButton == _newestButton.getId()){
			HPAPI.loadNewestPostcards();
		}
	}
	
	// *******************************************************************************
	// Load Feeds
	private void loadCurrentFeed(){
		showLoading();
		refresh();
	}
	
	private void loadCurrentFeedOld(){
		showLoading();
		// Clearing _didRefresh lets the older cards be appended without the broadcast handler
		// jumping back to the first row.
		_didRefresh = false;
		_listview.setSelected(false);
		int checkedButton = _bottomBar.getCheckedRadioButtonId();
		
		if(checkedButton == _popularButton.getId() ){
			HPAPI.loadPopularPostcardsOld();
		}else if(checkedButton == _newestButton.getId()){
			HPAPI.loadNewestPostcardsOld();
		}
	}
	
	// *******************************************************************************
	// ListView
	private RadioGroup.OnCheckedChangeListener _onFilterChanged = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedButtonId) {
			// Switching tabs marks a refresh so the new list is shown from its first row once its
			// broadcast arrives.
			_didRefresh = true;
			loadCurrentFeed();
		}
	};
	
	private View.OnTouchListener onListTouchListener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View view , MotionEvent motionEvent){
	    	// Returning false leaves scrolling and clicks to the list; the listener only records
	    	// x, and the click handler reads the value recorded by this tap.
	    	_xPos = motionEvent.getX();
	    	return false;
	    }
	};
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Only rows carrying a tag are treated as card rows. The first card row is at position
			// 1, so with a 1080-pixel display, position 3 gives index 4 for a touch at x 300 and 5
			// for a touch at x 800.
			if(view.getTag() != null){													
				// Each row holds two cards; the touch position picks the left or right one
				int indexPos = (position - 1)*2;
				
				if(_xPos > _displayWidth/2){
					indexPos+=1;
				}	
				
				// An index past the end, such as the empty right half of a last row with one card,
				// throws JSONException, which is caught so nothing opens.
				try {
					JSONObject cardJSON = _globalAdapter.dataSource.getJSONObject(indexPos);
					
					Intent i = new Intent(getActivity(), PostcardDetailsActivity.class);
					i.putExtra("EXTRA_POSTCARD_JSON", cardJSON.toString());
					view.getContext().startActivity(i);
					
				} catch (JSONException e) {	}			
			}
		}
	};
	
	private GridAdapterListener gridviewListener = new GridAdapterListener() {		
		
		@Override
		public void loadMoreData() {
			loadCurrentFeedOld();
		}
		
		@Override
		public boolean loadedAllData() {
			// Any state other than popular checked, including none, reports the newest flag.
			int checkedId = _bottomBar.getCheckedRadioButtonId();
			
			if(checkedId == _popularButton.getId()){
				return HPSessionData.instance().loadedAllPopular;
				
			}else{
				return HPSessionData.instance().loadedAllNewest;
			}
		}
	};
	
	// *******************************************************************************
	// Receivers
	private class BroadcastReceiver extends android.content.BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			// The checked tab is read when the broadcast arrives, so a result that arrives after
			// the user has switched tabs is dropped.
			int checkedId = _bottomBar.getCheckedRadioButtonId();	
			
			if(action.equals("CHANGED_POPULAR") && checkedId == _popularButton.getId()){
			
				hideLoading();
				_listview.onRefreshComplete();
				_globalAdapter.setDataSource(HPSessionData.instance().getPopular());
				if(_didRefresh){
					_listview.requestFocusFromTouch();
					// Position 0 is above the first card row, so selection 1 shows the first
					// cards.
					_listview.setSelection(1);
					_didRefresh = false;
				}
				_listview.setSelected(false);
				
				
			}else if(action.equals("CHANGED_NEWEST")  && checkedId == _newestButton.getId()){

				hideLoading();
				_listview.onRefreshComplete();
				_globalAdapter.setDataSource(HPSessionData.instance().getNewest());
				if(_didRefresh){
					_listview.requestFocusFromTouch();
					_listview.setSelection(1);
					_didRefresh = false;
				}
				_listview.setSelected(false);
				
			}else if(action.equals("REFRESH")){
				// REFRESH reloads whichever tab is checked and, through _didRefresh, returns to
				// the top when the data arrives.
				_didRefresh = true;
				showLoading();
				refresh();
			}
		}		
	}
}
