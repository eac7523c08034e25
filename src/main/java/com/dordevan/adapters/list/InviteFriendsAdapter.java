/*
 * Builds a fixed five-row invite menu: a post row with Facebook and Twitter buttons, a section
 * header, then Facebook, Twitter and Other rows, each a JSON object with a "text" key. getView
 * picks the layout from the row position, so the k constants double as row indices into
 * dataSource. The header and post rows are inflated once and cached in fields, while the remaining
 * rows recycle convertView through InviteViewHolder. The post row's buttons open
 * SocialPostActivity with a network extra when that network is connected, and otherwise start the
 * connect flow through HPAPI.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.activity.more.invite.SocialPostActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.utils.ui.HPViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsAdapter extends JSONAdapter {
	/**
	 * Row positions in dataSource as filled by init; getView switches on the position against
	 * these values, so reordering the rows in init means changing these constants too.
	 */
	public static final int kPost = 0;
	public static final int kSectionHeader = 1;
	
	public static final int kFacebook = 2;
	public static final int kTwitter = 3;
	public static final int kOther = 4;
	
	/**
	 * Single shared instances of the header and post rows, created on the first getView call for
	 * that position and returned on every later call.
	 */
	private View _headerView;
	private View _postView;
	
	public InviteFriendsAdapter(Activity activity) {
		super(activity);
		
		init();
	}
	
	private void init() {
		try {
			// Replaces the empty array set by the superclass constructor; any JSONException from
			// put is swallowed, leaving whatever rows were added before it.
			dataSource = new JSONArray();
			
			JSONObject tmpObj = new JSONObject();
			tmpObj.put("text", "Post");
			dataSource.put(tmpObj);
			
			tmpObj = new JSONObject();
			tmpObj.put("text", "Invite friends from...");
			dataSource.put(tmpObj);
			
			tmpObj = new JSONObject();
			tmpObj.put("text", "Facebook");
			dataSource.put(tmpObj);
			
			tmpObj = new JSONObject();
			tmpObj.put("text", "Twitter");
			dataSource.put(tmpObj);
			
			tmpObj = new JSONObject();
			tmpObj.put("text", "Other");
			dataSource.put(tmpObj);
		} catch (JSONException e) {
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// based on the type, handle the cell
		switch (position) {
		case kSectionHeader:
			if (_headerView == null) {
				_headerView = inflater.inflate(R.layout.multi_listview_sectionheader_cell, parent, false);
			}
			
			try {
				TextView titleTv = (TextView)_headerView.findViewById(R.id.title);
				titleTv.setText(dataSource.getJSONObject(position).getString("text"));
			} catch (JSONException e) {
			}
			
			// A null tag makes the default branch inflate a fresh cell rather than reuse this
			// shared view if it comes back as convertView.
			_headerView.setTag(null);
			view = _headerView;
			break;
			
		case kPost:
			if (_postView == null) {
				_postView = inflater.inflate(R.layout.invite_post_list_cell, parent, false);
				// Listeners are attached only once, when the cached view is first created, since
				// the same view object is returned afterwards.
				_postView.findViewById(R.id.post).setOnClickListener(onPostClick);
				_postView.findViewById(R.id.tweet).setOnClickListener(onTweetClick);
			}
			
			HPViewUtils.fixBackgroundRepeat(_postView);
			_postView.setTag(null);
			view = _postView;
			break;

		default:
			InviteViewHolder holder = null;
			
			// if there is a convert view, go get the holder
			if (convertView != null && 
				convertView.getTag() != null &&
				convertView.getTag().getClass().getName().equalsIgnoreCase(InviteViewHolder.class.getName())) {
				// The class-name check admits only views built in the else branch below; any other
				// recycled view, such as the tagless header, leads to a new inflation.
				holder = (InviteViewHolder)view.getTag();
			} else {
				view = inflater.inflate(R.layout.invite_list_cell, parent, false);
				
				holder = new InviteViewHolder();
				holder.textTv = (TextView)view.findViewById(R.id.text);
				view.setTag(holder);
			}
			
			// fill the holder with data based on the type
			try {
				JSONObject jsonData = dataSource.getJSONObject(position);
				holder.textTv.setText(jsonData.getString("text"));
			} catch (JSONException e) {
			}
			
			HPViewUtils.fixBackgroundRepeat(view);
		}

		
		return view;
	}
	
	private View.OnClickListener onPostClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Facebook is paired with the "fb" extra. When it is not connected, the connect flow
			// starts instead of the post screen.
			if(SocialConnect.isConnected(SocialConnect.kFacebook)){
				//compose fb share activity
				Intent socialPost = new Intent(v.getContext(), SocialPostActivity.class);
				socialPost.putExtra("EXTRA_NETWORK", "fb");
				v.getContext().startActivity(socialPost);
			}
			else{
				// The view's context is cast to Activity, so this row must be shown in a list
				// hosted by an Activity.
				HPAPI.connectSocialNetwork((Activity)v.getContext(), SocialConnect.kFacebook);
			}
		}
	};
	
	private View.OnClickListener onTweetClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Twitter is paired with the "twitter" extra, mirroring onPostClick.
			if(SocialConnect.isConnected(SocialConnect.kTwitter)){
				//compose tweet activity
				Intent socialPost = new Intent(v.getContext(), SocialPostActivity.class);
				socialPost.putExtra("EXTRA_NETWORK", "twitter");
				v.getContext().startActivity(socialPost);
			}
			else{
				HPAPI.connectSocialNetwork((Activity)v.getContext(), SocialConnect.kTwitter);
			}
		}
	};
	
	/**
	 * Caches the text view of a Facebook, Twitter or Other row so recycled rows skip findViewById.
	 */
	private static class InviteViewHolder {
		public TextView textTv;
	}
}
