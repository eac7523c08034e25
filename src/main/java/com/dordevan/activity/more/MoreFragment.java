/*
 * Shows the More menu as a grid backed by MoreAdapter and turns a tapped cell into a screen
 * launch. onCreateView inflates the layout, attaches the adapter and the click listener to the
 * grid, and returns the view. The listener maps the tapped position to a MoreAdapter.MoreIcons
 * constant and starts the matching activity.
 */
package com.dordevan.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.more.connections.ConnectionsActivity;
import com.dordevan.activity.more.find.FindFriendsActivity;
import com.dordevan.activity.more.invite.InviteFriendsActivity;
import com.dordevan.activity.more.notifications.NotificationsListActivity;
import com.dordevan.activity.more.pending.PendingUploadsActivity;
import com.dordevan.activity.more.search.SearchActivity;
import com.dordevan.activity.more.settings.SettingsActivity;
import com.dordevan.activity.more.ui.MoreGridView;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.grid.MoreAdapter;
import com.dordevan.base.HPFragment;

public class MoreFragment extends HPFragment {
	private MoreAdapter _moreAdapter;
	
	private MoreGridView _gridView;

	/**
	 * A fresh adapter is built each time the fragment's view is created, so the grid never reuses
	 * an adapter from an earlier view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.more, container, false);
		
		_moreAdapter = new MoreAdapter(getActivity());
		
		_gridView = (MoreGridView) fragmentView.findViewById(R.id.listview);
		_gridView.setAdapter(_moreAdapter);
		_gridView.setOnItemClickListener(onMoreItemClick);
		_moreAdapter.notifyDataSetChanged();
		
		return fragmentView;
	}
	
	private AdapterView.OnItemClickListener onMoreItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Positions are compared with the MoreIcons constants directly, so each constant must
			// equal its cell's index in MoreAdapter. A position that matches no case starts
			// nothing.
			switch (position) {
				case MoreAdapter.MoreIcons.kProfile: // YOU
					Intent profileIntent = new Intent(HPApplication.context(), UserProfileActivity.class);
					// Opens the profile for the stored user_id preference, passing an empty string
					// when none is saved.
					profileIntent.putExtra("EXTRA_ID", HPApplication.context().getPreferences().getString("user_id", ""));
					startActivity(profileIntent);
					break;
				case MoreAdapter.MoreIcons.kSettings: 
					// Settings opens here without EXTRA_SIGNUP, unlike the sign-up path that
					// SplashActivity starts.
					startActivity(new Intent(HPApplication.context(), SettingsActivity.class)); 
					break;
				case MoreAdapter.MoreIcons.kNotifications: 
					startActivity(new Intent(HPApplication.context(), NotificationsListActivity.class)); 
					break;
				case MoreAdapter.MoreIcons.kFindFriends:
					startActivity(new Intent(HPApplication.context(), FindFriendsActivity.class)); 
					break;
				case MoreAdapter.MoreIcons.kInviteFriends:
					startActivity(new Intent(HPApplication.context(), InviteFriendsActivity.class)); 
					break;
				case MoreAdapter.MoreIcons.kSearch: 
					startActivity(new Intent(HPApplication.context(), SearchActivity.class)); 
					break;
				case MoreAdapter.MoreIcons.kPendingUploads: 
					startActivity(new Intent(HPApplication.context(), PendingUploadsActivity.class)); 
					break;
				case MoreAdapter.MoreIcons.kConnections: 
					startActivity(new Intent(HPApplication.context(), ConnectionsActivity.class)); 
					break;
	        }
		}
	};
}
