/*
 * Loads and lists the invite entries for one network, named by the host activity's "EXTRA_NETWORK"
 * extra. onCreateView builds an empty JSONArray, hands it to the adapter and attaches the list.
 * onStart requests data only while that array is empty, and onLoadData swaps in the server's array
 * on success. The fields and handler are protected, so subclasses can reuse them.
 */
package com.dordevan.activity.more.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dordevan.R;
import com.dordevan.adapters.list.SocialInviteListAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPFragment;
import com.dordevan.factory.GeneralViewFactory;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;

public class SocialInviteListFragment extends HPFragment {

    protected JSONArray _dataSource;
    protected SocialInviteListAdapter _inviteListAdapter;

    private String _network;

    protected ListView _listview;

    /** ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE **/
    /* ______________________________________________________________*/

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    /** ONCREATEVIEW - ONCREATEVIEW - ONCREATEVIEW - ONCREATEVIEW  **/
    /* ___________________________________________________________________________*/

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.multi_list_contentview, container, false);

        // A fresh empty array each time the view is built, so the next onStart sees length 0 and
        // loads.
        _dataSource = new JSONArray();

        // VIEWS
        _inviteListAdapter = new SocialInviteListAdapter( getActivity() );
        _inviteListAdapter.setDataSource( _dataSource );

        _listview  = (ListView) v.findViewById( R.id.listview );
        // The footer is unselectable and goes in before setAdapter, as some Android versions
        // require.
        _listview.addFooterView( GeneralViewFactory.listview_Footer(getActivity()), null, false );
        _listview.setAdapter(_inviteListAdapter);

        _inviteListAdapter.notifyDataSetChanged();

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        // An empty reply leaves the array empty, so the next onStart requests the list again; a
        // non-empty one stops further loads.
        if ( _dataSource.length() == 0 ) {
            showLoading();
            loadData();
        }
    }

    protected void loadData(){
        // The network is read from the activity's intent on every load, not stored once at
        // creation.
        _network = getActivity().getIntent().getExtras().getString( "EXTRA_NETWORK" );
        HPAPI.loadSocialInviteList( _network, onLoadData );
    }

    /** RETURN HANDLERS - RETURN HANDLERS - RETURN HANDLERS  **/
    /* ______________________________________________________________*/

    protected JsonHttpResponseHandler onLoadData = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess( JSONArray jsonResponse ) {
            super.onSuccess( jsonResponse );
            hideLoading();
            // The reply replaces the list rather than being appended to it.
            _dataSource = jsonResponse;
            _inviteListAdapter.setDataSource( _dataSource );
        }
        @Override
        public void onFailure( Throwable e ) {
            super.onFailure( e );
            hideLoading();
        }
    };
}
