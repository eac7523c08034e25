/*
 * Shows a user's profile, with an action bar and tabs whose titles carry counts. onCreate requests
 * the profile details and builds the pager. The reply fills the action bar and the counts on the
 * adapter, then rebuilds the tab titles. A "CHANGED_DATA" broadcast from the list fragments
 * rebuilds the titles again while the activity is resumed.
 */
package com.dordevan.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.adapters.pager.UserPagerAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPViewPagerActivity;
import com.dordevan.ui.actionbar.HPActionBarUserProfile;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends HPViewPagerActivity {

  private HPActionBarUserProfile _actionbar;

  private IntentFilter _dataFilter;
  private BroadcastReceiver _broadcastReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.user);
    showBackButton();

    _broadcastReceiver = new BroadcastReceiver();
    _dataFilter = new IntentFilter("CHANGED_DATA");

    _actionbar = (HPActionBarUserProfile) findViewById(R.id.actionbar);
    // The request goes out before the pager exists, and the counts reach the adapter later, in
    // userprofileHandler.
    HPAPI.loadUsersDetails(getIntent().getExtras().getString("EXTRA_ID"), userprofileHandler);

    _pagerAdapter = new UserPagerAdapter(getSupportFragmentManager());
    // The first titles are taken before any counts have arrived.
    _sectionTitles = ((UserPagerAdapter) _pagerAdapter).getSections();

    // This is called last, after the layout, pager adapter and initial titles are in place.
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();

    HPApplication.context().registerReceiver(_broadcastReceiver, this._dataFilter);
  }

  @Override
  protected void onPause() {
    HPApplication.context().unregisterReceiver(_broadcastReceiver);
    super.onPause();
  }

  // populate user data into view

  private JsonHttpResponseHandler userprofileHandler = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(JSONObject data) {
      // A missing key throws and ends the try early. For example, without "image_medium" the name
      // is set, but the counts and titles are not updated.
      try {
        _actionbar.setUserId(data.getString("id"));
        _actionbar.setName(data.getString("name"));

        String image = data.getString("image_medium");
        _actionbar.setImageUrl(image);

        ((UserPagerAdapter) _pagerAdapter).feedCount = data.getInt("postcards_count");
        ((UserPagerAdapter) _pagerAdapter).followersCount = data.getInt("followers_count");
        ((UserPagerAdapter) _pagerAdapter).friendsCount = data.getInt("friends_count");

        updateSectionTitles();
      } catch (JSONException e) {
      }
    }
  };

  private void updateSectionTitles() {
    // The titles are read again from the adapter, which now holds the counts.
    _sectionTitles = ((UserPagerAdapter) _pagerAdapter).getSections();

    _navbar.setSections(_sectionTitles);
    // This keeps the current tab marked active after the sections are replaced.
    _navbar.setActive(_pager.getCurrentItem());
  }

  private class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each page that a list fragment loads sends this, so the titles are rebuilt after every
      // load.
      if (intent.getAction().equals("CHANGED_DATA"))
        updateSectionTitles();

    }
  }

}
