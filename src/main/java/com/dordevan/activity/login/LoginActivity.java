/*
 * Signs a user in with email and password. The login button shows a loading indicator and sends
 * both fields to HPAPI.login. Its JSON handler then does one of two things: it stores the
 * authentication and opens the feeds screen, or it hides loading and shows an error alert.
 */
package com.dordevan.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.data.HPSessionData;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class LoginActivity extends HPActivity {
	private TextView _emailTv;
	private TextView _passwordTv;
	
	private Button _loginBt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.actionbar).bringToFront();
		
		showBackButton();
		
		hideLoading();
		
		// init looks views up by id, so it must run after setContentView has inflated the layout.
		init();
	}
	
	@Override
	protected void init() {
		super.init();
		
		_emailTv = (TextView) findViewById(R.id.email);
		_passwordTv = (TextView) findViewById(R.id.password);
		
		_loginBt = (Button) findViewById(R.id.login_btn);
		_loginBt.setOnClickListener(onLoginClick);
	}
	
	private void showGenericError() {
		hideLoading();
		showAlert("", "Something's not right. Check your username and password.");
	}
	
	/**
	 * Returning false keeps the activity from showing an options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
        return false;  
	}
	
	/**
	 *  ACTIONS
	 */
	private View.OnClickListener onLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLoading();
			HPAPI.login(_emailTv.getText().toString(), _passwordTv.getText().toString(), responseHandler);
		}
	};
	
	public JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
    		// On success the session leaves restricted mode before the response goes to
    		// handleAuthentication. The feeds screen then opens with CLEAR_TOP, and this activity
    		// finishes so Back does not return to the login form.
    		HPSessionData.instance().restrictedMode = false;
            HPAPI.handleAuthentication(response);
            
            Intent intent = new Intent(HPApplication.context(), FeedsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        
        @Override
        public void onFailure(Throwable error) {
        	// showGenericError also hides the loading indicator that the click handler showed.
        	showGenericError();
        	super.onFailure(error);
        }
	};
}
