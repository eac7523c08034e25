/*
 * Lists contacts who can be invited, each with a picture, a name and an invite button. getView
 * stores the row position in the button's tag. The shared click listener reads that tag, submits
 * an invite for that item, removes the item from the data source and refreshes the list.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.api.HPAPI;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialInviteListAdapter extends JSONAdapter
{
	public SocialInviteListAdapter(Activity activity)
	{
		super(activity);
	}
	
	private View.OnClickListener onInviteClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				// The tag is the row position set in getView; after a removal the refresh rebinds
				// tags, so positions match again.
				int index = (Integer)view.getTag();
				
				JSONObject info = (JSONObject)getItem(index);	
				// No response handler is passed, so the result of the invite is not handled here.
				HPAPI.submitSocialInvite(info.getString("network_name"), info.getString("network_id"), null);
				
				// Replaces the data source with a copy missing this index, so the invited contact
				// disappears from the list.
				dataSource = HPJSONUtils.removeIndex(dataSource, index);
				notifyDataSetChanged();
			}
			catch (JSONException e) {}
		}
	};
	
	private static class SocialInviteHolder
	{
		public ImageView profileIv;
		public TextView usernameTv;
		public Button inviteBt;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		View view = convertView;
        SocialInviteHolder holder;
	        
		// Reuses a recycled view only if its tag is this holder type, by class name ignoring case;
		// any other view is replaced with a new inflation.
		if (view != null && view.getTag() != null && view.getTag().getClass().getName().equalsIgnoreCase(SocialInviteHolder.class.getName()))
		{
	        holder = (SocialInviteHolder)view.getTag();
		}
		else
		{
			view = inflater.inflate(R.layout.socialinvite_list_cell, parent, false);
	        
	        holder = new SocialInviteHolder();
	        holder.profileIv = (ImageView) view.findViewById(R.id.userimage);
	        holder.usernameTv = (TextView) view.findViewById(R.id.username);
	        
	        holder.inviteBt = (Button) view.findViewById(R.id.invite_btn);
	        holder.inviteBt.setOnClickListener(onInviteClick);
	
	        view.setTag(holder);
		}
        
        String name = "";
        String image = "";
		
		JSONObject info = (JSONObject)getItem(position);			
		
		try
		{
			// If "image" is missing, "name" is never read and stays empty as well.
			image = info.getString("image");
			name = info.getString("name");
		}
		catch (JSONException e) { e.printStackTrace(); }
		
		holder.profileIv.setTag(image);
        HPImageCache.instance().displayImage(holder.profileIv);
		
        holder.usernameTv.setText(name);
        
        holder.inviteBt.setTag(position);
		
		return view;
        
	}
}
