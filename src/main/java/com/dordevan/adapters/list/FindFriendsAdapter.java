/*
 * Shows friend search results below two fixed rows, a filter row with a horizontal list of sources
 * and a header giving the result count. Positions 0 and 1 are those rows, so getCount adds kCount
 * and getItem shifts positions back by kCount before reading data. Tapping a filter flips its
 * entry in the static FindFriendsFilterAdapter.enabledStates, or for an unconnected network starts
 * connecting it instead. loadData then shows a loading indicator and requests results with the
 * filter's emails, networks and suggested flag, and onFindFriends replaces the data and header
 * text.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;

public class FindFriendsAdapter extends PeopleListAdapter {

    static public final int kFilter = 0;
    static public final int kSectionHeader = 1;
    static public final int kCount = 2;

    /**
     * Built once and reused, so the filter list and its listener persist across redraws.
     */
    private View _filterView;
    private HorizontalListView _filterListView;
    private TextView _sectionHeader;
    private String _sectionHeaderText;

    public FindFriendsFilterAdapter filterAdapter;

    public FindFriendsAdapter(Activity activity) {
        super(activity);

        // Runs before the filter adapter is made, so network filters start out matching current
        // connection state.
        FindFriendsFilterAdapter.updateEnabledStates();

        filterAdapter = new FindFriendsFilterAdapter(activity);

        _sectionHeaderText = "";

        // Data is requested at construction; the inflater's context must be an HPActivity for the
        // casts in loadData and the handlers.
        loadData();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;

        switch (position) {
            case kFilter: {

                if (_filterView == null) {
                    _filterView = inflater.inflate(R.layout.findfriends_filter_cell, parent, false);

                    _filterListView = (HorizontalListView) _filterView.findViewById(R.id.listview);
                    _filterListView.setAdapter(filterAdapter);
                    _filterListView.setOnItemClickListener(onConnectionClick);
                }

                v = _filterView;

            } break;

            case kSectionHeader: {

                // Inflated anew each time, showing whatever _sectionHeaderText holds, which is ""
                // until the first response.
                v = inflater.inflate(R.layout.multi_listview_sectionheader_cell, parent, false);

                _sectionHeader = (TextView) v.findViewById(R.id.title);
                _sectionHeader.setText(_sectionHeaderText);

            } break;

            default: {
                // Positions from 2 on are result rows and are passed on unchanged.
                v = super.getView(position, convertView, parent);

            } break;
        }

        return v;
    }

    @Override
    public int getCount() {
        return super.getCount() + FindFriendsAdapter.kCount; //allows the 'filter' and 'section header' cells to show
    }

    @Override
    public Object getItem(int position) {
        // Position 2 reads data item 0, the first result.
        return super.getItem(position - FindFriendsAdapter.kCount);
    }

    private JsonHttpResponseHandler onFindFriends = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONArray response) {

            ((HPActivity) inflater.getContext()).hideLoading();

            setDataSource(response);

            // One result gives "1 person found.", zero gives "0 people found." and five give "5
            // people found.".
            if (response.length() == 1) {
                _sectionHeaderText = "1 person found.";
            } else {
                _sectionHeaderText = String.format("%d people found.", response.length());
            }

            super.onSuccess(response);
        }

        @Override
        public void onFailure(Throwable throwable) {
            // On failure the loading indicator is hidden and the current data and header stay as
            // they were.
            super.onFailure(throwable);
            ((HPActivity) inflater.getContext()).hideLoading();
        }
    };

    private AdapterView.OnItemClickListener onConnectionClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions here are the filter list's own and index enabledStates directly; the
            // contacts and suggested entries need no connection before toggling.
            switch (position) {

                case FindFriendsFilterAdapter.kContacts:
                case FindFriendsFilterAdapter.kSuggested: {

                    //toggle the enabled state
                    FindFriendsFilterAdapter.enabledStates[position] = !FindFriendsFilterAdapter.enabledStates[position];
                    filterAdapter.notifyDataSetChanged();

                    //refresh the data
                    loadData();

                } break;

                default: {

                    // enabledStates is indexed by the raw position, which includes the two leading
                    // options. SocialConnect takes the network index (Tumblr has no row).
                    final int adjPosition = position == FindFriendsFilterAdapter.kFoursquare ? SocialConnect.kFoursquare : position - SocialConnect.findFriendsOffset; //Account for the 'Contacts' and 'Suggested' listitems

                    // An unconnected network is only connected here; its filter state is left
                    // unchanged and no reload happens.
                    if (!SocialConnect.isConnected(adjPosition)) {
                        HPAPI.connectSocialNetwork((Activity) view.getContext(), adjPosition); //first off, make sure they are connected

                    } else {

                        //toggle the enabled state
                        FindFriendsFilterAdapter.enabledStates[position] = !FindFriendsFilterAdapter.enabledStates[position];
                        filterAdapter.notifyDataSetChanged();

                        //refresh the data
                        loadData();
                    }

                } break;
            }
        }
    };

    /**
     * Each call sends a fresh request built from the filter's current states.
     */
    private void loadData() {

        ((HPActivity) inflater.getContext()).showLoading();

        HPAPI.findFriends(filterAdapter.getEmails(), filterAdapter.getNetworks(), filterAdapter.getSuggested(), onFindFriends);
    }
}
