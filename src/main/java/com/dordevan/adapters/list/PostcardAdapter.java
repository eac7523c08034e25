/*
 * Builds postcard feed rows from JSON objects held by the JSONAdapter base: the postcard image,
 * the poster's name and picture, a relative creation time, counts of views, likes and comments,
 * and buttons for liking, commenting and deleting. Each cell is inflated once, with click
 * listeners chosen by the session's restricted mode. It is then rebound for each row by writing
 * the postcard id into view tags, or the row position for the header, and the listeners read those
 * tags back. Liked and commented state comes from the session's id lists. More data is requested
 * from the listener when the last row is drawn, and an empty-message row appears only after all
 * data has loaded.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.postcard.PostcardCommentsActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.postcard.PostcardLikesActivity;
import com.dordevan.activity.postcard.PostcardViewsActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.ui.button.HPIconLabelView;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;
import com.dordevan.utils.ui.HPViewUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ro.galteria.fuzzy.FuzzyDateEnglishMessages;
import ro.galteria.fuzzy.FuzzyDateFormatter;

public class PostcardAdapter extends JSONAdapter {
	// MARK: Date Formatter
	private Calendar calendarThen = Calendar.getInstance();
	/**
	 * Its currentTime is reset in notifyDataSetChanged, so relative times are measured from the
	 * last refresh and not from each draw.
	 */
	private FuzzyDateFormatter formatter = new FuzzyDateFormatter(Calendar.getInstance(), new FuzzyDateEnglishMessages());
	
	// MARK: Private Variables
	protected ListAdapterListener _listener;
	
	private View _emptyCell = null;
	/**
	 * String resource for the empty row, read only when that cell is first built.
	 */
	public int messageId = R.string.list_person_empty;
	/**
	 * Chooses the larger image key in getView.
	 */
	private boolean _hd = false;

	public PostcardAdapter(Activity activity){
		super(activity);
		// Dividing by 1048576 converts bytes to MiB; e.g. density 2.0 with a 64 MiB limit gives
		// true, while a 24 MiB limit gives false because the test is strict.
		_hd = (activity.getResources().getDisplayMetrics().density > 1) && ((Runtime.getRuntime().maxMemory()/1048576) > 24);
	}
	
	@Override
	public void notifyDataSetChanged(){
		// Fixes "now" before the rows are redrawn, so every "time ago" label in one refresh uses
		// the same reference time.
		formatter.currentTime.setTimeInMillis(System.currentTimeMillis());
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		int retval;
		
		// An empty feed reports one row for the empty message only after the listener says
		// everything has loaded; while loading it reports zero.
		if(_listener != null && _listener.loadedAllData() && super.getCount() == 0) {
			retval = 1;
		} else {
			retval = super.getCount();
		}
		
		return retval;
	}
	
	// MARK: -
	// MARK: View Holder
	private static class PostcardViewHolder {
		public ImageView postcardIv;
		public ImageView profileIv;
		public TextView usernameTv;
		public HPIconLabelView timeIc;
		public HPIconLabelView viewIc;
		public HPIconLabelView likeIc;
		public HPIconLabelView commentIc;
		public Button likeBtn;
		public Button commentBtn;
		public HPIconLabelView deleteIc;
		public View profileBt;
	}
	
	// MARK: -
	// MARK: View Methods
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View cellView = convertView;
		PostcardViewHolder viewHolder;
		
		if(super.getCount() == 0 && position == 0){
			if(_emptyCell == null){
				_emptyCell = GeneralViewFactory.listview_Empty(parent.getContext(), messageId);
			}
			cellView = _emptyCell;
		} else {
			
			String postcardImageUrl = "";
			String profileImageUrl = "";
			String username = "";
			String postcardId = "";
			String userId = "";
			String photoCreatedAt = "";
			int viewsCount = 0;
			int likesCount = 0;
			int commentsCount = 0;
			boolean liked = false;
			boolean commented = false;
			// Read on every draw, but it only affects listeners attached while inflating, so a
			// recycled cell keeps the behaviour of the mode in force when it was inflated.
			boolean restricted = HPSessionData.instance().restrictedMode;
			
			// A view is reused only when its tag is this adapter's holder; otherwise a new cell is
			// inflated and its listeners are wired once.
			if(cellView == null || cellView.getTag() == null || !cellView.getTag().getClass().getName().equalsIgnoreCase(PostcardViewHolder.class.getName())){
				cellView = inflater.inflate(R.layout.postcard_list_cell, parent, false);
				
				viewHolder = new PostcardViewHolder();
				viewHolder.postcardIv = (ImageView) cellView.findViewById(R.id.postcard_front);
				viewHolder.profileIv = (ImageView) cellView.findViewById(R.id.userimage);
				viewHolder.usernameTv = (TextView) cellView.findViewById(R.id.username);
				viewHolder.timeIc = (HPIconLabelView) cellView.findViewById(R.id.time);
				viewHolder.viewIc = (HPIconLabelView) cellView.findViewById(R.id.views);
					if(!restricted){
						// These listeners cast the cell's context to Activity, so the list has to
						// be inflated with an Activity context.
						viewHolder.viewIc.setOnClickListener(getViewListClick((Activity)cellView.getContext()));
					} else {
						// getRestrictedClick returns null, so in restricted mode these views get
						// no click action.
						viewHolder.viewIc.setOnClickListener(getRestrictedClick());
					}
				viewHolder.likeIc = (HPIconLabelView) cellView.findViewById(R.id.like);
					if(!restricted){
						viewHolder.likeIc.setOnClickListener(getLikeListClick((Activity)cellView.getContext()));
					} else {
						viewHolder.likeIc.setOnClickListener(getRestrictedClick());
					}
				viewHolder.commentIc = (HPIconLabelView) cellView.findViewById(R.id.comment);
					if(!restricted){
						viewHolder.commentIc.setOnClickListener(getCommentClick((Activity)cellView.getContext()));
					} else {
						viewHolder.commentIc.setOnClickListener(getRestrictedClick());
					}

				
				viewHolder.likeBtn = (Button) cellView.findViewById(R.id.like_btn);
				
					if(!restricted){
						viewHolder.likeBtn.setOnClickListener(getLikeClick());
					} else {
						viewHolder.likeBtn.setOnClickListener(getRestrictedClick());
					}
				viewHolder.commentBtn = (Button) cellView.findViewById(R.id.comment_btn);
					if(!restricted){
						viewHolder.commentBtn.setOnClickListener(getCommentClick((Activity)cellView.getContext()));
					} else {
						viewHolder.commentBtn.setOnClickListener(getRestrictedClick());
					}
				viewHolder.deleteIc = (HPIconLabelView) cellView.findViewById(R.id.delete);
				// Delete is wired the same way in both modes; whether it shows is decided per row
				// below.
				viewHolder.deleteIc.setOnClickListener(getDeleteClick());
				viewHolder.profileBt = cellView.findViewById(R.id.header);
				if(!restricted){
					viewHolder.profileBt.setOnClickListener(getProfileClick());
				} else {
					viewHolder.profileBt.setOnClickListener(getRestrictedClick());
				}
				// Runs only for newly inflated cells; recycled cells keep the fix they already
				// have.
				HPViewUtils.fixBackgroundRepeat(cellView);
				cellView.setTag(viewHolder);
			} else {
				viewHolder = (PostcardViewHolder) cellView.getTag();
			}
			
			JSONObject postcard = (JSONObject) getItem(position);
			
			// The images are optional. Other keys are read in order, so a missing key leaves that
			// field and all later ones at their defaults ("" or 0).
			try {
				if(_hd){
					postcardImageUrl = postcard.optString("image_large_2x");
				} else {
					postcardImageUrl = postcard.optString("image_large");
				}
				profileImageUrl = postcard.optString("user_image");
				username = postcard.getString("user_name");
				userId = postcard.getString("user_id");
				postcardId = postcard.getString("id");
				viewsCount = postcard.getInt("views_count");
				likesCount = postcard.getInt("likes_count");
				commentsCount = postcard.getInt("comments_count");
				photoCreatedAt = postcard.getString("photo_created_at");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The header stores the row index instead of an id; getProfileClick reads dataSource
			// at that index.
			viewHolder.profileBt.setTag(position);
			
			viewHolder.viewIc.setTag(postcardId);
			viewHolder.viewIc.labelView.setText(viewsCount + "");
			// With zero views or likes the icon is disabled, so an empty list cannot be opened;
			// the comment icon stays enabled at any count.
			if(viewsCount > 0){
				viewHolder.viewIc.setEnabled(true);
			} else {
				viewHolder.viewIc.setEnabled(false);
			}
			
			viewHolder.likeIc.setTag(postcardId);
			viewHolder.likeIc.labelView.setText(likesCount + "");
			if(likesCount > 0){
				viewHolder.likeIc.setEnabled(true);
			} else {
				viewHolder.likeIc.setEnabled(false);
			}
			
			viewHolder.commentIc.setTag(postcardId);
			viewHolder.commentIc.labelView.setText(commentsCount + "");
			
			viewHolder.deleteIc.setTag(postcardId);
			// Delete shows only on postcards whose user_id matches the stored own id, compared
			// ignoring case.
			if(userId.equalsIgnoreCase(_myUserId)){
				viewHolder.deleteIc.setVisibility(View.VISIBLE);
			}else{
				viewHolder.deleteIc.setVisibility(View.GONE);
			}
			
			viewHolder.likeBtn.setTag(postcardId);
			viewHolder.commentBtn.setTag(postcardId);
			// Liked state comes from the session's like ids, not from the postcard JSON.
			liked = HPJSONUtils.containsObject(HPSessionData.instance().getMyLikesIds(), postcardId);
			if(liked) {
				viewHolder.likeBtn.setText("Liked");
				viewHolder.likeBtn.setTextAppearance(viewHolder.likeBtn.getContext(), R.style.multi_green_btn);
				viewHolder.likeBtn.setBackgroundResource(R.drawable.multi_btn_green);
				viewHolder.likeIc.iconView.setTextColor(cellView.getContext().getResources().getColor( R.color.mediumRed ));
			} else {
				viewHolder.likeBtn.setText("Like");
				viewHolder.likeBtn.setTextAppearance(viewHolder.likeBtn.getContext(), R.style.multi_btn);
				viewHolder.likeBtn.setBackgroundResource(R.drawable.multi_btn_gray);
				viewHolder.likeIc.iconView.setTextColor(cellView.getContext().getResources().getColor( R.color.lightGray ));
			}
			
			// The comment icon is tinted when the session's comment ids contain this postcard.
			commented = HPJSONUtils.containsObject(HPSessionData.instance().getMyCommentsIds(), postcardId);
			if(commented) {
				viewHolder.commentIc.iconView.setTextColor(cellView.getContext().getResources().getColor( R.color.mediumTeal ));
			} else {
				viewHolder.commentIc.iconView.setTextColor(cellView.getContext().getResources().getColor( R.color.lightGray ));
			}
			
			viewHolder.postcardIv.setTag(postcardImageUrl);
			// The postcard image is shown from its tagged URL with no placeholder drawable.
			HPImageCache.instance().displayImage(viewHolder.postcardIv);
			
			viewHolder.profileIv.setTag(profileImageUrl);
			HPImageCache.instance().displayImage(viewHolder.profileIv, R.drawable.transparent);
			
			viewHolder.usernameTv.setText(username);
			
			try {
				// If the date cannot be parsed, the time label is left empty.
				calendarThen.setTimeInMillis( HPAPI.dateFormatter.parse(photoCreatedAt).getTime() );
				viewHolder.timeIc.labelView.setText(formatter.timeAgo(calendarThen));
			} catch (ParseException e) {
				viewHolder.timeIc.labelView.setText("");
			}


			// The next page is requested when the final row is drawn, and no longer once the
			// listener reports that all data has loaded.
			if(position == dataSource.length() - 1 && this._listener != null && !this._listener.loadedAllData() ){
				this._listener.loadMoreData();
			}
		}
		
		return cellView;
	}
	
	// MARK: -
	// MARK: Listener Methods
	public ListAdapterListener getListener(){
		return this._listener;
	}
	
	public void setListener(ListAdapterListener listener){
		this._listener = listener;
	}
	
	// MARK: -
	// MARK: Click Listeners
	public View.OnClickListener getDeleteClick(){
		
		// Asks for confirmation first; only "Yes" removes the postcard.
		return new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				
				Activity activity = (Activity)view.getContext();
				new AlertDialog.Builder(activity)
	    		.setMessage("Are you sure you want to delete this postcard?")
	            .setCancelable(false)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	final String postcardId = (String) view.getTag();
	                    
	                    // The matching row is removed from the local list before the server call,
	                    // so it disappears at once; rows whose "id" cannot be read are skipped.
	                    int len = dataSource.length();
	                    for (int i = 0; i < len; i++) {
	                    	try {
	                    		if (dataSource.getJSONObject(i).getString("id").equalsIgnoreCase(postcardId)) {
	                    			dataSource = HPJSONUtils.removeIndex(dataSource, i);
	                    			PostcardAdapter.this.notifyDataSetChanged();
	                    		}
	                    	} catch (JSONException e) {
	                    		//skip.
	                    	}
	                    }
	                    
	                    // Runs after the local removal; onDeletePostcard does nothing with the
	                    // result beyond its superclass.
	                    HPAPI.deletePostcard(postcardId, onDeletePostcard);
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	            })
	            .create().show();
			}
			
		};
	}
	
	/**
	 * A null listener means the views given it have no click action.
	 */
	public View.OnClickListener getRestrictedClick(){
		return null;
	}
	
	public View.OnClickListener getProfileClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject postcard;
				try {
					// The tag is the row position that getView set on the header.
					postcard = PostcardAdapter.this.dataSource.getJSONObject((Integer)v.getTag());
					
					Intent userProfile = new Intent(HPApplication.context(), UserProfileActivity.class);
					// The profile screen receives the poster's user_id under "EXTRA_ID".
					userProfile.putExtra("EXTRA_ID", postcard.getString("user_id"));
					v.getContext().startActivity(userProfile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	public AdapterView.OnItemClickListener getPostcardClick(final Activity activity){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// The list's position is one ahead of the dataSource index, e.g. position 1 opens
				// index 0. This listener is not attached here, so the caller must set it on the
				// list.
				int correctedPos = position - 1;
				JSONObject postcard;
				try {
					postcard = PostcardAdapter.this.dataSource.getJSONObject(correctedPos);
					
					Intent postcardDetails = new Intent(HPApplication.context(), PostcardDetailsActivity.class);
					// The details screen gets the whole postcard as a JSON string under
					// "EXTRA_POSTCARD_JSON".
					postcardDetails.putExtra("EXTRA_POSTCARD_JSON", postcard.toString());
					activity.startActivity(postcardDetails);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		};
	}
	
	public View.OnClickListener getViewListClick(final Activity activity) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String postcardId = (String) v.getTag();
				Intent postcardViews = new Intent(HPApplication.context(), PostcardViewsActivity.class);
				// The views and likes screens take the id under "postcardId", while the comments
				// screen uses "EXTRA_ID".
				postcardViews.putExtra("postcardId", postcardId);
				activity.startActivity(postcardViews);
			}
		};
	}
	
	public View.OnClickListener getLikeListClick(final Activity activity){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String postcardId = (String) v.getTag();
				Intent postcardLikes = new Intent(HPApplication.context(), PostcardLikesActivity.class);
				postcardLikes.putExtra("postcardId", postcardId);
				activity.startActivity(postcardLikes);
			}
		};
	}
	
	public View.OnClickListener getLikeClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String postcardId = (String) view.getTag();
				// Toggles the like: an already liked postcard is unliked and the reverse, and then
				// the rows are redrawn so the button style is worked out again from the session's
				// like ids.
				boolean liked = HPJSONUtils.containsObject(HPSessionData.instance().getMyLikesIds(), postcardId);
				
				HPAPI.submitPostcardLike(postcardId, !liked, null);
				PostcardAdapter.this.notifyDataSetChanged();
			}
		};
	}
	
	public View.OnClickListener getCommentClick(final Activity activity){
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String postcardId = (String) view.getTag();
				Intent postcardComments = new Intent(HPApplication.context(), PostcardCommentsActivity.class);
				postcardComments.putExtra("EXTRA_ID", postcardId);
				activity.startActivity(postcardComments);
			}
		};
	}
	
	// MARK: -
	// MARK: Handlers
	protected JsonHttpResponseHandler onDeletePostcard = new JsonHttpResponseHandler() {
		@Override
		public void onFailure(java.lang.Throwable e) {
			super.onFailure(e);
		}
		
		@Override
		public void onSuccess(JSONObject json) {
			super.onSuccess(json);
		}
	};
	
	/**
	 * Read once from preferences when the adapter is built; getView compares each row's user_id
	 * with it to decide whether delete shows.
	 */
	private String _myUserId = HPApplication.context().getPreferences().getString("user_id", "");
	
}
