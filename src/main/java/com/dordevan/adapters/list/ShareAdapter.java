/*
 * Reuses the connections list adapter but fills it with the share types from SocialConnect.
 */
package com.dordevan.adapters.list;

import android.app.Activity;

import com.dordevan.activity.connect.SocialConnect;

public class ShareAdapter extends ConnectionsAdapter
{
	public ShareAdapter(Activity activity)
	{
		super(activity);
		setDataSource(SocialConnect.shareTypes);
	}
}
