/*
 * Shows all of the user's friends in a list and filters it locally as the user types. One request
 * loads the full list into _dataSource. Each text change or search key press rebuilds
 * _searchResults from the friends whose name contains the typed text, ignoring case, and gives it
 * to the adapter. Empty text shows the full list again. Searching makes no further requests.
 */
package com.dordevan.activity.create;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.adapters.list.CreateTagListAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTagActivity extends HPActivity {
	
	private CreateTagListAdapter _tagAdapter;
	/**
	 * Package-private. _dataSource stays an empty array until the load succeeds, so a search
	 * before then matches nothing.
	 */
	JSONArray _dataSource, _searchResults;
	
	private ListView _listview;
	
	private TextView _searchbox;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.create_send_tag);
        
        // Moves the action bar to the front of its siblings' drawing order.
        this.findViewById(R.id.actionbar).bringToFront();
        
        showBackButton();
        init();
    }
    
    @Override
    protected void init() {
    	super.init();
    	
        _searchbox = (TextView) this.findViewById(R.id.input_text);
        _searchbox.setOnEditorActionListener(searchListener);
        _searchbox.addTextChangedListener(textChangeWatcher);
    	
    	_searchResults = new JSONArray();
    	_dataSource = new JSONArray();
    	
    	_tagAdapter = new CreateTagListAdapter(this);
    	_tagAdapter.setDataSource(_dataSource);
		_listview = (ListView) findViewById(R.id.listview);
		// The footer cannot be selected. It is added before setAdapter, which older Android
		// versions require for list footers.
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this), null, false);
		_listview.setAdapter(_tagAdapter);
		
    	showLoading();
        
    	// Loading stays visible until either callback of onLoadAllFriends runs.
    	HPAPI.loadAllMyFriends(onLoadAllFriends);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			
			boolean handled = false;
			
			// Unlike the location screen, the keyboard is left open after a search.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				doSearch();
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
			// Every change filters at once with no debounce. This is cheap because matching runs
			// over the local array only.
			doSearch();
		}
		
	};
    
    private JsonHttpResponseHandler onLoadAllFriends = new JsonHttpResponseHandler() {
    	@Override
		public void onSuccess(JSONArray response) {
    		super.onSuccess(response);
    		
    		hideLoading();
    		
    		// The full list is shown even if filter text was typed before the response arrived.
    		_dataSource = response;
    		
    		_tagAdapter.setDataSource(_dataSource);
    	}
    	
    	@Override
		public void onFailure(Throwable e) {
    		super.onFailure(e);
    		
    		hideLoading();
    	}
    };
    
    private void doSearch() {
    	// Example: with friends "Mango", "Tango" and "Kilo", the text "ANG" matches the first two
    	// and gives a two-item list.
    	if (_searchbox.getText().length() == 0) {
    		_tagAdapter.setDataSource(_dataSource);
    	} else {
    		_searchResults = new JSONArray();
    		
    		JSONObject friend;
    		
    		try {
    			int len = _dataSource.length();
    			
    			for (int i=0; i<len; i++) {
    				friend = _dataSource.getJSONObject(i);
    				
    				if (friend.getString("name").toLowerCase().indexOf(
    						_searchbox.getText().toString().toLowerCase()) > -1) {
    					_searchResults.put(_dataSource.getJSONObject(i));
    				}
    			}
    		} catch (JSONException e) { }
    		
    		_tagAdapter.setDataSource(_searchResults);
    		// Scrolls back to the top, so the first match is in view.
    		_listview.setSelection(0);
    	}
    	
    }
}
