/*
 * Final step of the create flow. It lists send options through CreateSendAdapter and, once
 * location data passes a check, queues the postcard that the adapter builds. It then clears the
 * scratch images and starts the feeds screen with CLEAR_TOP, so screens above an existing feeds
 * screen are finished. Tagged friends are kept in a static list for the flow, and the shared place
 * and fixed-point fields are reset when this screen is destroyed after a send.
 */
package com.dordevan.activity.create;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.adapters.list.CreateSendAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.data.HPLocationData;
import com.dordevan.utils.image.HPImageUtils;

import java.util.ArrayList;

public class CreateSendActivity extends HPActivity {
	
	/**
	 * Static, so it outlives this screen. CreateActivity clears it when finishing, and onDestroy
	 * replaces it after a send.
	 */
	public static ArrayList<String> taggedFriends = new ArrayList<String>();
	
	private ListView _listview;
	private CreateSendAdapter _sendListAdapter;
	private View _sendBt;
	/**
	 * Set only after the postcard is queued. onDestroy relies on it to tell a send apart from
	 * backing out.
	 */
	private boolean _sent = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.create_send);
        
        showBackButton();
        init();
    }
	
	@Override
    protected void init() {
		_sendListAdapter = new CreateSendAdapter(this);
		_listview = (ListView) findViewById(R.id.listview);
		_listview.setAdapter(_sendListAdapter);
		_listview.setSelector(R.drawable.transparent);
		_sendListAdapter.notifyDataSetChanged();
		
		_sendBt = this.findViewById(R.id.send_btn);
		_sendBt.setOnClickListener(onSendClick);
		
		// The inherited backButtonPressed listener is replaced so that it simply finishes, going
		// back to the create screen without sending.
		backButtonPressed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
    }
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }
	
	/**
	 * Once the postcard is sent the create flow ends: fixed point, place fields and tagged friends
	 * are reset for the next postcard. The place fields become null, which checkLabels treats like
	 * empty. Back to the create screen, or a rotation, keeps them.
	 */
	@Override
	protected void onDestroy() {
		if (_sent) {
			CreateActivity.fixedLon = null;
			CreateActivity.fixedLat = null;
			CreateActivity.placeApiId = null;
			CreateActivity.placeId = null;
			CreateActivity.placeLocation = null;
			CreateActivity.placeName = null;
			
			taggedFriends = new ArrayList<String>();
		}
		
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be shown, unlike the other create screens.
        return true;
    }
	
	 private View.OnClickListener onSendClick = new View.OnClickListener() {
	    	@Override
			public void onClick(View arg0) {
	    		// Examples: a fixed point of 12.5 and 0 triggers the alert. No fixed point with a
	    		// device latitude of 0 triggers it too. The device coordinates are checked even
	    		// when a valid fixed point is set.
	    		if ((CreateActivity.fixedLat != null && CreateActivity.fixedLon != null 
	    				&& (CreateActivity.fixedLat == 0 || CreateActivity.fixedLon == 0))
	    				|| (HPLocationData.lat == 0 || HPLocationData.lon == 0)) {
		    		showAlert("No location","Postcards require location data. Make sure location services are on and try again later.");
		    	} else {
		    		HPAPI.queuePostcard(_sendListAdapter.getPostcard());
		    		_sent = true;
		    		// Scratch images are removed only after the postcard is queued, so the next
		    		// create screen finds no "original" image and asks for a new one.
		    		HPImageUtils.cleanScratch();
		    		
		    		Intent home = new Intent(HPApplication.context(), FeedsActivity.class);
		        	home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	home.putExtra("EXTRA_POP", true);
					startActivity(home);
		    	}
	    	}
	    };
}
