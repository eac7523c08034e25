/*
 * Shows the postcards of the user whose id came in the host activity's EXTRA_ID, loaded page by
 * page into a pull-to-refresh list. Unlike the people lists, the page counter moves forward only
 * after a successful reply, so it always names the next page to fetch, and a failure leaves it
 * unchanged. refresh, the first start and a "REFRESH" broadcast restart from page 1. Each
 * successful reply appends rows and sends "CHANGED_DATA". The adapter's image cache is cleared on
 * every stop.
 */
package com.dordevan.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.adapters.list.ListAdapterListener;
import com.dordevan.adapters.list.PostcardAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPFragment;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.json.HPJSONUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;

public class UserFeedFragment extends HPFragment {

  private PostcardAdapter _postcardAdapter;
  private PullToRefreshListView _listview;
  private JSONArray _dataSource;
  private String _userId;
  private int _dataPage;
  /**
   * Set when a page returns empty, which stops further load-more requests until refresh.
   */
  private boolean _loadedAllData;
  private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(JSONArray response) {
      super.onSuccess(response);

      hideLoading();
      _listview.onRefreshComplete();

      if (response.length() == 0)
        _loadedAllData = true;

      _dataSource = HPJSONUtils.combineArrays(_dataSource, response);
      _postcardAdapter.setDataSource(_dataSource);

      // This trace shows the order: refresh requests page 1, success sets the counter to 2,
      // load-more requests 2, and success sets it to 3.
      _dataPage++;

      if (_didRefresh) {
        _listview.requestFocusFromTouch();
        _listview.setSelection(0);

        _didRefresh = false;
      }

      HPApplication.context().sendBroadcast(new Intent("CHANGED_DATA"));
    }

    @Override
    public void onFailure(Throwable e) {
      super.onFailure(e);

      hideLoading();
      _listview.onRefreshComplete();
    }

  };
  ListAdapterListener _postcardListener = new ListAdapterListener() {
    @Override
    public void loadMoreData() {
      // There is no row-count threshold here, unlike the people lists; only the end flag blocks a
      // request.
      if (!_loadedAllData) {
        showLoading();
        HPAPI.loadUsersPostcards(_userId, _dataPage, responseHandler);
      }
    }

    @Override
    public boolean loadedAllData() {
      return _loadedAllData;
    }
  };
  private IntentFilter _refreshFilter;
  private BroadcastReceiver _broadcastReceiver;

  private class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("REFRESH")) {
        showLoading();
        // The flag is set before refresh, so the reply to this request scrolls the list to the
        // top.
        _didRefresh = true;
        refresh();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The user id is read once, and the activity must be started with EXTRA_ID in its extras.
    _userId = getActivity().getIntent()
        .getExtras().getString("EXTRA_ID");
    _dataSource = new JSONArray();

    _dataPage = 1;
    _loadedAllData = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.multi_list_contentview_ptr, container, false);

    _broadcastReceiver = new BroadcastReceiver();
    _refreshFilter = new IntentFilter("REFRESH");

    _postcardAdapter = new PostcardAdapter(getActivity());
    _postcardAdapter.setListener(_postcardListener);
    _postcardAdapter.setDataSource(_dataSource);

    _listview = (PullToRefreshListView) rootView.findViewById(R.id.listview);
    _listview.setOnRefreshListener(onRefreshListener);
    _listview.setEmptyView(new View(getActivity()));
    _listview.addFooterView(GeneralViewFactory.listview_Footer(getActivity()), null, false);
    _listview.setAdapter(_postcardAdapter);
    // The click handling comes from the adapter rather than from this fragment.
    _listview.setOnItemClickListener(_postcardAdapter.getPostcardClick(getActivity()));

    _postcardAdapter.notifyDataSetChanged();

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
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

    if (_dataSource == null || _dataSource.length() == 0) {
      showLoading();

      refresh();
    } else {
      // Existing rows are redrawn on a restart, for example after onStop has cleared the image
      // cache.
      _postcardAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStop() {
    // Cached images are dropped while the fragment is not visible.
    _postcardAdapter.imageCache.clearCache();

    super.onStop();
  }

  @Override
  public void refresh() {
    super.refresh();

    _dataSource = new JSONArray();
    _dataPage = 1;
    _loadedAllData = false;

    // This requests page 1 directly; the reply's success handler then advances the counter.
    HPAPI.loadUsersPostcards(_userId, _dataPage, responseHandler);
  }

}
