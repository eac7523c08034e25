/*
 * Action bar for a user profile showing the name, an image from the shared image cache, and follow
 * and unfollow buttons. setUserId sets the buttons from the session's friend id list, and a tap on
 * either button sends the opposite of the current follow state and then refreshes them. init must
 * run before any setter, as each uses views it looks up.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;

public class HPActionBarUserProfile extends HPActionBar {
	public String userId;
	
	public String name;
	public String imageUrl;
	
	private TextView _usernameTv;
	private ImageView _userimageIv;

	private Button _followBt;
	private Button _unfollowBt;

	public HPActionBarUserProfile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HPActionBarUserProfile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HPActionBarUserProfile(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		_usernameTv = (TextView) findViewById(R.id.username);
		_usernameTv.setOnClickListener(onProfileClick);

		_userimageIv = (ImageView) findViewById(R.id.userimage);

		_followBt = (Button) findViewById(R.id.follow_btn);
		_followBt.setOnClickListener(onFollowClick);
		// Both buttons are raised above the other children so they are drawn on top and receive
		// taps first.
		_followBt.bringToFront();

		_unfollowBt = (Button) findViewById(R.id.unfollow_btn);
		_unfollowBt.setOnClickListener(onFollowClick);
		_unfollowBt.bringToFront();
	}

	public void setUserId(String userId) {
		this.userId = userId;
		// The buttons depend on userId, so they are updated each time it changes.
		updateFollowBtn();
	}

	public void setName(String name) {
		this.name = name;
		_usernameTv.setText(name);
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
		_userimageIv.setTag(url);
		HPImageCache.instance().displayImage(_userimageIv, R.drawable.transparent);
	}

	/**
	 * The stored session user id, defaulting to "", is compared ignoring case; on a match this is
	 * the viewer's own profile and the buttons keep their current visibility. Otherwise exactly
	 * one button shows, unfollow when userId is in the friend ids, follow when it is not.
	 */
	private void updateFollowBtn() {
		SharedPreferences session = HPApplication.context().getPreferences();
		String sessionId = session.getString("user_id", "");

		if (!sessionId.equalsIgnoreCase(userId)) {
			boolean followee = HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), userId);

			if (followee) {
				_followBt.setVisibility(View.GONE);
				_unfollowBt.setVisibility(View.VISIBLE);
			} else {
				_followBt.setVisibility(View.VISIBLE);
				_unfollowBt.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void showBackButton(OnClickListener listener) {
		super.showBackButton(listener);
		_userimageIv.setOnClickListener(listener);
	}

	private OnClickListener onProfileClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * Shared by both buttons: membership in the friend ids is checked again at tap time, so a
	 * followed user gets an unfollow request and any other a follow, sent with no callback, before
	 * the buttons are refreshed from the list as it stands.
	 */
	private OnClickListener onFollowClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean followee = HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), userId);
			HPAPI.submitUserFollow(userId, !followee, null);
			updateFollowBtn();
		}
	};

}
