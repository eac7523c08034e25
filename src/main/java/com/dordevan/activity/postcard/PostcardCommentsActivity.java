/*
 * Lists the comments on one postcard and lets the user post a new one. The postcard id comes from
 * the EXTRA_ID extra. init requests the comments and binds an empty CommentAdapter, and
 * onLoadComments replaces the adapter's whole list with each response. Both the send button and
 * the keyboard's send action go through sendComment. A successful post reloads the full comment
 * list, and tapping a comment opens that commenter's profile.
 */
package com.dordevan.activity.postcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.list.CommentAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostcardCommentsActivity extends HPActivity
{
	private String postcardId;

	private CommentAdapter _commentAdapter;

	private ListView _listview;

	private EditText _commentEntry;

	private ImageButton _sendBt;

	private String _sentComment;

	/**
	 * The last comment array received; the adapter is given this same array.
	 */
	private JSONArray comments;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.postcardcomments);
		showBackButton();
		findViewById(R.id.actionbar).bringToFront();
		this.postcardId = this.getIntent().getExtras().getString("EXTRA_ID");
		init();
	}

	@Override
	protected void init()
	{
		showLoading();
		HPAPI.loadPostcardComments(postcardId, onLoadComments);

		_commentAdapter = new CommentAdapter(this);
		// Starts empty so the list can be drawn before the first response arrives.
		_commentAdapter.setDataSource(new JSONArray());

		_listview = (ListView) this.findViewById(R.id.listview);
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this), null, false);
		_listview.setOnItemClickListener(onCommentClick);
		_listview.setAdapter(_commentAdapter);

		_commentAdapter.notifyDataSetChanged();

		_commentEntry = (EditText) this.findViewById(R.id.input_text);
		_commentEntry.setOnEditorActionListener(sendListener);
		_sendBt = (ImageButton) this.findViewById(R.id.send_btn);
		_sendBt.setOnClickListener(onSendClick);
	}

	private AdapterView.OnItemClickListener onCommentClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			try
			{
				// The row position is used directly as the index into the adapter's data, so row 0
				// is comment 0.
				String userId = _commentAdapter.dataSource.getJSONObject(i).getString("user_id");
				Intent userProfile = new Intent(HPApplication.context(), UserProfileActivity.class);
				userProfile.putExtra("EXTRA_ID", userId);
				startActivity(userProfile);
			} catch (JSONException e)
			{
				// no user for this row, skip
			}
		}
	};

	public View.OnClickListener onSendClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			sendComment();
		}
	};

	/**
	 * Comment entry
	 */
	private TextView.OnEditorActionListener sendListener = new TextView.OnEditorActionListener()
	{
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_SEND)
			{
				sendComment();
				return true;
			}
			return false;
		}
	};

	private void sendComment()
	{
		showLoading();

		// The keyboard is hidden and the field is cleared as soon as the request starts, without
		// waiting for the reply; a failed request puts the text back.
		InputMethodManager imm = (InputMethodManager) _commentEntry.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_commentEntry.getWindowToken(), 0);
		// Kept so that onFailure can put the text back after the field has been cleared.
		_sentComment = _commentEntry.getText().toString();
		HPAPI.submitPostcardComment(this.postcardId, _sentComment, onSubmitComment);
		_commentEntry.setText("");
	}

	private JsonHttpResponseHandler onSubmitComment = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			// comment was submitted
			hideLoading();
			// Cleared before reloading; onLoadComments sets it true again when the new list
			// arrives.
			_commentAdapter.loadedAllData = false;
			HPAPI.loadPostcardComments(postcardId, onLoadComments);
		}

		@Override
		public void onFailure(Throwable error)
		{
			hideLoading();
			_commentEntry.setText(_sentComment);
			super.onFailure(error);
		}
	};

	/*
	 * Services
	 */

	// load comments
	private JsonHttpResponseHandler onLoadComments = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONArray response)
		{
			hideLoading();
			// The whole list is set at once, and the adapter is told that no more data follows.
			_commentAdapter.loadedAllData = true;
			comments = response;
			// Replaces the data rather than appending to it, so a reload after posting does not
			// duplicate rows.
			_commentAdapter.setDataSource(comments);
			_commentAdapter.notifyDataSetChanged();
		}
	};
}
