/*
 * Lists ways to find friends, with a footer, and keeps the adapter's filter states in step with
 * social connections. FindFriendsFilterAdapter.updateEnabledStates runs on every resume and on
 * each "CHANGED_SOCIAL_CONNECT" broadcast received while the screen is resumed. Each run is
 * followed by notifying the adapter's filterAdapter so its views redraw. The receiver lives on the
 * application context from onResume to onPause.
 */
package com.dordevan.activity.more.find;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.adapters.list.FindFriendsAdapter;
import com.dordevan.adapters.list.FindFriendsFilterAdapter;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;

public class FindFriendsActivity extends HPActivity {

    private ListView _listview;

    private FindFriendsAdapter _findFriendsAdapter;

    private BroadcastReceiver _broadcastReceiver;
    private IntentFilter _socialFilter;

    /** ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE **/
    /* ______________________________________________________________*/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.findfriends );
        findViewById(R.id.actionbar).bringToFront();
        showBackButton();

        init();
    }

    /** INIT - INIT - INIT - INIT - INIT - INIT - INIT - INIT - **/
    /* ______________________________________________________________*/

    protected void init(){
        // LISTENERS
        _broadcastReceiver = new BroadcastReceiver();
        // Matches only the action that onReceive checks.
        _socialFilter      = new IntentFilter( "CHANGED_SOCIAL_CONNECT" );

        // VIEWS
        _findFriendsAdapter = new FindFriendsAdapter( this );
        _listview  = (ListView) findViewById( R.id.listview );
        // The footer is added before setAdapter; on older Android versions, adding a footer after
        // the adapter is set throws. The false argument makes the footer unselectable.
        _listview.addFooterView( GeneralViewFactory.listview_Footer(this), null, false );
        _listview.setAdapter( _findFriendsAdapter );
    }

    /** LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE **/
    /* ______________________________________________________________*/

    @Override
    protected void onResume(){
        super.onResume();
        HPApplication.context().registerReceiver( _broadcastReceiver, _socialFilter );
        // Recomputing on resume picks up connection changes made while paused, when no broadcast
        // could be received.
        FindFriendsFilterAdapter.updateEnabledStates();
        // updateEnabledStates is static, so the adapter instance has to be told separately that
        // its data changed.
        _findFriendsAdapter.filterAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause(){
        // Pairs with the register call in onResume; unregistering without a matching registration
        // throws.
        HPApplication.context().unregisterReceiver( _broadcastReceiver );
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_home_only, menu );
        // Returning true makes the inflated home-only menu visible.
        return true;
    }

    /** BROADCASTS - BROADCASTS - BROADCASTS - BROADCASTS  **/
    /* ___________________________________________________________*/

    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( intent.getAction().equals( "CHANGED_SOCIAL_CONNECT" ) ) {
                FindFriendsFilterAdapter.updateEnabledStates();
                _findFriendsAdapter.filterAdapter.notifyDataSetChanged();
            }
        }
    }
}
