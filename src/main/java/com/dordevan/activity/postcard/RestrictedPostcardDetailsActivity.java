/*
 * Shows a postcard's details to a visitor who is not signed in, and routes any restricted action
 * to a sign-up prompt. Tapping the camera button or any list row sends a "RESTRICTED" broadcast,
 * and this activity's own receiver catches it while resumed and shows the popup. The "more" button
 * toggles a sign-up bubble, and at most one of the bubble and the popup is left showing after
 * either action. Sign-up, login and Facebook buttons leave this screen. onActivityResult reads the
 * Facebook reply to send a new user to settings, or an existing user to the feed.
 */
package com.dordevan.activity.postcard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.dordevan.HPApplication;
import com.dordevan.Hipster;
import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.activity.login.LoginActivity;
import com.dordevan.activity.more.settings.SettingsActivity;
import com.dordevan.api.HPAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modified Postcard Details for unregistered users.
 *
 */
public class RestrictedPostcardDetailsActivity extends PostcardDetailsActivity {

	private View _signupBubble;

	private IntentFilter _restrictedFilter;
	private BroadcastReceiver _broadcastReceiver;

	private class BroadcastReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reached only through the camera button and list row taps, and shows the popup in
			// place of the bubble.
			if (intent.getAction().equals("RESTRICTED")) {
				findViewById(R.id.popup).setVisibility(View.VISIBLE);
				_signupBubble.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// layout must be set before super.onCreate
		layoutId = R.layout.restricted_postcarddetails;
		super.onCreate(savedInstanceState);

		// The bubble starts hidden; only the "more" button and this receiver change its
		// visibility.
		_signupBubble = this.findViewById(R.id.signup_bubble);
		_signupBubble.setVisibility(View.GONE);

		findViewById(R.id.facebook).setOnClickListener(onFacebookClick);
		findViewById(R.id.signup).setOnClickListener(onSignupClick);
		findViewById(R.id.login).setOnClickListener(onLoginClick);
		findViewById(R.id.popup).setOnClickListener(onPopupClick);
		findViewById(R.id.camera_button).setOnClickListener(onCameraClick);
		findViewById(R.id.more).setOnClickListener(onMoreClick);
		// _listview is not declared here, so this must come after super.onCreate has built the
		// layout.
		_listview.setOnItemClickListener(onItemClick);

	}

	/**
	 * Creates the receiver and its filter before the base initialisation.
	 */
	@Override
	protected void init() {
		_broadcastReceiver = new BroadcastReceiver();
		_restrictedFilter = new IntentFilter("RESTRICTED");

		super.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on the application context, where the listeners also broadcast, so the popup
		// only opens while this screen is in the foreground.
		HPApplication.context().registerReceiver(_broadcastReceiver, _restrictedFilter);
	}

	@Override
	protected void onPause() {
		// Must mirror the registration in onResume, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		HPApplication.context().unregisterReceiver(_broadcastReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	// Intercepts result of facebook login
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that carry EXTRA_RESPONSE are examined here; anything else falls through to
		// the base class.
		if (data != null && data.hasExtra("EXTRA_RESPONSE")) {
			String response = data.getExtras().getString("EXTRA_RESPONSE");

			// new user?
			try {
				// getJSONObject throws JSONException when the key is missing or the text is not
				// JSON, and that exception picks the branch. For example, a reply holding only
				// "exists" fails here and is handled in the catch.
				JSONObject jsonUser = new JSONObject(response).getJSONObject("new_user");
				// goto Settings after fb-signup, to complete profile
				Intent intent = new Intent(HPApplication.context(), SettingsActivity.class);
				intent.putExtra("EXTRA_SIGNUP", true);
				intent.putExtra("EXTRA_RESPONSE", response);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				// Returning skips the base handler once the reply has been consumed.
				return;
			} catch (JSONException e) {
				// existing user?
				try {
					JSONObject jsonUser = new JSONObject(response).getJSONObject("exists");
					// An existing account is authenticated from the "exists" object before the
					// feed opens.
					HPAPI.handleAuthentication(jsonUser);

					// exists: dump back to a root activity, i.e. the feed
					Intent intent = new Intent(HPApplication.context(), Hipster.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// Finished so that Back does not return to the restricted view.
					this.finish();

					return;
				} catch (JSONException f) {
					// user data doesn't match anything?
				}
			}
		}

		// A reply with neither "new_user" nor "exists", or one that is not JSON, ends up here as
		// well.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener onMoreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (_signupBubble.getVisibility() == View.VISIBLE) {
				_signupBubble.setVisibility(View.GONE);
			} else {
				_signupBubble.setVisibility(View.VISIBLE);
			}
			// Hiding the popup keeps it from overlapping the bubble.
			RestrictedPostcardDetailsActivity.this.findViewById(R.id.popup).setVisibility(View.GONE);
		}
	};

	private View.OnClickListener onPopupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.setVisibility(View.GONE);
		}
	};

	private View.OnClickListener onCameraClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is reached through a broadcast instead of a direct view change, and the
			// receiver above acts on it only between onResume and onPause.
			HPApplication.context().sendBroadcast(new Intent("RESTRICTED"));
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
			// Every row is blocked the same way, and the tapped position is ignored.
			HPApplication.context().sendBroadcast(new Intent("RESTRICTED"));
		}
	};

	private View.OnClickListener onSignupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HPApplication.context(), SettingsActivity.class);
			intent.putExtra("EXTRA_SIGNUP", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Finished so that the flow does not come back here.
			RestrictedPostcardDetailsActivity.this.finish();
		}
	};

	private View.OnClickListener onLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HPApplication.context(), LoginActivity.class);
			startActivity(intent);
			RestrictedPostcardDetailsActivity.this.finish();
		}
	};

	private View.OnClickListener onFacebookClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String udid = HPApplication.getUdid();
			// Produces "iphone_uid=<udid>&apns_token=", with the token left empty.
			String device = String.format("iphone_uid=%s&apns_token=%s", udid, ""); // sending empty push token
			HPAPI.connectSocialNetwork(RestrictedPostcardDetailsActivity.this, SocialConnect.kFacebook, device);
		}
	};
}
