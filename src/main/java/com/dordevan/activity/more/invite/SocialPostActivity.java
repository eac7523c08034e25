/*
 * Lets the user type a message and post it to one social network through HPAPI. The network starts
 * as kFacebook and is overridden by the "EXTRA_NETWORK" extra when present. The network also picks
 * the submit button's label. A click shows the loading indicator and submits. Success shows a
 * toast and closes the screen; failure hides the indicator and shows a toast, leaving the text in
 * place for another try.
 */
package com.dordevan.activity.more.invite;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dordevan.R;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class SocialPostActivity extends HPActivity {

    /**
     * These codes are compared with the extra ignoring case, and the chosen one is sent to HPAPI
     * as the network argument.
     */
    public static final String kFacebook = "fb";
    public static final String kTwitter = "twitter";

    private Button _postBtn;
    private EditText _messageEt;

    /**
     * Used as is when the intent carries no "EXTRA_NETWORK" extra.
     */
    private String _network = kFacebook;

    /** ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE **/
    /* ______________________________________________________________*/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.socialpost );
        findViewById(R.id.actionbar).bringToFront();
        showBackButton();

        init();
    }

    /** INIT - INIT - INIT - INIT - INIT - INIT - INIT - INIT - **/
    /* ______________________________________________________________*/

    protected void init(){
        super.init();

        _postBtn = (Button) findViewById( R.id.submit );
        _postBtn.setOnClickListener( onPostClick );

        _messageEt = (EditText) findViewById( R.id.message );

        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        // Asks the system to keep the soft keyboard hidden as the screen opens.
        imm.hideSoftInputFromWindow( _messageEt.getWindowToken(), 0 );

        if ( getIntent().hasExtra( "EXTRA_NETWORK" ) ) {
            _network = getIntent().getExtras().getString( "EXTRA_NETWORK" );
        }

        // An extra of "TWITTER" still matches kTwitter because case is ignored, giving "Tweet".
        // Any value other than the two codes keeps the button text from the layout.
        if ( _network.equalsIgnoreCase( kFacebook ) ) {
            _postBtn.setText( "Post" );
        } else if ( _network.equalsIgnoreCase( kTwitter) ) {
            _postBtn.setText( "Tweet" );
        }
    }

    /** ACTION HANDLERS - ACTION HANDLERS - ACTION HANDLERS  **/
    /* ______________________________________________________________*/

    private View.OnClickListener onPostClick = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            showLoading();
            // The text is sent exactly as typed; nothing here rejects an empty message.
            HPAPI.submitSocialPost( onSocialPost, _network, _messageEt.getText().toString() );
        }
    };

    /** RETURN HANDLERS - RETURN HANDLERS - RETURN HANDLERS  **/
    /* ______________________________________________________________*/

    public JsonHttpResponseHandler onSocialPost = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess( JSONObject jsonResponse ) {
            super.onSuccess( jsonResponse );

            showToast( "Message sent!" );
            // Success closes the activity instead of calling hideLoading.
            finish();
        }
        @Override
        public void onFailure( Throwable e ) {
            super.onFailure( e );

            // The activity stays open with the message intact, so pressing the button again
            // resends it.
            hideLoading();
            showToast( "Post failed, try again." );
        }
    };
}
