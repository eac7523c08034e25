/*
 * Shows a list of users, each row holding a profile image, a name and follow or unfollow buttons,
 * built from JSON objects supplied by the JSONAdapter base. The listener drives paging: getCount
 * shows an empty-message row only once the listener reports that all data has loaded, and getView
 * asks it for more rows as the list nears its end. Button visibility is worked out again on every
 * draw from the stored own user id and the session's friend ids. Both buttons share one click
 * handler that toggles following.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;
import com.dordevan.utils.ui.HPViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleListAdapter extends JSONAdapter {
	
	// MARK: Private Variables
	protected ListAdapterListener _listener;
	/**
	 * String resource shown in the empty row; it is read only when the empty cell is first built,
	 * so later changes don't reach an existing cell.
	 */
	public int messageId = R.string.list_friends_empty;
	
	private View _emptyCell = null;
	
	public PeopleListAdapter(Activity activity) { super(activity); }
	
	// MARK: -
	// MARK: Listener Methods
	public ListAdapterListener getListener(){
		return this._listener;
	}
	
	public void setListener(ListAdapterListener listener){
		this._listener = listener;
	}
	
	@Override
	public int getCount() {
		int retval;
		
		// While data is still loading, an empty list reports zero rows instead of showing the
		// empty message.
		if(_listener != null && _listener.loadedAllData() && super.getCount() == 0) {
			retval = 1;
		} else {
			retval = super.getCount();
		}
		
		return retval;
	}
	
	// MARK: -
	// MARK: View Holder
	private static class PeopleViewHolder {
		public ImageView profileIv;
		public TextView usernameTv;
		public Button followBtn;
		public Button unfollowBtn;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View cellView = convertView;
		PeopleViewHolder viewHolder;
		
		if(super.getCount() == 0 && position == 0){
			if(_emptyCell == null){
				_emptyCell = GeneralViewFactory.listview_Empty(parent.getContext(), messageId);
			}
			cellView = _emptyCell;
		} else {
			
			// A view is reused only when its tag is this adapter's holder; the empty cell and
			// other cell types are inflated fresh.
			if(cellView == null || cellView.getTag() == null || !cellView.getTag().getClass().getName().equalsIgnoreCase(PeopleViewHolder.class.getName())){
				cellView = inflater.inflate(R.layout.people_list_cell, parent, false);
				
				viewHolder = new PeopleViewHolder();
				viewHolder.profileIv = (ImageView) cellView.findViewById(R.id.userimage);
				viewHolder.usernameTv = (TextView) cellView.findViewById(R.id.username);
				viewHolder.followBtn = (Button) cellView.findViewById(R.id.follow_btn);
				viewHolder.unfollowBtn = (Button) cellView.findViewById(R.id.unfollow_btn);
				
				viewHolder.followBtn.setOnClickListener(onFollowClick);
				viewHolder.unfollowBtn.setOnClickListener(onFollowClick);
				
				cellView.setTag(viewHolder);
			} else {
				viewHolder = (PeopleViewHolder) cellView.getTag();
			}
			HPViewUtils.fixBackgroundRepeat(cellView);
			
			// These defaults stay if a key is missing. The image is optional; a missing name
			// leaves the id empty too.
			String username = "";
			String profileImageUrl = "";
			String userId = "";
			JSONObject user = (JSONObject) getItem(position);
			
			try {
				profileImageUrl = user.optString("image_medium");
				username = user.getString("name");
				userId = user.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The image URL is put in the view's tag before displayImage is called, which is given
			// only the view and a placeholder drawable.
			viewHolder.profileIv.setTag(profileImageUrl);
			HPImageCache.instance().displayImage(viewHolder.profileIv, R.drawable.transparent);
			
			viewHolder.usernameTv.setText(username);
			
			//button tags.
			viewHolder.followBtn.setTag(userId);
			viewHolder.unfollowBtn.setTag(userId);
			
			// Your own row hides both buttons; any other row shows exactly one, unfollow for
			// friends and follow for everyone else.
			if(HPApplication.context().getPreferences().getString("user_id", "").equalsIgnoreCase(userId)){
				viewHolder.unfollowBtn.setVisibility(View.INVISIBLE);
				viewHolder.followBtn.setVisibility(View.INVISIBLE);
			} else if( HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), userId) ) {
				viewHolder.unfollowBtn.setVisibility(View.VISIBLE);
				viewHolder.followBtn.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.unfollowBtn.setVisibility(View.INVISIBLE);
				viewHolder.followBtn.setVisibility(View.VISIBLE);
			}
			
			// The next page is requested when the second-to-last row is drawn, e.g. at position 18
			// of 20 rows; this check does not consult loadedAllData.
			if( position == dataSource.length() - 2 && _listener != null ) {
				this._listener.loadMoreData();
			}
		}
		
		return cellView;
	}
	
	// MARK: -
	// MARK: Follow Button
	
	private View.OnClickListener onFollowClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Follow and unfollow share this handler, so the direction comes from the current
			// friend ids and not from which button was pressed.
			final String userId = (String) view.getTag();
			boolean userIsFriend = HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), userId);
			
			HPAPI.submitUserFollow(userId, !userIsFriend, null);
			
			// Redraws the rows so button visibility is worked out again from the session's friend
			// ids.
			PeopleListAdapter.this.notifyDataSetChanged();
		}
	};
}
