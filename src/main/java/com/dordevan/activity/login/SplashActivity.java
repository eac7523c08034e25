/*
 * Screen used while signed out: it lists popular postcards through GlobalAdapter and offers
 * Facebook connect, sign-up and login. Popular data lives in HPSessionData. onResume registers a
 * receiver for the CHANGED_POPULAR broadcast and requests postcards when that cache is empty; the
 * receiver rebinds the adapter and hides loading once data arrives. onPause unregisters the
 * receiver, keeping the two calls paired. onActivityResult reads an EXTRA_RESPONSE extra and sends
 * a new account to sign-up settings and an existing one into the Hipster activity.
 */
package com.dordevan.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dordevan.HPApplication;
import com.dordevan.Hipster;
import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.activity.more.settings.SettingsActivity;
import com.dordevan.activity.postcard.RestrictedPostcardDetailsActivity;
import com.dordevan.adapters.grid.GlobalAdapter;
import com.dordevan.adapters.grid.GridAdapterListener;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.data.HPSessionData;
import com.dordevan.factory.GeneralViewFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends HPActivity {
	private BroadcastReceiver _broadcastReceiver;
	private IntentFilter _popularFilter;
	
	private ListView _listview;
	private View _popup;
	private View _signupBubble;
	
	private GlobalAdapter _globalAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		findViewById(R.id.actionbar).bringToFront();
		init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
        return false;  
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Each time the activity starts while HPAPI reports an authenticated session, it closes
		// itself instead of showing the signed-out screen.
		if(HPAPI.isAuthenticated()) {
			finish();
		}
	}
	
	@Override
	protected void init() {
		super.init();
		
		/**
		 *  BROADCAST RECEIVERS
		 */
		_broadcastReceiver = new ModalBroadcastReceiver();
		// This action string must match the one ModalBroadcastReceiver.onReceive compares against.
		_popularFilter = new IntentFilter("CHANGED_POPULAR");
		
		Button _facebookButton = ((Button) findViewById(R.id.facebook));
		_facebookButton.setOnClickListener(onFacebookClick);
		
		_signupBubble = findViewById(R.id.signup_bubble);
		// The sign-up bubble starts hidden; only the More button toggles it.
		_signupBubble.setVisibility(View.GONE);
		
		Button _moreButton = ((Button) findViewById(R.id.more));
		_moreButton.setOnClickListener(onMoreClick);
		
		Button _signupButton = ((Button) findViewById(R.id.signup));
		_signupButton.setOnClickListener(onSignupClick);
		
		Button _loginButton = ((Button) findViewById(R.id.login));
		_loginButton.setOnClickListener(onLoginClick);
		
		_popup = findViewById(R.id.popup);
		_popup.setOnClickListener(onPopupClick);
		
		_globalAdapter = new GlobalAdapter(this);
		_globalAdapter.setDataSource(HPSessionData.instance().getPopular());
		_globalAdapter.setListener(gridviewListener);
		_globalAdapter.restricted = true;
		
		_listview = ((ListView) findViewById(R.id.listview));
		_listview.setEmptyView(new View(this));
		
		// The footer is added before setAdapter, which older Android releases require; the false
		// argument makes the footer non-selectable.
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this), null, false);
		_listview.setAdapter(_globalAdapter);
		_globalAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The receiver is registered on the application context, so onPause must unregister it on
		// that same context or the next onResume would register it twice.
		HPApplication.context().registerReceiver(_broadcastReceiver, _popularFilter);
		
		// A fetch happens only when the popular cache is empty; the loading indicator stays up
		// until the receiver sees CHANGED_POPULAR.
		if(HPSessionData.instance().getPopular().length() == 0) {
			showLoading();
			HPAPI.loadPopularPostcards();
		}
	}
	
	@Override
	protected void onPause() {
		HPApplication.context().unregisterReceiver(_broadcastReceiver);
		super.onPause();
	}
	
	/**
	 *  GRIDVIEW ADAPTER
	 */
	private GridAdapterListener gridviewListener = new GridAdapterListener() {
		// Requests older popular postcards when the adapter asks for more; they arrive through the
		// same CHANGED_POPULAR broadcast, which hides loading again.
		public void loadMoreData() {
			showLoading();
			HPAPI.loadPopularPostcardsOld();
		}
		
		public boolean loadedAllData() {
			// The adapter relies on this flag to stop asking for more pages once the session data
			// says every popular postcard is loaded.
			return HPSessionData.instance().loadedAllPopular;
		}
	};
	
	/**
	 *  LISTVIEW ACTION
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		    JSONObject data;
			try {
				data = _globalAdapter.dataSource.getJSONObject(position);
				Intent intent = new Intent(HPApplication.context(), RestrictedPostcardDetailsActivity.class);
				intent.putExtra("EXTRA_POSTCARD_JSON", data.toString());
		        startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 *  ACTIONS
	 */
	private View.OnClickListener onFacebookClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String client_id   = HPApplication.getUdid();
			// Builds a query-style string from the device id and an empty token; for an id abc it
			// yields iphone_uid=abc&apns_token=.
			String device_info = String.format("iphone_uid=%s&apns_token=%s", client_id, "");
			HPAPI.connectSocialNetwork(SplashActivity.this, SocialConnect.kFacebook, device_info);
		}
	};
	
	private View.OnClickListener onMoreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each press flips the sign-up bubble between visible and gone, and always hides the
			// popup.
			if(_signupBubble.getVisibility() == View.VISIBLE) {
				_signupBubble.setVisibility(View.GONE);
			} else {
				_signupBubble.setVisibility(View.VISIBLE);
			}
			
			_popup.setVisibility(View.GONE);
		}
	};
	
	private View.OnClickListener onSignupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HPApplication.context(), SettingsActivity.class);
			intent.putExtra("EXTRA_SIGNUP", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SplashActivity.this.startActivity(intent);
		}
	};
	
	private View.OnClickListener onLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HPApplication.context(), LoginActivity.class);
	        startActivity(intent);
		}
	};
	
	private View.OnClickListener onPopupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_popup.setVisibility(View.GONE);
		}
	};
	
	/**
	 *  BROADCAST
	 */
	private class ModalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("CHANGED_POPULAR")) {
				hideLoading();
				
				// prevCount is read before setDataSource so it reflects the old list. A nonzero
				// count means rows were already shown, for example when an older page was
				// appended, and then the list is nudged 50 pixels over 200 ms. On a first load
				// (count 0) there is no scroll.
				int prevCount = _globalAdapter.dataSource.length();
				_globalAdapter.setDataSource(HPSessionData.instance().getPopular());

				// refresh 
				if(prevCount > 0) {
					_listview.smoothScrollBy(50, 200);
					_listview.setSelected(false);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results carrying EXTRA_RESPONSE are handled; any other result goes straight to
		// super.
		if(data != null && data.hasExtra("EXTRA_RESPONSE")) {
			Bundle bundle = data.getExtras();
			String response = bundle.getString("EXTRA_RESPONSE");
			
			try {
				JSONObject obj = new JSONObject(response);
				// a missing "new_user" entry means the account already exists
				obj.getJSONObject("new_user");
				
				// A new_user object means sign-up must finish, so the raw response is forwarded to
				// settings together with EXTRA_SIGNUP.
				Intent intent = new Intent(HPApplication.context(), SettingsActivity.class);
				intent.putExtra("EXTRA_SIGNUP", true);
				intent.putExtra("EXTRA_RESPONSE", response);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SplashActivity.this.startActivity(intent);
				// Each successful route returns early, so super.onActivityResult runs only when
				// handling fails or is skipped.
				return;
			} catch (JSONException e) {
				try {
					JSONObject obj = new JSONObject(response);
					// Reached when new_user is not an object: the exists object is used to
					// authenticate, then this screen is replaced and finished.
					HPAPI.handleAuthentication(obj.getJSONObject("exists"));
					
					Intent intent = new Intent(HPApplication.context(), Hipster.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return;
				} catch (JSONException e1) {
					// Reached when neither new_user nor exists is an object, or when the response
					// is not valid JSON; the user is asked to retry and super still runs.
					showAlert("", "Couldn't sign in. Try again.");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
