/*
 * Routes the user on each start: clears the image disk cache and scratch files, cancels this app's
 * notifications, then opens the feeds screen if the API reports an authenticated session, or the
 * splash screen if not.
 */
package com.dordevan;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.login.SplashActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.image.HPImageUtils;

public class Hipster extends HPActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		init();
	}
	
	@Override
	protected void init() {
		super.init();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// handle clean up of cache
		HPImageCache.clearDiskCache();
		HPImageUtils.cleanScratch();
		// clear any pending notifications
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    manager.cancelAll();
		// figure out state of app
		launchApp();
	}

	private void launchApp() {
		Intent intent = null;
		
		// Restricted mode in the shared session data is set before the next activity starts, so
		// that screen sees the value for this login state.
		if (HPAPI.isAuthenticated()) {
			HPSessionData.instance().restrictedMode = false;
			intent = new Intent(HPApplication.context(), FeedsActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		} else {
			HPSessionData.instance().restrictedMode = true;
			intent = new Intent(HPApplication.context(), SplashActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		}
		
		startActivity(intent);
		// Finishing removes this activity from the back stack, so Back does not return to it.
		finish();
	}
}
