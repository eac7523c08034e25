package com.dordevan.activity.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.dordevan.HPApplication;
import com.dordevan.Hipster;
import com.dordevan.R;
import com.dordevan.adapters.pager.FeedsPagerAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPViewPagerActivity;
import com.dordevan.data.HPLocationData;
import com.dordevan.data.HPSessionData;

public class FeedsActivity extends HPViewPagerActivity{

	/**
	 * Static, so the location alert shows at most once per process; nothing here resets it.
	 */
	public static boolean locationAlert = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The adapter and section titles are assigned before super.onCreate, so they are in place
		// for whatever the base class sets up there.
		setContentView(R.layout.feeds);	
		_pagerAdapter = new FeedsPagerAdapter(getSupportFragmentManager());
		_sectionTitles = FeedsPagerAdapter.getSections();
		
		HPAPI.loadSharingPreferences();
		
		//load popular
		if(HPSessionData.instance().getPopular().length() == 0){
			HPAPI.loadPopularPostcards();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so the EXTRA_POP check in onResume reads it, not the one that
		// created the activity.
		this.setIntent(intent);
	}
	
	@Override
	protected void	onResume(){
		super.onResume();
		
		// Check user auth
		if (!HPAPI.isAuthenticated()) {					
			Intent splash = new Intent(HPApplication.context(), Hipster.class);
			splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(splash);
			this.finish();
			return;
		}
		
	    if(!HPLocationData.hasLocationService() && !locationAlert){
	    	locationAlert = true;
	    	this.showAlert("Location required", "Hipster requires location services to work correctly. Enable GPS or network location services.");
	    }
		
		Bundle extras = this.getIntent().getExtras();
		
		// getExtras returns a copy, so the flag is reset on the stored intent itself; otherwise
		// every later onResume would jump back to the first page.
		if(extras != null && extras.getBoolean("EXTRA_POP", false)){
			if(_pager.getCurrentItem() != 0) _pager.setCurrentItem(0);
			this.getIntent().putExtra("EXTRA_POP", false);
			extras.clear();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_home, menu);
		
		return true;
	}

}
