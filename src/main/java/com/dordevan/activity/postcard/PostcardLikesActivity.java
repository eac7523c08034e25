/*
 * Screen showing who liked a postcard; it sets the postcardlikes layout, shows the back button and
 * brings the action bar to the front.
 */
package com.dordevan.activity.postcard;

import android.os.Bundle;

import com.dordevan.R;
import com.dordevan.base.HPFragmentActivity;

public class PostcardLikesActivity extends HPFragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postcardlikes);
		showBackButton();
		findViewById(R.id.actionbar).bringToFront();
	}

}
