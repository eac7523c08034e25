package com.dordevan.activity.more.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.adapters.list.InviteFriendsAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;

/**
 * Invite menu: the post/tweet cell, then one row per network that opens its invite list, or
 * starts connecting the network first.
 */
public class InviteFriendsActivity extends HPActivity {

    private ListView _listview;
    private InviteFriendsAdapter _inviteFriendsAdapter;

    /** ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE **/
    /* ______________________________________________________________*/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.multi_listview );
        findViewById(R.id.actionbar).bringToFront();
        showBackButton();

        init();
    }

    /** INIT - INIT - INIT - INIT - INIT - INIT - INIT - INIT - **/
    /* ______________________________________________________________*/

    protected void init(){
        super.init();

        _inviteFriendsAdapter = new InviteFriendsAdapter( this );

        _listview = (ListView) findViewById( R.id.listview );
        _listview.addFooterView( GeneralViewFactory.listview_Footer(this), null, false );
        _listview.setAdapter( _inviteFriendsAdapter );
        _listview.setOnItemClickListener( onItemClick );
    }

    /** LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE **/
    /* ______________________________________________________________*/

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Coming back from the connect flow may have changed connection state.
        _inviteFriendsAdapter.notifyDataSetChanged();
    }

    /** ACTION HANDLERS - ACTION HANDLERS - ACTION HANDLERS  **/
    /* ______________________________________________________________*/

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            // The post cell wires its own buttons; the header does nothing. "Other" shares an
            // invitation through any app the user picks.
            switch ( position ) {
            case InviteFriendsAdapter.kFacebook:
                openInviteList( SocialConnect.kFacebook, SocialPostActivity.kFacebook );
                break;
            case InviteFriendsAdapter.kTwitter:
                openInviteList( SocialConnect.kTwitter, SocialPostActivity.kTwitter );
                break;
            case InviteFriendsAdapter.kOther:
                Intent share = new Intent( Intent.ACTION_SEND ).setType( "text/plain" )
                        .putExtra( Intent.EXTRA_TEXT, getString( R.string.invite_text ) );
                startActivity( Intent.createChooser( share, "Invite friends" ) );
                break;
            }
        }
    };

    private void openInviteList( int type, String network ) {
        if ( SocialConnect.isConnected( type ) ) {
            Intent invite = new Intent( this, SocialInviteListActivity.class );
            invite.putExtra( "EXTRA_NETWORK", network );
            startActivity( invite );
        } else {
            HPAPI.connectSocialNetwork( this, type );
        }
    }
}
