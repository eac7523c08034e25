/*
 * Lets the user choose the postcard's place from nearby locations, search for one by name, or
 * create a place from the typed text. Any choice goes through CreateActivity.setPlaceDetails and
 * then closes the screen. Typing shows an "Add" row and restarts a 600 ms debounce timer. When the
 * timer fires, or the keyboard search key is pressed, the search is posted to the UI thread. Empty
 * text shows the session's locations; other text is searched near the fixed point or the device
 * location. While resumed, a receiver refreshes the list on CHANGED_LOCATIONS and fills empty
 * place fields.
 */
package com.dordevan.activity.create;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.adapters.list.CreateLocationsAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.api.HPAPIClient;
import com.dordevan.base.HPActivity;
import com.dordevan.data.HPLocationData;
import com.dordevan.data.HPSessionData;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateLocationActivity extends HPActivity {
	
	/**
	 * Null when no search is pending. A new Timer is made for each keystroke because a cancelled
	 * Timer cannot be scheduled again.
	 */
	private Timer _searchTimer;
	
	private EditText _searchbox;
	private View _refreshBt, _addBtn;
	private TextView _addTv;
	private ListView _listview;
	private CreateLocationsAdapter _locationListAdapter;
	
	private BroadcastReceiver _broadcastReceiver;
	private IntentFilter _locationsFilter;
	
	private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			
			boolean handled = false;
			
			// The search key runs the search at once, bypassing the debounce, and hides the
			// keyboard. Returning true consumes the action; any other action returns false and
			// gets default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				doSearch();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_searchbox.getWindowToken(), 0);
				
				handled = true;
			}
			
			return handled;
		}
	};
	
	private TextWatcher textChangeWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			// Example: typing "Pa" shows the row with the text Add "Pa". Clearing the box hides
			// the row, and the restarted timer then puts the session list back after 600 ms.
			if (!(_searchbox.getText().toString().length() > 0)) {
				_addBtn.setVisibility(View.GONE);
			} else {
				_addTv.setText(String.format("Add \"%s\"", _searchbox.getText().toString()));
				_addBtn.setVisibility(View.VISIBLE);
			}
			
			startSearchTimer();
		}
		
	};
	
	private AdapterView.OnItemClickListener onLocationClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int position,
				long arg3) {
			
			// If setPlaceDetails throws, the exception is logged and the screen stays open with no
			// loading shown.
			JSONObject place = (JSONObject) _listview.getItemAtPosition(position);
			
			if (place != null) {
				try {
					// The place is stored in the static fields before finish, so CreateActivity
					// sees it when it resumes.
					CreateActivity.setPlaceDetails(place);
					
					showLoading();
					finish();
				} catch (JSONException e) { 
					e.printStackTrace();
				}
			}
		}
	};
	
	private View.OnClickListener onRefreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showLoading();
			// Clearing the text fires textChangeWatcher, which hides the Add row and starts the
			// search timer.
			_searchbox.setText("");
			// The reload uses no coordinates even when a fixed point is set, unlike onResume.
			HPAPI.loadLocations();
		}
	};
	
	private View.OnClickListener onAddClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showLoading();
			// The place is created from the text exactly as typed. onCreatePlace handles the
			// response.
			HPAPI.createPlace(_searchbox.getText().toString(), onCreatePlace);
		} 
	};
	
	private JsonHttpResponseHandler onSearchResults = new JsonHttpResponseHandler() {
    	@Override
		public void onSuccess(JSONArray response) {
    		super.onSuccess(response);
    		
    		hideLoading();
    		// The search results replace whatever list the adapter was showing.
    		_locationListAdapter.setDataSource(response);
    	}
    	
    	@Override
		public void onFailure(Throwable e) {
    		super.onFailure(e);
    		
    		hideLoading();
    	}
    };
    
    private JsonHttpResponseHandler onCreatePlace = new JsonHttpResponseHandler() {
    	@Override
		public void onSuccess(JSONObject response) {
    		super.onSuccess(response);
    		
    		try {
	    		// A JSONException is swallowed here, so the screen closes anyway, with whatever
	    		// fields setPlaceDetails reached before failing.
	    		CreateActivity.setPlaceDetails(response);
	    	} catch (JSONException ex) { }
    		
    		finish();
    	}
    	
    	@Override
		public void onFailure(Throwable e) {
    		super.onFailure(e);
    		
    		// On failure the screen stays open, so the user can retry or pick another place.
    		hideLoading();
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        this.setContentView(R.layout.create_location);
        
        showBackButton();
        init();
    }
    
    @Override
    protected void init() {
    	_broadcastReceiver = new BroadcastReceiver();
		
		_locationsFilter = new IntentFilter("CHANGED_LOCATIONS");
    	
        _searchbox = (EditText) this.findViewById(R.id.searchbox);
        _searchbox.setOnEditorActionListener(searchListener);
        _searchbox.addTextChangedListener(textChangeWatcher);
        
        _refreshBt = this.findViewById(R.id.refresh_btn);
        _refreshBt.setOnClickListener(onRefreshClick);
        
        _locationListAdapter = new CreateLocationsAdapter(this);
        // The list starts from the session's current locations and is replaced when
        // CHANGED_LOCATIONS arrives.
        _locationListAdapter.setDataSource(HPSessionData.instance().locations);
		_listview = (ListView) findViewById(R.id.listview);
		_listview.setAdapter(_locationListAdapter);
		_listview.setOnItemClickListener(onLocationClick);
		_listview.setSelector(R.drawable.transparent);
		
		_addBtn = this.findViewById(R.id.add);
		_addBtn.setOnClickListener(onAddClick);
		
		_addTv = (TextView) this.findViewById(R.id.add_name);
		
		_locationListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Registered on the application context so that onPause can unregister it on that same
    	// context.
    	HPApplication.context().registerReceiver(_broadcastReceiver, _locationsFilter);
    	
    	// Loading stays visible until CHANGED_LOCATIONS arrives or a search response comes back.
    	showLoading();
    	
    	// Empty place fields are filled from the locations already in the session before the
    	// reload is requested.
    	checkLabels();
    	
    	if (CreateActivity.fixedLat != null && CreateActivity.fixedLon != null) {
    		HPAPI.loadLocations(CreateActivity.fixedLat.floatValue(), CreateActivity.fixedLon.floatValue());
    	} else {
    		HPAPI.loadLocations();
    	}
    }
    
    @Override
    protected void onPause() {
    	HPApplication.context().unregisterReceiver(_broadcastReceiver);

    	super.onPause();
    } 
    
    private void checkLabels() {
    	checkLabels(false);
    }
    
    /**
     * Same rule as CreateActivity's checkLabels, but it sends no POSTCARD_DIRTY broadcast.
     */
    private void checkLabels(boolean force) {
    	if (force || (CreateActivity.placeName == null || CreateActivity.placeName.length() == 0)) {
    		try {
    			JSONObject place = HPSessionData.instance().getLocations().getJSONObject(0);
    			CreateActivity.setPlaceDetails(place);
	    	} catch (JSONException e) { 
	    		e.printStackTrace();
	    	}
    	}
    }
    
    private void stopSearchTimer() {
    	// Calling this with no pending timer does nothing. Setting the field to null marks that no
    	// search is pending.
    	if (_searchTimer != null) {
    		_searchTimer.cancel();
    		_searchTimer.purge();
    		_searchTimer = null;
    	}
    }
    
    // Debounces the search while the user is typing
    private void startSearchTimer() {
    	stopSearchTimer();
    	
    	// Example: keys pressed at 0, 200 and 400 ms each cancel the earlier timer, so a single
    	// search runs at 1000 ms. It runs on the timer thread, which is why doSearch posts its
    	// work to the UI thread.
    	_searchTimer = new Timer();
    	_searchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				doSearch();
			}
    	}, 600);
    }
    
    private void doSearch() {
    	// Stops any pending debounce, so a search from the keyboard is not followed by a second
    	// search from the timer.
    	stopSearchTimer();
    	
    	runOnUiThread(new Runnable() {
			public void run() {
		    	// The text is read when the runnable runs on the UI thread, not when the timer was
		    	// scheduled.
		    	if (_searchbox.getText().toString().length() == 0) {
		    		_locationListAdapter.setDataSource(HPSessionData.instance().getLocations());
		    	} else {
		    		showLoading();
		    		
		    		HPAPIClient.cancelAll(CreateLocationActivity.this);
		    		
		    		double lat, lon;
		    		
		    		// A fixed point wins over the device location. The Float values are unboxed to
		    		// double.
		    		if (CreateActivity.fixedLat != null && CreateActivity.fixedLon != null) {
		    			lat = CreateActivity.fixedLat;
		    			lon = CreateActivity.fixedLon;
		    		} else {
		    			lat = HPLocationData.lat;
		    			lon = HPLocationData.lon;
		    		}
		    		
		    		HPAPI.submitLocationSearch(CreateLocationActivity.this, _searchbox.getText().toString(),
		    				lat, lon, onSearchResults);
		    	}
			}
		});
    }
    
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if (action.equals("CHANGED_LOCATIONS")) {
    			hideLoading();
    			
    			// The list is replaced even while search results are shown, so typed results give
    			// way to nearby locations.
    			_locationListAdapter.setDataSource(HPSessionData.instance().getLocations());
    			
    			checkLabels();
    		}
    	}
    }
}
