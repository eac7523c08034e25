/*
 * Shows a place, with its details in the action bar and a paged, pull-to-refresh list of its
 * postcards. onCreate reads the place id from the EXTRA_PLACE_JSON extra and requests the details
 * and the first postcard page; init then wires up the adapter and the list. Each postcard page
 * arrives in onPostcardsLoaded, which appends it to _dataSource and hands the combined array to
 * the adapter. The adapter asks for later pages through _postcardListener. A REFRESH broadcast,
 * received only between onResume and onPause, restarts from page 1 and returns the list to its
 * first row.
 */
package com.dordevan.activity.multi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.adapters.list.ListAdapterListener;
import com.dordevan.adapters.list.PostcardAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.ui.actionbar.HPActionBarPlaceProfile;
import com.dordevan.utils.json.HPJSONUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceProfileActivity extends HPActivity
{

	private BroadcastReceiver _broadcastReceiver;

	private IntentFilter _refreshFilter;

	private JSONObject _place;

	private String _placeId = "";

	private PullToRefreshListView _listview;

	private PostcardAdapter _postcardAdapter;

	/**
	 * Starts true and is set false by refresh; it becomes true again once a page comes back empty.
	 */
	private boolean _loadedAllData = true;

	/**
	 * Set only by the broadcast receiver, so that the next successful page load scrolls the list
	 * back to its first row.
	 */
	private boolean _didRefresh = false;

	/**
	 * Page number of the last requested postcard page, counted from 1.
	 */
	private int _dataPage = 1;

	private JSONArray _dataSource;

	private HPActionBarPlaceProfile _actionbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placedetails);
		findViewById(R.id.actionbar).bringToFront();
		_broadcastReceiver = new BroadcastReceiver();
		_refreshFilter = new IntentFilter("REFRESH");
		// get passed in place object
		String placeJSON = getIntent().getExtras().getString("EXTRA_PLACE_JSON");
		try
		{
			_place = new JSONObject(placeJSON);
			_placeId = _place.getString("id");
			// load details
			HPAPI.loadPlaceDetails(_placeId, onDetailsLoaded);
			// grab first page of postcards
			refresh();
			showLoading();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// init runs after refresh has already sent the first page request; it replaces _dataSource
		// with a new empty array and binds the adapter to that array.
		init();

		showBackButton();
	}

	@Override
	protected void init()
	{
		super.init();
		_dataSource = new JSONArray();
		_actionbar = (HPActionBarPlaceProfile) findViewById(R.id.actionbar);
		_postcardAdapter = new PostcardAdapter(this);
		_postcardAdapter.setDataSource(_dataSource);
		_postcardAdapter.setListener(_postcardListener);
		_listview = (PullToRefreshListView) findViewById(R.id.listview);
		_listview.setOnRefreshListener(onRefreshListener);
		_listview.setEmptyView(new View(this));
		_listview.addFooterView(GeneralViewFactory.listview_Footer(this), null, false);
		_listview.setAdapter(_postcardAdapter);
		_listview.setOnItemClickListener(_postcardAdapter.getPostcardClick(this));
		_postcardAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		// Paired with the registration in onResume; unregistering a receiver that is not
		// registered throws, so the two calls must stay balanced.
		HPApplication.context().unregisterReceiver(_broadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		HPApplication.context().registerReceiver(_broadcastReceiver, _refreshFilter);
		super.onResume();
	}

	@Override
	public void onStop()
	{
		// Frees the adapter's cached images once the screen is no longer visible.
		_postcardAdapter.imageCache.clearCache();
		super.onStop();
	}

	ListAdapterListener _postcardListener = new ListAdapterListener()
	{
		@Override
		public boolean loadedAllData()
		{
			return _loadedAllData;
		}

		@Override
		public void loadMoreData()
		{
			// The page number is advanced before the request is sent.
			_dataPage++;
			showLoading();
			HPAPI.loadPlacePostcards(_placeId, _dataPage, onPostcardsLoaded);
		}
	};

	/**
	 * Refresh listview data
	 */
	@Override
	public void refresh()
	{
		super.refresh();

		_dataPage = 1;
		_loadedAllData = false;
		// A fresh array keeps the first page from being appended to old rows. The adapter keeps
		// showing the old array until the page arrives and onPostcardsLoaded hands it the new one.
		_dataSource = new JSONArray();
		HPAPI.loadPlacePostcards(_placeId, _dataPage, onPostcardsLoaded);
	}

	/*
	 * Services
	 */

	private JsonHttpResponseHandler onPostcardsLoaded = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONArray jsonArray)
		{
			hideLoading();
			_listview.onRefreshComplete();
			// check if we received any postcards
			if (jsonArray.length() == 0)
			{
				// An empty page marks the end; from then on loadedAllData() reports true to the
				// adapter.
				_loadedAllData = true;
			}
			// combine arrays
			_dataSource = HPJSONUtils.combineArrays(_dataSource, jsonArray);
			// New rows go after the existing ones; for example, 20 loaded rows plus a page of 20
			// give 40.
			_postcardAdapter.setDataSource(_dataSource);
			if (_didRefresh)
			{
				_listview.requestFocusFromTouch();
				_listview.setSelection(0);
				_didRefresh = false;
			}
			super.onSuccess(jsonArray);
		}

		@Override
		public void onFailure(Throwable e)
		{
			super.onFailure(e);
			hideLoading();
			_listview.onRefreshComplete();
			// A failed next page is asked for again on the next load-more.
			if (_dataPage > 1)
			{
				_dataPage--;
			}
		}
	};

	private JsonHttpResponseHandler onDetailsLoaded = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONObject jsonObject)
		{
			// The response replaces the stored place. The image, name, coordinates and city come
			// from its most_popular_postcard; the address comes from the place itself.
			_place = jsonObject;
			String placeInfo = "";
			String placeName = "";
			String placeAddress = "";
			String placeImage = "";
			String placeCityState = "";
			String latlong = "";
			try
			{
				JSONObject popularPostcard = _place.getJSONObject("most_popular_postcard");
				// Formats the position as lat,lng; for example, 30.2 and -97.7 give "30.2,-97.7".
				latlong = String.format("%s,%s", popularPostcard.getString("lat"), popularPostcard.getString("lng"));
				placeImage = popularPostcard.getString("image_large");
				placeName = popularPostcard.getString("place_name");
				placeAddress = _place.getString("address");
				placeCityState = popularPostcard.getString("city_and_state");
				// Each part is skipped when it is empty or the literal text null. For example,
				// name Cafe, an empty address and city Austin build "<b>Cafe</b><br/>Austin".
				if (placeName != null && !placeName.equalsIgnoreCase("null") && placeName.length() > 0)
				{
					placeInfo += String.format("<b>%s</b><br/>", placeName);
				}
				if (placeAddress != null && !placeAddress.equalsIgnoreCase("null") && placeAddress.length() > 0)
				{
					placeInfo += String.format("%s<br/>", placeAddress);
				}
				if (placeCityState != null && !placeCityState.equalsIgnoreCase("null") && placeCityState.length() > 0)
				{
					placeInfo += String.format("%s", placeCityState);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Runs even after a parse failure, so values read before the missing key are shown and
			// the rest stay as empty strings.
			_actionbar.setInfo(placeInfo);
			_actionbar.setImageUrl(placeImage);
			_actionbar.setLatLng(latlong);
			_actionbar.setPlacename(placeName);
			super.onSuccess(jsonObject);
		}
	};

	// broadcastreceiver
	private class BroadcastReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The receiver is registered only with a filter for this action, so this check matches
			// every broadcast it receives.
			if (intent.getAction().equals("REFRESH"))
			{
				_didRefresh = true;
				showLoading();
				refresh();
			}
		}
	}

	public void setPlace(JSONObject place)
	{
		// Only stores the object; nothing here reloads details or postcards for it.
		_place = place;
	}
}
