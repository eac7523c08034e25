/*
 * A base fragment for paged lists of users that reloads on a "REFRESH" broadcast and opens a
 * profile on tap. A subclass supplies loadData, which requests page _dataPage with onLoadData as
 * the handler. refresh resets to page 1 with an empty list. The adapter's load-more callback
 * advances the page. Each reply is appended, ends paging when it is empty, and sends
 * "CHANGED_DATA". A failed load-more is rolled back so that the same page is asked for again.
 */
package com.dordevan.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.adapters.list.ListAdapterListener;
import com.dordevan.adapters.list.PeopleListAdapter;
import com.dordevan.base.HPFragment;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.json.HPJSONUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PeopleListFragment extends HPFragment {

  protected PullToRefreshListView _listview;
  protected JSONArray _dataSource;
  /**
   * Holds the page most recently requested: 1 after refresh, then raised by one for each
   * load-more.
   */
  protected int _dataPage;
  protected PeopleListAdapter _peopleListAdapter;
  /**
   * Set when a page comes back empty, and reset only by refresh.
   */
  protected boolean _loadedAllData = false;
  protected ListAdapterListener peopleListListener = new ListAdapterListener() {
    @Override
    public void loadMoreData() {
      _loadMoreData();
    }

    @Override
    public boolean loadedAllData() {
      return _loadedAllData;
    }
  };
  protected JsonHttpResponseHandler onLoadData = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(JSONArray response) {
      super.onSuccess(response);

      hideLoading();
      _listview.onRefreshComplete();

      // An empty page is the only end signal. For example, if pages 1 and 2 return rows and page 3
      // returns none, paging stops.
      if (response.length() == 0)
        _loadedAllData = true;

      // The reply replaces _dataSource with the rows already held plus the new page.
      _dataSource = HPJSONUtils.combineArrays(_dataSource, response);

      _peopleListAdapter.setDataSource(_dataSource);
      // The list scrolls to the top only after a refresh, so load-more keeps the user's place.
      if (_didRefresh) {
        _listview.requestFocusFromTouch();
        _listview.setSelection(0);

        _didRefresh = false;
      }

      // UserProfileActivity listens for this and recomputes its section titles.
      HPApplication.context().sendBroadcast(new Intent("CHANGED_DATA"));
    }

    @Override
    public void onFailure(Throwable e) {
      super.onFailure(e);

      hideLoading();
      _listview.onRefreshComplete();

      // A failed next page is asked for again on the next load-more.
      if (_dataPage > 1)
        _dataPage--;
    }
  };
  protected AdapterView.OnItemClickListener onUserClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
      // skip the pull-to-refresh header row
      position -= 1;

      JSONObject user;
      try {
        // An index outside the data, such as -1, throws JSONException, which is caught below, so
        // nothing opens.
        user = _dataSource.getJSONObject(position);
        String userID = user.getString("id");

        Intent intent = new Intent(HPApplication.context(), UserProfileActivity.class);
        intent.putExtra("EXTRA_ID", userID);

        view.getContext().startActivity(intent);

      } catch (JSONException e) {
        e.printStackTrace();
      }

    }
  };
  private IntentFilter _refreshFilter;
  private BroadcastReceiver _broadcastReceiver;

  private class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("REFRESH")) {
        showLoading();
        refresh();
        // This flag makes the next successful reply scroll the list to the top.
        _didRefresh = true;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Starting empty makes onStart trigger the first load.
    _dataSource = new JSONArray();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(
        R.layout.multi_list_contentview_ptr, container, false);

    _broadcastReceiver = new BroadcastReceiver();
    _refreshFilter = new IntentFilter("REFRESH");

    _peopleListAdapter = new PeopleListAdapter(getActivity());
    _peopleListAdapter.setDataSource(_dataSource);
    _peopleListAdapter.setListener(peopleListListener);

    _listview = (PullToRefreshListView) rootView.findViewById(R.id.listview);
    _listview.setOnRefreshListener(onRefreshListener);
    _listview.setEmptyView(new View(getActivity()));
    // The footer is added as not selectable, so taps on it do not reach onUserClick.
    _listview.addFooterView(GeneralViewFactory.listview_Footer(getActivity()), null, false);
    _listview.setAdapter(_peopleListAdapter);
    _listview.setOnItemClickListener(onUserClick);

    _peopleListAdapter.notifyDataSetChanged();

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // This is active only while the fragment is resumed, and onPause removes it.
    HPApplication.context().registerReceiver(_broadcastReceiver, this._refreshFilter);
  }

  @Override
  public void onPause() {
    HPApplication.context().unregisterReceiver(_broadcastReceiver);
    super.onPause();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Only the first start, or a start with an empty list, loads data; later starts keep the rows
    // already held.
    if (_dataSource == null || _dataSource.length() == 0) {
      showLoading();

      refresh();
    }
  }

  @Override
  public void refresh() {
    super.refresh();

    _dataPage = 1;
    // The old rows are dropped before the request, so the reply is appended to an empty list.
    _dataSource = new JSONArray();
    _loadedAllData = false;

    loadData();
  }

  private void _loadMoreData() {
    // Load-more needs more than 12 rows. With 10 rows nothing happens; with 13 rows the page goes
    // from 1 to 2.
    if (!_loadedAllData && _dataSource.length() > 12) {
      // The page is raised before the request, and onFailure lowers it again.
      _dataPage++;
      showLoading();
      loadData();
    }
  }

  /**
   * Must request _dataPage and pass onLoadData, or the paging state is never updated.
   */
  protected abstract void loadData();
}
