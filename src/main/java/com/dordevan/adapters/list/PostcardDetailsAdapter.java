/*
 * Shows one postcard as a list: row 0 is the postcard cell drawn by the parent adapter, row 1 is a
 * map cell with a static map image and place text, and each later row is one comment. Comments are
 * fetched on the first getView call using the id of the postcard at index 0 of the data source.
 * The response handler stores the array and refreshes the list. Two flags keep the fetch to one
 * request at a time and stop it once an answer, success or failure, has arrived.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.api.HPAPI;
import com.dordevan.utils.ui.HPViewUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostcardDetailsAdapter extends PostcardAdapter
{
	/**
	 * Number of fixed rows (postcard and map) that come before the comment rows.
	 */
	public static final int baseCellCount = 2;
	
	/**
	 * Format arguments in order: latitude, longitude, width, height and zoom level of the static
	 * map image.
	 */
	public static final String baseUrl = "http://maps.googleapis.com/maps/api/staticmap?center=%s,%s&size=%dx%d&zoom=%d&sensor=false";
	
	/**
	 * True while a comment request is in flight, so later getView calls do not start a second one.
	 */
	private boolean isLoadingComments = false;
	public boolean commentsLoaded = false;
	
	/**
	 * Starts empty so getCount gives only the two fixed rows until comments arrive.
	 */
	public JSONArray comments = new JSONArray();
	
	private JsonHttpResponseHandler onCommentsLoaded = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONArray response)
		{
			super.onSuccess(response);
			
			comments = response;
			isLoadingComments = false;
			commentsLoaded = true;
			
			notifyDataSetChanged();
		};
		
		// Marks comments as loaded even on failure, so no retry is made, and skips
		// notifyDataSetChanged because the list is unchanged.
		@Override
		public void onFailure(Throwable error)
		{
			super.onFailure(error);
			
			isLoadingComments = false;
			commentsLoaded = true;
		};
	};
	
	public PostcardDetailsAdapter(Activity activity)
	{
		super(activity);
	}
	
	@Override
	public int getCount()
	{
		// Example: three comments give 3 + 2 = 5 rows.
		return comments.length() + baseCellCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		
		// Comments are loaded lazily on the first view request
		if (!isLoadingComments && !commentsLoaded)
		{
			try
			{
				// If the postcard or its "id" is missing, the exception is swallowed and both
				// flags stay false, so the next getView call tries again.
				JSONObject postcardObj = getDataSource().getJSONObject(0);		
				String id = postcardObj.getString("id");
				
				HPAPI.loadPostcardComments(id, onCommentsLoaded);
				isLoadingComments = true;
				commentsLoaded = false;
			}
			catch (JSONException e) {}
		}
		
        switch (position)
        {
        	case 0:
        		view = super.getView(position, convertView, parent);
                break;
        		
        	case 1:
        		// Empty defaults remain if any field is missing, because the later getString calls
        		// are skipped once one throws.
        		String placeInfo = "";
                String placeLat  = "";
                String placeLon  = "";
                
        		try
        		{
        			JSONObject postcardObj = getDataSource().getJSONObject(0);
        			placeInfo = postcardObj.getString("one_line_place_info");
        			placeLat = postcardObj.getString("lat");
        			placeLon = postcardObj.getString("lng");
        		}
        		catch (JSONException e) {}
        		
        		// This row is inflated fresh on every call and convertView is ignored.
        		view = inflater.inflate(R.layout.postcard_map_list_cell, parent, false);	
        		view.setTag("");
        		
        		Resources r = view.getContext().getResources();
        		DisplayMetrics dm = r.getDisplayMetrics();
                float density = dm.density;
        		
        		// Example: at density 2.0 the map is requested at 128x128 pixels, zoom 15.
        		String mapIconUrl = String.format(baseUrl, placeLat, placeLon,              			
          				(int)(64 * density), (int)(64 * density), 15);
        		
        		ImageView postcardMap = (ImageView)view.findViewById(R.id.map_icon);
        		// The image cache reads the URL from the view's tag; the transparent drawable is
        		// the placeholder.
        		postcardMap.setTag(mapIconUrl);
        		imageCache.displayImage(postcardMap, R.drawable.transparent);
        		
        		TextView placeName = (TextView)view.findViewById(R.id.place_name);
        		placeName.setText(placeInfo);
                
                HPViewUtils.fixBackgroundRepeat(view);
        		break;
        		
        	default:
        		try
        		{
        			// Shifts past the two fixed rows, so position 2 shows comment 0.
        			view = CommentAdapter.getView(inflater, comments.getJSONObject(position - baseCellCount), position, convertView, parent);
        			view.setTag("");
        			
        			HPViewUtils.fixBackgroundRepeat(view);
        			break;
        		}
        		catch (JSONException e)
        		{
        			break;
        		}
        }
		
		return view;
	}
	
	@Override
	public View.OnClickListener getRestrictedClick()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HPApplication.context().sendBroadcast(new Intent("RESTRICTED"));
			}
		};
	}
	
	@Override
	public View.OnClickListener getDeleteClick()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Assumes the clicked view belongs to an Activity, because the dialog needs one.
				final Activity a = (Activity) view.getContext();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(a);
				builder.setMessage("Are you sure you want to delete this postcard?")
				       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener()
				       {
				           public void onClick(DialogInterface dialog, int id)
				           {
				        	   // The postcard id must already be stored as the clicked view's tag.
				        	   String postcardId = (String)view.getTag();
								HPAPI.deletePostcard(postcardId, onDeletePostcard);
								
								// Closes the screen right after sending the delete request,
								// without waiting for its result.
								Activity activity = (Activity)inflater.getContext();
								activity.finish();
				           }
				       })
				       
				       .setNegativeButton("No", new DialogInterface.OnClickListener()
				       {
				           public void onClick(DialogInterface dialog, int id)
				           {
				                dialog.cancel();
				           }
				       });
				builder.create().show();
			}
		};
	}
}
