/*
 * Lists the friends of the user named by the activity's EXTRA_ID, setting the empty-list message
 * before each page request.
 */
package com.dordevan.activity.user;

import com.dordevan.R;
import com.dordevan.api.HPAPI;

public class UserFriendsFragment extends PeopleListFragment {
    protected String _userId;

    @Override
    protected void loadData() {
        _peopleListAdapter.messageId = R.string.list_friends_empty;

        _userId = getActivity().getIntent()
                .getExtras().getString("EXTRA_ID");

        HPAPI.loadUsersFriends(_userId, _dataPage, onLoadData);
    }

}
