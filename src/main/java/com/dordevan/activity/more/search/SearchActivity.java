/*
 * Sends the search box text to the server when the keyboard's search action is pressed, or 600 ms
 * after the last text change. The list shows the results, and tapping a row opens the place, user
 * or postcard screen for that row. Each text change throws away the previous Timer and schedules a
 * new one, so typing several characters quickly triggers one search. doSearch stops any pending
 * timer, then on the UI thread shows loading, cancels requests made with this activity and submits
 * the query. The shared responseHandler puts the returned array into the adapter, or shows a toast
 * on failure.
 */
package com.dordevan.activity.more.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.multi.PlaceProfileActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.list.SearchAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.api.HPAPIClient;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends HPActivity {

    private ListView _listview;
    private SearchAdapter _searchAdapter;

    private AdapterView.OnItemClickListener onSearchItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // findType decides which branch runs for this position. Each branch then reads the
            // object at the same index in dataSource and expects the key that matches the type. A
            // type that matches no branch does nothing.
            String searchResultType = _searchAdapter.findType(position);

            if (searchResultType.equalsIgnoreCase("SEARCH_RESULT_PLACE")) {
                try {
                    JSONObject place = _searchAdapter.dataSource.getJSONObject(position).getJSONObject("Place");
                    Intent intent = new Intent(HPApplication.context(), PlaceProfileActivity.class);
                    intent.putExtra("EXTRA_PLACE_JSON", place.toString());
                    startActivity(intent);
                }
                catch (JSONException e) {}
            }
            else if (searchResultType.equalsIgnoreCase("SEARCH_RESULT_USER")) {
                try {
                    JSONObject user = _searchAdapter.dataSource.getJSONObject(position).getJSONObject("User");
                    Intent intent = new Intent(HPApplication.context(), UserProfileActivity.class);
                    // Unlike the place and postcard branches, this one passes only the user's id
                    // string, not the whole JSON object.
                    intent.putExtra("EXTRA_ID", user.getString("id"));
                    startActivity(intent);
                }
                catch (JSONException e) {}
            }
            else if (searchResultType.equalsIgnoreCase("SEARCH_RESULT_POSTCARD")) {
                try {
                    JSONObject postcard = _searchAdapter.dataSource.getJSONObject(position).getJSONObject("Postcard");
                    Intent intent = new Intent(HPApplication.context(), PostcardDetailsActivity.class);
                    intent.putExtra("EXTRA_POSTCARD_JSON", postcard.toString());
                    startActivity(intent);
                }
                catch (JSONException e) {}
            }
        }
    };

    //-------------------------------------------------------------------------
    // Search
    //-------------------------------------------------------------------------

    private TextView _searchbox;

    //-------------------------------------------------------------------------

    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false for other actions leaves them to the default editor handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                SearchActivity.this.doSearch();
                return true;
            }
            return false;
        }
    };

    // search-on-type

    private Timer _searchTimer;

    private TextWatcher textChangeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Every change restarts the countdown. For example, "cat" typed with 200 ms gaps
            // restarts the timer three times, and one search runs 600 ms after the "t".
            SearchActivity.this.startSearchTimer();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };


    //-------------------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.search);
        this.findViewById(R.id.actionbar).bringToFront();
        this.showBackButton();
        // Loading is hidden at start because no search has been sent yet.
        this.hideLoading();
        this.init();
    }

    @Override
    protected void init() {
        super.init();

        // search

        _searchbox = (TextView)findViewById(R.id.input_text);
        _searchbox.setOnEditorActionListener(searchListener);
        _searchbox.addTextChangedListener(textChangeWatcher);

        // list

        _searchAdapter = new SearchAdapter(this);
        // The adapter starts with an empty array, so the list is bound to a data source before the
        // first response arrives.
        _searchAdapter.setDataSource(new JSONArray());

        _listview = (ListView)findViewById(R.id.listview);
        _listview.addFooterView(GeneralViewFactory.listview_Footer(this), null, false);
        _listview.setOnItemClickListener(onSearchItemClick);
        _listview.setAdapter(_searchAdapter);

        _searchAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pending timer is stopped, so no search fires while the screen is paused. A request
        // already sent is not cancelled here.
        stopSearchTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home_only, menu);
        return true;
    }

    //-------------------------------------------------------------------------
    // Timer
    //-------------------------------------------------------------------------

    private void stopSearchTimer() {
        // A cancelled Timer cannot schedule again, so it is set to null here and startSearchTimer
        // always creates a fresh one.
        if (_searchTimer != null) {
            _searchTimer.cancel();
            _searchTimer.purge();
            _searchTimer = null;
        }
    }

    private void startSearchTimer() {
        this.stopSearchTimer();

        _searchTimer = new Timer();
        // The task runs on the Timer's own background thread. For this reason doSearch posts its
        // view and network work with runOnUiThread.
        _searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SearchActivity.this.doSearch();
            }
        }, 600);
    }

    //-------------------------------------------------------------------------
    // API
    //-------------------------------------------------------------------------

    private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        // Replaces the list contents with the returned array. A failure hides the loading indicator
        // and says so, as the list still shows the previous results.
        @Override
        public void onSuccess(JSONArray response) {
            super.onSuccess(response);
            SearchActivity.this.hideLoading();
            _searchAdapter.setDataSource(response);
        }

        @Override
        public void onFailure(Throwable e) {
            super.onFailure(e);
            SearchActivity.this.hideLoading();
            SearchActivity.this.showToast("Search failed, try again.");
        }
    };

    //-------------------------------------------------------------------------

    private void doSearch() {
        // Stopping the timer here means a search started from the keyboard is not repeated when a
        // countdown still pending runs out.
        this.stopSearchTimer();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                // cancelAll runs before submitSearch, and both are given this activity. The cancel
                // therefore cannot affect the request sent right after it.
                HPAPIClient.cancelAll(SearchActivity.this);
                // The text is read when the runnable runs, not when the timer was set, so the
                // query holds the latest input. Empty text is submitted as well.
                HPAPI.submitSearch(SearchActivity.this, _searchbox.getText().toString(), responseHandler);
            }
        });
    }
}
