/*
 * Sets up the invite screen's layout, back button and raised action bar; it loads no data itself.
 */
package com.dordevan.activity.more.invite;

import android.os.Bundle;

import com.dordevan.R;
import com.dordevan.base.HPFragmentActivity;

public class SocialInviteListActivity extends HPFragmentActivity {

    /** ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE **/
    /* ______________________________________________________________*/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.socialinvite );
        showBackButton();
        findViewById(R.id.actionbar).bringToFront();
    }
}
