/*
 * Shows a grid of social networks that the user taps to connect or disconnect, and keeps that grid
 * in step with connection state. The tapped grid position is passed straight to SocialConnect and
 * HPAPI as the network index. A disconnect reply and any activity result invalidate the grid. A
 * "REFRESH" broadcast reloads sharing preferences. The receiver is registered on the application
 * context only between onResume and onPause, so broadcasts sent while the screen is paused are not
 * handled here.
 */
package com.dordevan.activity.more.connections;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.adapters.list.ConnectionsAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class ConnectionsActivity extends HPActivity {

    private GridView _gridview;
    private ConnectionsAdapter _connectionsAdapter;

    /**
     * Created once in onCreate. The same instance must be passed to both registerReceiver and
     * unregisterReceiver, or the unregister call will not match the registration.
     */
    private BroadcastReceiver _broadcastReceiver;
    private IntentFilter _refreshFilter;

    /** ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE **/
    /* ______________________________________________________________*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.connections );
        findViewById(R.id.actionbar).bringToFront();
        showBackButton();

        _broadcastReceiver = new BroadcastReceiver();
        // Matches only the "REFRESH" action, which onReceive checks again before acting.
        _refreshFilter     = new IntentFilter( "REFRESH" );

        init();
    }

    /** INIT - INIT - INIT - INIT - INIT - INIT - INIT - INIT - **/
    /* ______________________________________________________________*/

    protected void init(){
        super.init();

        _connectionsAdapter = new ConnectionsAdapter( this );

        _gridview  = (GridView) findViewById( R.id.listview );
        _gridview.setAdapter( _connectionsAdapter );

        _gridview.setOnItemClickListener( onItemClick );

        _connectionsAdapter.notifyDataSetChanged();
    }

    /** LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE **/
    /* ______________________________________________________________*/

    @Override
    protected void onResume(){
        super.onResume();
        // Registering here and removing it in onPause keeps exactly one registration for each
        // resume/pause cycle.
        HPApplication.context().registerReceiver( _broadcastReceiver, _refreshFilter );
    }

    @Override
    protected void onPause(){
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // call must stay paired with the register call in onResume.
        HPApplication.context().unregisterReceiver( _broadcastReceiver );
        super.onPause();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // The grid is invalidated whatever the request or result code, so its rows are rebuilt
        // from the current connection state.
        _connectionsAdapter.notifyDataSetInvalidated();
    }

    /** ACTION HANDLERS - ACTION HANDLERS - ACTION HANDLERS  **/
    /* ______________________________________________________________*/

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            // An unconnected network starts the connect flow, with this activity as host. A
            // connected one sends a disconnect request and shows the loading indicator, which
            // disconnectHandler hides on success or failure.
            if ( !SocialConnect.isConnected( position ) ) {
                HPAPI.connectSocialNetwork( ConnectionsActivity.this, position );
            } else {
                HPAPI.disconnectSocialNetwork( position, disconnectHandler );
                showLoading();
            }
        }
    };

    /** RETURN HANDLERS - RETURN HANDLERS - RETURN HANDLERS  **/
    /* ______________________________________________________________*/

    private JsonHttpResponseHandler disconnectHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess( JSONObject response ) {
            super.onSuccess( response );
            // Only a successful disconnect invalidates the grid so its rows are rebuilt. A failure
            // just hides the indicator and leaves the grid as it was.
            _connectionsAdapter.notifyDataSetInvalidated();
            hideLoading();
        }
        @Override
        public void onFailure( Throwable e ) {
            super.onFailure( e );
            hideLoading();
        }
    };

    /**
     * Hides the loading indicator started by the REFRESH broadcast, on success or failure, and
     * passes a successful response to HPAPI's shared handler.
     */
    private JsonHttpResponseHandler onLoadSharingPreferences = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess( JSONObject jsonResponse ) {
            super.onSuccess( jsonResponse );
            hideLoading();
            HPAPI.onLoadSharingPreferences.onSuccess( jsonResponse );
        }
        @Override
        public void onFailure( Throwable e ) {
            super.onFailure( e );
            hideLoading();
        }
    };

    /** BROADCASTS - BROADCASTS - BROADCASTS - BROADCASTS  **/
    /* ___________________________________________________________*/

    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( intent.getAction().equals( "REFRESH" ) ) {
                // The grid is not invalidated on this path. The reply only reaches HPAPI's shared
                // handler through onLoadSharingPreferences.
                showLoading();
                HPAPI.loadSharingPreferences( onLoadSharingPreferences );
            }
        }
    }
}
