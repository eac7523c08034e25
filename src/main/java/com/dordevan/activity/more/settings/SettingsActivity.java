/*
 * Serves two screens: account settings for the current user, or signup when the intent carries
 * EXTRA_SIGNUP set to true. Signup uses its own layout and can fill the fields from an
 * EXTRA_RESPONSE JSON string. onCreate sets _isSignup and _signupResponse before init, and init
 * fills the fields from stored preferences, then overwrites them with the signup response's
 * "new_user" values. Tapping the image opens a picker; the chosen photo becomes _profileBitmap,
 * which save sends with the text fields to signup or updateMe. Delete asks for confirmation before
 * calling deleteMe. Each response handler hides loading before reacting.
 */
package com.dordevan.activity.more.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.Hipster;
import com.dordevan.R;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.image.HPImageUtils;
import com.dordevan.utils.ui.HPViewUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends HPActivity {

    private ImageView _imageIv;
    private Bitmap    _profileBitmap;
    private TextView  _firstnameTv;
    private TextView  _lastnameTv;
    private TextView  _emailTv;
    private TextView  _passwordTv;

    private Button    _saveBt;
    private Button    _deleteBt;

    private boolean    _isSignup = false;
    private JSONObject _signupResponse = null;


    //-------------------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EXTRA_RESPONSE is only read when EXTRA_SIGNUP is true. A string that fails to parse
        // leaves _signupResponse null, so init keeps the preference values.
        if (this.getIntent().hasExtra("EXTRA_SIGNUP")) {
            _isSignup = this.getIntent().getExtras().getBoolean("EXTRA_SIGNUP", false);
            if (_isSignup) {
                if (this.getIntent().hasExtra("EXTRA_RESPONSE")) {
                    try {
                        _signupResponse = new JSONObject(this.getIntent().getExtras().getString("EXTRA_RESPONSE"));
                    }
                    catch (JSONException e) {}
                }
            }
        }

        // The layout must be set before init, which looks up every view in it. The null checks on
        // the save and delete buttons allow a layout that lacks either button.
        this.setContentView(_isSignup ? R.layout.signup : R.layout.settings);

        this.findViewById(R.id.actionbar).bringToFront();
        this.showBackButton();
        this.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        HPViewUtils.fixBackgroundRepeat(this.findViewById(R.id.name));
        HPViewUtils.fixBackgroundRepeat(this.findViewById(R.id.details));
        HPViewUtils.fixBackgroundRepeat(this.findViewById(R.id.delete));
        HPViewUtils.fixBackgroundRepeat(this.findViewById(R.id.bg));
    }

    @Override
    protected void init() {
        super.init();

        // image

        _imageIv = (ImageView)this.findViewById(R.id.image);
        // An empty "image_large" preference shows the add-photo drawable. Otherwise the URL is set
        // as the view's tag before displayImage is called with the view.
        String imageUrl = HPApplication.context().getPreferences().getString("image_large", "");
        if (imageUrl.length() > 0) {
            _imageIv.setTag(imageUrl);
            HPImageCache.instance().displayImage(_imageIv);
        }
        else {
            _imageIv.setImageResource(R.drawable.user_profile_add_photo);
        }
        _imageIv.setOnClickListener(onProfileImageClick);

        // details

        _firstnameTv = (TextView)this.findViewById(R.id.firstname);
        _firstnameTv.setText(HPApplication.context().getPreferences().getString("first_name", ""));

        _lastnameTv = (TextView)this.findViewById(R.id.lastname);
        _lastnameTv.setText(HPApplication.context().getPreferences().getString("last_name", ""));

        _emailTv = (TextView)this.findViewById(R.id.email);
        _emailTv.setText(HPApplication.context().getPreferences().getString("email", ""));

        // The password field is not prefilled; its current text goes to both signup and updateMe.
        _passwordTv = (TextView)this.findViewById(R.id.password);

        // buttons

        _saveBt = (Button)this.findViewById(R.id.save_btn);
        if (_saveBt != null) _saveBt.setOnClickListener(this.onSaveClick);

        _deleteBt = (Button)this.findViewById(R.id.delete_btn);
        if (_deleteBt != null) _deleteBt.setOnClickListener(this.onDeleteClick);

        // signup, if needed

        if (_signupResponse != null) {
            // The values are applied one by one. If a key is missing, getString throws and the
            // later fields keep their preference values. For example, a missing "email" leaves
            // both names set but not the email or the image.
            try {
                JSONObject newUser = _signupResponse.getJSONObject("new_user");
                _firstnameTv.setText(newUser.getString("first_name"));
                _lastnameTv.setText(newUser.getString("last_name"));
                _emailTv.setText(newUser.getString("email"));
                _imageIv.setTag(newUser.getString("remote_image_url"));
                HPImageCache.instance().displayImage(_imageIv);
            }
            catch (JSONException e) {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks must pass: a cancelled pick, or a result for another request code, changes
        // nothing. 5678 is the code used when the picker is started.
        if (resultCode != RESULT_OK) return;
        if (requestCode != 5678) return;

        Uri selectedImageUri = data.getData();
        String selectedImagePath = HPImageUtils.getMediaPath(this, selectedImageUri);
        if (selectedImagePath == null) {
            // fall back to the URI's own path
            selectedImagePath = selectedImageUri.getPath();
        }

        try {
            // A failed read shows a toast and leaves the previous _profileBitmap in place. A
            // successful one is kept and sent with the next save.
            _profileBitmap = HPImageUtils.imageFromUri(Uri.parse("file://"+selectedImagePath), 140, 140);
            _imageIv.setImageBitmap(_profileBitmap);
        }
        catch (IOException e) {
            showToast("Couldn't open that photo. Try another.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home_only, menu);
        return true;
    }


    //-------------------------------------------------------------------------
    // Click handlers
    //-------------------------------------------------------------------------

    private OnClickListener onProfileImageClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // 5678 has to match the request code checked in onActivityResult.
            startActivityForResult(HPImageUtils.pickImageChooser(), 5678);
        }
    };

    private OnClickListener onSaveClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            String email      = _emailTv.getText().toString();
            String firstname  = _firstnameTv.getText().toString();
            String lastname   = _lastnameTv.getText().toString();
            String password   = _passwordTv.getText().toString();

            if (_isSignup) {
                // Signup requires all four fields to be non-empty. The update branch sends
                // whatever is entered, including an empty password.
                if ((email.length() <= 0) || (firstname.length() <= 0) || (lastname.length() <= 0) || (password.length() <= 0)) {
                    showAlert("", "Something's not right. Check all fields and try again.");
                }
                else {
                    SettingsActivity.this.showLoading();
                    HPAPI.signup(email, firstname, lastname, password, _profileBitmap, onSignupHandler);
                }
            }
            else {
                SettingsActivity.this.showLoading();
                HPAPI.updateMe(email, firstname, lastname, password, _profileBitmap, onUpdateHandler);
            }
        }
    };

    private OnClickListener onDeleteClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // In signup mode the delete button does nothing.
            if (!_isSignup) {
                showAlert("Warning!", "You are about to delete you account. Your data will be deleted forever.", "Delete", onDeleteForSureClick);
            }
        }
    };

    private DialogInterface.OnClickListener onDeleteForSureClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            SettingsActivity.this.showLoading();
            HPAPI.deleteMe(onDeleteHandler);
            dialog.cancel();
        }
    };


    //-------------------------------------------------------------------------
    // API
    //-------------------------------------------------------------------------

    public JsonHttpResponseHandler onSignupHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            SettingsActivity.this.hideLoading();
            // A successful HTTP response can still carry validation errors, so the error check
            // runs before any credentials are stored.
            String error = getErrorString(response);
            if (error != null) {
                SettingsActivity.this.showAlert("Error", error);
            }
            else {
                // signup succeeded; store the credentials and go back to the main screen
                try {
                    SharedPreferences.Editor prefs = HPApplication.context().getPreferences().edit();
                    // If "id" or "auth_token" is missing, the JSONException skips the commit and
                    // the navigation. Nothing is stored and the screen stays open.
                    prefs.putString("user_id", response.getString("id"));
                    prefs.putString("auth_token", response.getString("auth_token"));
                    // commit writes the preferences before the main screen is started.
                    prefs.commit();

                    Intent intent = new Intent(HPApplication.context(), Hipster.class);
                    // CLEAR_TOP removes activities above an existing Hipster instance in the task,
                    // so back does not return to signup.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    SettingsActivity.this.finish();
                }
                catch (JSONException e) {}
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // For signup and update, a failure only hides loading and shows no message.
            super.onFailure(throwable);
            SettingsActivity.this.hideLoading();
        }
    };

    public JsonHttpResponseHandler onUpdateHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            SettingsActivity.this.hideLoading();
            String error = getErrorString(response);
            if (error != null) {
                SettingsActivity.this.showAlert("Error", error);
            }
            else {
                // The update response is handed to HPAPI.onLoadMe's onSuccess, and then the toast
                // confirms the change.
                HPAPI.onLoadMe.onSuccess(response);
                SettingsActivity.this.showToast("Account settings updated!");
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            super.onFailure(throwable);
            SettingsActivity.this.hideLoading();
        }
    };

    public JsonHttpResponseHandler onDeleteHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            SettingsActivity.this.hideLoading();
            SettingsActivity.this.showToast("Account deleted.");
            // logout runs before finish, so the delete is followed by a logout whatever screen
            // comes next.
            HPAPI.logout();
            SettingsActivity.this.finish();
        }

        @Override
        public void onFailure(Throwable throwable) {
            super.onFailure(throwable);
            SettingsActivity.this.hideLoading();
            SettingsActivity.this.showAlert("", "Couldn't delete account. Try again.");
        }
    };


    //-------------------------------------------------------------------------
    // Tools
    //-------------------------------------------------------------------------

    private String getErrorString(JSONObject response) {
        try {
            // Email errors are checked first and only the first message is used. For example,
            // {"errors":{"email":["is taken"]}} gives "Email is taken".
            return "Email " + response.getJSONObject("errors").getJSONArray("email").getString(0);
        }
        catch (JSONException e) {}

        try {
            return "Password " + response.getJSONObject("errors").getJSONArray("password").getString(0);
        }
        catch (JSONException e) {}

        // null means the response has no email or password error, and the callers treat it as
        // success.
        return null;
    }
}
