/*
 * Shows the user's alerts in a pull-to-refresh list, loading older pages on demand. refresh()
 * clears the end flag and the held rows, then requests the newest page; it serves both the first
 * start and each pull. One responseHandler serves refresh and paging. It appends non-empty
 * replies, sets the end flag on an empty one, stops the pull spinner and marks all alerts read. A
 * tap is shifted past the header before its type decides whether a profile, postcard details or
 * comments open. The image cache is emptied on every pause.
 */
package com.dordevan.activity.more.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.postcard.PostcardCommentsActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.list.ListViewAdapterListener;
import com.dordevan.adapters.list.NotificationsAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.api.HPAPIUtils;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;
import com.dordevan.utils.ui.HPViewUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsListActivity extends HPActivity {

    private JSONArray _dataSource;
    /**
     * Set by an empty page and cleared only by refresh().
     */
    private boolean _loadedAllData = false;

    private NotificationsAdapter _notificationsAdapter;
    private PullToRefreshListView _listview;

    /** ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE - ONCREATE **/
    /* ______________________________________________________________*/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.notifications );
        findViewById(R.id.actionbar).bringToFront();
        showBackButton();

        init();
    }

    /** INIT - INIT - INIT - INIT - INIT - INIT - INIT - INIT - **/
    /* ______________________________________________________________*/

    protected void init() {
        super.init();

        _dataSource = new JSONArray();
        _notificationsAdapter = new NotificationsAdapter( this );
        _notificationsAdapter.setDataSource(_dataSource);
        _notificationsAdapter.setListener(listviewListener);

        _listview = (PullToRefreshListView) findViewById( R.id.listview );
        _listview.setOnRefreshListener( onRefreshListener );
        _listview.setEmptyView(new View(this));
        // The footer is unselectable and is added before setAdapter, as older Android versions
        // require.
        _listview.addFooterView( GeneralViewFactory.listview_Footer(this), null, false );
        _listview.setAdapter( _notificationsAdapter );
        _listview.setOnItemClickListener( onNotificationClick );

        _notificationsAdapter.notifyDataSetChanged();
    }

    /** LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE **/
    /* _________________________________________________________________*/

    @Override
    protected void onStart(){
        super.onStart();
        if ( _listview != null ) {
            HPViewUtils.fixBackgroundRepeat(_listview);
        }

        // The first load takes the same refresh() path that a pull uses.
        if ( _dataSource == null || _dataSource.length() == 0 ) {
            showLoading();
            refresh();
        }
    }

    @Override
    protected void onPause(){
        HPImageCache.instance().clearCache();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh(){
        super.refresh();
        // A refresh clears the end flag so paging can run again after a pull, and reloads from an
        // empty list.
        _loadedAllData = false;
        // setDataSource is not called here, so the adapter keeps the previous rows until the reply
        // hands it the new array.
        _dataSource = new JSONArray();
        HPAPI.loadAlerts( responseHandler );
    }

    /** ACTION HANDLERS - ACTION HANDLERS - ACTION HANDLERS  **/
    /* ______________________________________________________________*/

    private AdapterView.OnItemClickListener onNotificationClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            // the pull-to-refresh header takes the first list position
            int index = position - 1;
            // Tapping the first notification gives position 1, so index 0 is used to read the
            // adapter's data.
            String kind = _notificationsAdapter.findType( index );

            // Types not listed in any branch are ignored. A listed type missing the keys read
            // below throws a JSONException, which is caught, so the tap does nothing.
            if ( kind.equalsIgnoreCase( "new_follow" ) ){
                try {
                    String userId = _notificationsAdapter.dataSource.getJSONObject(index)
                            .getJSONObject("follower").getString("id");
                    Intent userProfile = new Intent( HPApplication.context(), UserProfileActivity.class );
                    userProfile.putExtra("EXTRA_ID", userId);
                    view.getContext().startActivity(userProfile);
                } catch ( JSONException e ) {
                }

            } else if ( kind.equalsIgnoreCase( "new_like" ) ||
                    kind.equalsIgnoreCase( "postcard_popular" ) ||
                    kind.equalsIgnoreCase( "new_tag" ) ||
                    kind.equalsIgnoreCase( "postcard_1000th_view" ) ){
                try {
                    JSONObject postcard = _notificationsAdapter.dataSource.getJSONObject(index)
                            .getJSONObject("postcard");
                    Intent postcardDetails = new Intent( HPApplication.context(), PostcardDetailsActivity.class );
                    // The whole postcard object is passed as a JSON string, while the other
                    // branches pass only an id.
                    postcardDetails.putExtra("EXTRA_POSTCARD_JSON", postcard.toString());
                    startActivity(postcardDetails);
                } catch ( JSONException e ) {
                }

            } else if ( kind.equalsIgnoreCase( "new_comment" ) ||
                    kind.equalsIgnoreCase( "follow_up_comment" ) ){
                try {
                    String postcardId = _notificationsAdapter.dataSource.getJSONObject( index )
                            .getJSONObject( "postcard" ).getString( "id" );
                    Intent postcardComments = new Intent( HPApplication.context(), PostcardCommentsActivity.class );
                    postcardComments.putExtra("EXTRA_ID", postcardId);
                    view.getContext().startActivity( postcardComments );
                } catch ( JSONException e ) {
                }
            }
        }
    };

    /** RETURN HANDLERS - RETURN HANDLERS - RETURN HANDLERS  **/
    /* ______________________________________________________________*/

    private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess( JSONArray jsonResponse ) {
            super.onSuccess( jsonResponse );
            hideLoading();
            // This runs on both success and failure, so a pull's spinner stops whichever way the
            // request ends.
            _listview.onRefreshComplete();
            // Called on every successful reply, including paging replies and empty ones.
            HPAPI.submitReadAllAlerts();

            if ( jsonResponse.length() == 0 ) {
                // For example, if the newest page after a pull is empty, the flag is set and
                // loadMoreData sends nothing until the next pull.
                _loadedAllData = true;
            } else {
                // Every non-empty page is appended to what refresh() or loadMoreData() started from.
                _dataSource = HPJSONUtils.combineArrays(_dataSource, jsonResponse);
                _notificationsAdapter.setDataSource(_dataSource);
            }
        }
        @Override
        public void onFailure( Throwable e ) {
            super.onFailure( e );
            hideLoading();
            _listview.onRefreshComplete();
        }
    };

    /** ADAPTER HANDLERS - ADAPTER HANDLERS - ADAPTER HANDLERS  **/
    /* ______________________________________________________________*/

    private ListViewAdapterListener listviewListener = new ListViewAdapterListener() {
        @Override
        public void loadMoreData() {
            if ( !_loadedAllData ) {
                // The cursor for the next older page is derived from the rows already held, and is
                // sent as an int.
                Long endAt = HPAPIUtils.getEndAt( _dataSource );
                // A null cursor sends no request and shows no loading indicator.
                if ( endAt != null ) {
                    showLoading();
                    HPAPI.loadAlertsOld( endAt.intValue(), responseHandler );
                }
            }
        }
        @Override
        public boolean loadedAllData(){
            // Lets the adapter stop asking for more after an empty page, until a refresh clears
            // the flag.
            return _loadedAllData;
        }
    };
}
