/*
 * Loads each page of a postcard's likes into the inherited people list, using the host activity's
 * postcardId extra and the inherited page number.
 */
package com.dordevan.activity.postcard;

import com.dordevan.activity.user.PeopleListFragment;
import com.dordevan.api.HPAPI;

public class PostcardLikesFragment extends PeopleListFragment
{	
	private String _postcardId;
	
	@Override
	protected void loadData()
	{
		_postcardId = this.getActivity().getIntent().getExtras().getString("postcardId");
		HPAPI.loadPostcardLikes(_postcardId, _dataPage, onLoadData);
	}
}
