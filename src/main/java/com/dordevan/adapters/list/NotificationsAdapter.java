/*
 * Shows the user's notifications for tags, comments, follows, likes, view milestones and popular
 * postcards, each with a sender image, an HTML message and a relative time. makeCell fills a
 * recycled NotificationViewHolder: items with a postcard show its image, and the others show a
 * follow or unfollow button chosen from the session's friend ids. getView asks the
 * ListViewAdapterListener for more data at the last row. getCount adds one empty-state row only
 * after the listener reports that all data has loaded. The sender is found by trying tagger,
 * comment, follower, liker and postcard in turn.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.ui.button.HPIconLabelView;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;
import com.dordevan.utils.ui.HPViewUtils;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ro.galteria.fuzzy.FuzzyDateEnglishMessages;
import ro.galteria.fuzzy.FuzzyDateFormatter;

//array of notifications

public class NotificationsAdapter extends JSONAdapter {
	/**
	 * HTML templates rendered through Html.fromHtml; %s takes the sender's first name or, for
	 * comments, the comment body.
	 */
	public static final String MSG_NEW_TAG = "<b>%s</b> tagged you in a postcard.";
	public static final String MSG_NEW_COMMENT = "\"%s\"";
	public static final String MSG_NEW_FOLLOW = "<b>%s</b> started following you.";
	public static final String MSG_NEW_LIKE = "<b>%s</b> liked your postcard.";
	public static final String MSG_POSTCARD_1000_VIEW = "<b>Your</b> postcard was viewed 1,000 times!";
	public static final String MSG_POSTCARD_POPULAR = "<b>Your</b> postcard is popular!";
	
	/**
	 * Optional; while it is null, no more data is requested and an empty list reports zero rows
	 * instead of the empty cell.
	 */
	protected ListViewAdapterListener _listener = null;
	
	private View _emptyCell = null;
	
	/**
	 * Shared across all cells and reset in makeCell before each use, so it holds no per-row state.
	 */
	private Calendar calendarThen = Calendar.getInstance();
	private FuzzyDateFormatter formatter = new FuzzyDateFormatter(Calendar.getInstance(), new FuzzyDateEnglishMessages());
	
	public NotificationsAdapter(Activity parent) {
        super(parent); 
	}
 
	public ListViewAdapterListener getListener() {
		return _listener;
	}

	public void setListener(ListViewAdapterListener _listener) {
		this._listener = _listener;
	}

	@Override
	public int getCount() {
		if(_listener != null){
			// Example: an empty list with pages still loading gives 0 rows, and once loadedAllData
			// is true it gives 1 row for the empty cell.
			if(_listener.loadedAllData() == true && super.getCount() == 0){
				return 1;
			}
		}
		
		return super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(super.getCount() == 0 && position == 0){
			//show empty cell
			if(_emptyCell == null){
				_emptyCell = GeneralViewFactory.listview_Empty(parent.getContext(), R.string.list_alerts_empty);
			}
			return _emptyCell;
		}
		
		View view = convertView; 
		NotificationViewHolder holder = null;
		
		// Reuse only views tagged with NotificationViewHolder, so the empty cell is never drawn as a
		// notification.
		if (view != null && 
			(view.getTag() != null) && 
			view.getTag().getClass().getName().equalsIgnoreCase(NotificationViewHolder.class.getName())) {
			holder = (NotificationViewHolder)view.getTag();
		} else {
			view = inflater.inflate(R.layout.notification_list_cell, parent, false);
			
			holder = new NotificationViewHolder();
			holder.postcardIv = (ImageView)view.findViewById(R.id.postcard_front);
			holder.profileIv = (ImageView)view.findViewById(R.id.userimage);
			holder.messageTv = (TextView)view.findViewById(R.id.username);
			holder.timeIc = (HPIconLabelView)view.findViewById(R.id.time);
			
			holder.followBtn = (Button) view.findViewById(R.id.follow_btn);
			// Both buttons share onFollowClick, which picks follow or unfollow from the current
			// friend ids, not from which button was tapped.
			holder.followBtn.setOnClickListener(onFollowClick);
			
			holder.unfollowBtn = (Button) view.findViewById(R.id.unfollow_btn);
			holder.unfollowBtn.setOnClickListener(onFollowClick);
			
			holder.headerView = view.findViewById(R.id.header);
			holder.headerView.setOnClickListener(onProfileClick);
			
			HPViewUtils.fixBackgroundRepeat(view);
			view.setTag(holder);
		}
		
		makeCell(holder, position);
		
		// if it's at the end of the list, try to get more data
		if(position == (dataSource.length() - 1)) {
			if (_listener != null && !_listener.loadedAllData()) {
				_listener.loadMoreData();
			}
		}
		
		return view;
	}
	
	
	private View.OnClickListener onFollowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The user id that makeCell sets on both buttons.
			String userId = (String)v.getTag();
			// follow is true when userId is not among the friend ids, so the call follows the user;
			// otherwise it unfollows.
			boolean follow = !HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), userId);
			
			// No completion callback is passed; the redraw below rereads getMyFriendsIds to choose
			// the visible button.
			HPAPI.submitUserFollow(userId, follow, null);
			
			notifyDataSetChanged();
		}
	};
	
	private View.OnClickListener onProfileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the sender id that makeCell sets on headerView.
			String userId = (String)v.getTag();
			
			Intent profile = new Intent(HPApplication.context(), UserProfileActivity.class);
			profile.putExtra("EXTRA_ID", userId);
			v.getContext().startActivity(profile);
		}
	};
	
	private void makeCell(NotificationViewHolder holder, int position){
		JSONObject jsonData = (JSONObject)getItem(position);
		String userImagePath = getUserImage(jsonData);
		String createdAt = "";
		String userId = getUserId(jsonData);
		
		// A missing created_at, postcard or image_large jumps to the catch, which treats the item
		// as having no postcard and shows a follow or unfollow button.
		try {
			createdAt = jsonData.getString("created_at");
			JSONObject postcardObj = jsonData.getJSONObject("postcard");
			holder.postcardIv.setVisibility(View.VISIBLE);
			holder.postcardIv.setTag(postcardObj.getString("image_large"));
			HPImageCache.instance().displayImage(holder.postcardIv, R.drawable.postcard_loading_trans);
			
			holder.unfollowBtn.setVisibility(View.GONE);
			holder.followBtn.setVisibility(View.GONE);
		} catch (JSONException e) {
			// Clearing the tag and bitmap stops a recycled cell from showing the postcard of the
			// item it held before.
			holder.postcardIv.setTag(null);
			holder.postcardIv.setImageBitmap(null);
			holder.postcardIv.setVisibility(View.GONE);

			holder.followBtn.setTag(userId);
			holder.unfollowBtn.setTag(userId);
			
			if (HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), userId)) {
				holder.unfollowBtn.setVisibility(View.VISIBLE);
				holder.followBtn.setVisibility(View.GONE);
			} else {
				holder.unfollowBtn.setVisibility(View.GONE);
				holder.followBtn.setVisibility(View.VISIBLE);
			}
		}
		
		try {
			// If created_at is absent, createdAt stays "" and the ParseException empties the label.
			calendarThen.setTimeInMillis(HPAPI.dateFormatter.parse(createdAt).getTime());
			String time = formatter.timeAgo(calendarThen);
			holder.timeIc.labelView.setText(time);
		} catch (ParseException e) {
			holder.timeIc.labelView.setText("");
		}

		holder.headerView.setTag(userId);
		// With no sender image found, the bitmap is cleared so a recycled cell does not keep an
		// old avatar.
		if(userImagePath != null){
			holder.profileIv.setTag(userImagePath);
			HPImageCache.instance().displayImage(holder.profileIv);
		} else {
			holder.profileIv.setImageBitmap(null);
		}
		holder.messageTv.setText(Html.fromHtml(getMessage(jsonData)));
	}
	
	/**
	 * Returns the first image in the order tagger, comment, follower, liker, postcard; a key that
	 * is present but lacks its image field also falls through to the next one, and the result is
	 * null when none match.
	 */
	private String getUserImage(JSONObject jsonData){
		String userImage = null;
		
		try {
			JSONObject obj = jsonData.getJSONObject("tagger");
			userImage = obj.getString("image_small");
		} catch (JSONException e) {
			try {
				JSONObject obj = jsonData.getJSONObject("comment");
				userImage = obj.getString("user_image");
			} catch (JSONException e1) {
				try {
					JSONObject obj = jsonData.getJSONObject("follower");
					userImage = obj.getString("image_small");
				} catch (JSONException e2) {
					try {
						JSONObject obj = jsonData.getJSONObject("liker");
						userImage = obj.getString("image_small");
					} catch (JSONException e3) {
						try {
							JSONObject obj = jsonData.getJSONObject("postcard");
							userImage = obj.getString("user_image");
						} catch (JSONException e4) {
						}
					}
				}
			}
		}
		
		return userImage;
	}

	/**
	 * Uses the same fallback order as getUserImage, reading id or user_id; a null result becomes
	 * the tag of both buttons and the header.
	 */
	private String getUserId(JSONObject jsonData){
		String userId = null;
		
		try {
			JSONObject obj = jsonData.getJSONObject("tagger");
			userId = obj.getString("id");
		} catch (JSONException e) {
			try {
				JSONObject obj = jsonData.getJSONObject("comment");
				userId = obj.getString("user_id");
			} catch (JSONException e1) {
				try {
					JSONObject obj = jsonData.getJSONObject("follower");
					userId = obj.getString("id");
				} catch (JSONException e2) {
					try {
						JSONObject obj = jsonData.getJSONObject("liker");
						userId = obj.getString("id");
					} catch (JSONException e3) {
						try {
							JSONObject obj = jsonData.getJSONObject("postcard");
							userId = obj.getString("user_id");
						} catch (JSONException e4) {
						}
					}
				}
			}
		}
		
		return userId;
	}
	
	/**
	 * kind is checked first, so a milestone item gets its fixed text even if it also carries a
	 * sender object; otherwise the first of tagger, comment, follower and liker wins, and an item
	 * with none of them, including one that has only a postcard, gets an empty message.
	 */
	private String getMessage(JSONObject jsonData){
		String msg = "";
		
		
		try {
			if(jsonData.getString("kind").equalsIgnoreCase("postcard_1000th_view")){
				return MSG_POSTCARD_1000_VIEW;
			}
			
		} catch (JSONException e) {
		}
		try {
			if(jsonData.getString("kind").equalsIgnoreCase("postcard_popular")){
				return MSG_POSTCARD_POPULAR;
			}
		} catch (JSONException e) {
		}
		

		try {
			JSONObject obj = jsonData.getJSONObject("tagger");
			msg = String.format(MSG_NEW_TAG,obj.getString("first_name"));
		} catch (JSONException e) {
			try {
				JSONObject obj = jsonData.getJSONObject("comment");
				msg = String.format(MSG_NEW_COMMENT, obj.getString("body"));
			} catch (JSONException e1) {
				try {
					JSONObject obj = jsonData.getJSONObject("follower");
					msg = String.format(MSG_NEW_FOLLOW,obj.getString("first_name"));
				} catch (JSONException e2) {
					try {
						JSONObject obj = jsonData.getJSONObject("liker");
						msg = String.format(MSG_NEW_LIKE,obj.getString("first_name"));
					} catch (JSONException e3) {
					}
				}
			}
		}
		
		return msg;
		
	}
	
	/**
	 * Both overloads return "" when kind is missing, and the index form also returns "" when the
	 * position is out of range.
	 */
	public String findType(int position){
		String kind ="";
		
		try {
			kind = dataSource.getJSONObject(position).getString("kind");
		} catch (JSONException e) {
		}
		
		return kind;
	}
	
	public String findType(JSONObject jsonData){
		String kind ="";
		
		try {
			kind = jsonData.getString("kind");
		} catch (JSONException e) {
		}
		
		return kind;
	}
	
	/**
	 * Caches a notification cell's views so recycled cells skip findViewById.
	 */
	private static class NotificationViewHolder {
		public ImageView postcardIv;
		public ImageView profileIv;
		public TextView messageTv;
		public HPIconLabelView timeIc;
		public View headerView;
		
		public Button followBtn;
		public Button unfollowBtn;
	}
}
