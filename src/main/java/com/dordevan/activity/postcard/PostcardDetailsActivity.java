/*
 * Shows a single postcard, either as a full-screen image or as a list of the postcard, its place
 * and its comments with a comment box. The postcard comes as JSON in the EXTRA_POSTCARD_JSON
 * extra. The mode depends on whether the layout named by layoutId contains a large_postcard view.
 * In list mode, init puts the postcard into a one-element array for PostcardDetailsAdapter.
 * Tapping a row opens the place or a commenter's profile, and a sent comment clears the adapter's
 * commentsLoaded flag before the adapter is notified.
 */
package com.dordevan.activity.postcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.multi.PlaceProfileActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.list.PostcardDetailsAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.image.HPImageCache;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostcardDetailsActivity extends HPActivity
{
	protected JSONObject _postcard;

	protected ListView _listview;

	protected PostcardDetailsAdapter _detailsAdapter;

	private String _postcardId;

	protected JSONArray _dataSource;

	private EditText _commentEntry;

	private ImageButton _sendBt;

	private String _sentComment;

	/**
	 * Read in onCreate, so a subclass can point it at another layout through its own field
	 * initializer, which runs before onCreate.
	 */
	protected int layoutId = R.layout.postcarddetails;

	private String _postcardFull;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(layoutId);

		String postcardJson = getIntent().getExtras().getString("EXTRA_POSTCARD_JSON");
		// If parsing fails, the fields keep whatever was set before the failing key, which may be
		// null.
		try
		{
			this._postcard = new JSONObject(postcardJson);
			_postcardId = _postcard.getString("id");
			_postcardFull = _postcard.getString("image_full");
		} catch (JSONException e)
		{
		}
		ImageView largePostcard = (ImageView) findViewById(R.id.large_postcard);
		// A layout with a large_postcard view means full-screen image mode. The full image URL
		// goes into the view's tag before displayImage is called with the view. init is not run,
		// so the list and comment fields stay null.
		if (largePostcard != null)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			largePostcard.setTag(_postcardFull);
			HPImageCache.instance().displayImage(largePostcard);
		} else
		{
			// In list mode the postcard is fetched again from the server, but init builds the list
			// from the passed JSON straight away.
			showBackButton();
			findViewById(R.id.actionbar).bringToFront();
			HPAPI.loadPostcard(_postcardId, onPostcardLoad);
			init();
		}
	}

	@Override
	protected void init()
	{
		super.init();
		_dataSource = new JSONArray();
		// The adapter's data holds just this postcard; comments are read from the adapter's own
		// comments array.
		_dataSource.put(_postcard);
		_detailsAdapter = new PostcardDetailsAdapter(this);
		_detailsAdapter.setDataSource(_dataSource);
		_listview = (ListView) this.findViewById(R.id.listview);
		_listview.setEmptyView(new View(this));
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this), null, false);
		_listview.setOnItemClickListener(onItemClick);
		_listview.setAdapter(_detailsAdapter);

		_commentEntry = (EditText) this.findViewById(R.id.input_text);
		// The comment box and the send button are optional in the layout, so their listeners are
		// attached only when they are present.
		if (_commentEntry != null)
		{
			_commentEntry.setOnEditorActionListener(sendListener);
		}
		_sendBt = (ImageButton) this.findViewById(R.id.send_btn);
		if (_sendBt != null)
		{
			_sendBt.setOnClickListener(onSendClick);
		}
		_detailsAdapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			// Row 0 is the postcard, row 1 is its place, and later rows are comments.
			switch (i)
			{
			case 0:
				// postcard row, nothing to open
				break;
			case 1:
				try
				{
					// PlaceProfileActivity reads only id from this object and loads everything
					// else itself.
					JSONObject place = new JSONObject();
					place.put("id", _postcard.getString("place_id"));
					Intent placeDetails = new Intent(HPApplication.context(), PlaceProfileActivity.class);
					placeDetails.putExtra("EXTRA_PLACE_JSON", place.toString());
					startActivity(placeDetails);
				} catch (JSONException e)
				{
				}
				break;
			default:
				// Subtracting baseCellCount turns the list position into a comment index, so the
				// first comment row maps to index 0. A comment without user_id throws, and the tap
				// does nothing.
				try
				{
					// comment rows start after the postcard and place rows
					String userId = _detailsAdapter.comments.getJSONObject(i - PostcardDetailsAdapter.baseCellCount).getString("user_id");
					Intent userProfile = new Intent(HPApplication.context(), UserProfileActivity.class);
					userProfile.putExtra("EXTRA_ID", userId);
					startActivity(userProfile);
				} catch (JSONException e)
				{
				}
				break;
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

		InputMethodManager imm = (InputMethodManager) _commentEntry.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_commentEntry.getWindowToken(), 0);
		// Kept so that onFailure can restore the text after the field is cleared.
		_sentComment = _commentEntry.getText().toString();
		HPAPI.submitPostcardComment(this._postcardId, _sentComment, onSubmitComment);
		_commentEntry.setText("");
	}

	private JsonHttpResponseHandler onSubmitComment = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			// comment was submitted
			hideLoading();
			// This handler only clears the flag and notifies the adapter; no comment request is
			// sent from this activity.
			_detailsAdapter.commentsLoaded = false;
			_detailsAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFailure(Throwable error)
		{
			hideLoading();
			// the comment was not posted: its text goes back in the field
			_commentEntry.setText(_sentComment);
			super.onFailure(error);
		}
	};

	/*
	 * Services
	 */

	// load postcard with relationship data
	private JsonHttpResponseHandler onPostcardLoad = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONObject jsonObject)
		{
			// The loaded postcard is not used: the handler only hides the loading indicator and
			// defers to the base handler.
			hideLoading();
			super.onSuccess(jsonObject);
		}

		@Override
		public void onFailure(Throwable error)
		{
			hideLoading();
			super.onFailure(error);
		}
	};

	public void setPostcard(JSONObject postcard)
	{
		// Only replaces the field that the place-row tap reads; the adapter's array from init
		// still holds the earlier object.
		_postcard = postcard;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home_only, menu);
		return true;
	}
}
