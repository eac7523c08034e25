/*
 * Shows the user's alerts in a grid. The newest page loads on first start, and older pages load
 * when the adapter asks for more through gridviewListener. One responseHandler serves both paths.
 * It appends each non-empty reply to _dataSource and passes the result to the adapter; an empty
 * reply sets _loadedAllData, which stops paging. Every successful reply also calls
 * HPAPI.submitReadAllAlerts. A tap reads the item's type from the adapter and opens a user
 * profile, postcard details or postcard comments. The image cache is emptied on every pause.
 */
package com.dordevan.activity.more.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.postcard.PostcardCommentsActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.grid.GridAdapterListener;
import com.dordevan.adapters.grid.NotificationsAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.api.HPAPIUtils;
import com.dordevan.base.HPActivity;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;
import com.dordevan.utils.ui.HPViewUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends HPActivity {

    private JSONArray _dataSource;
    /**
     * Set by the first empty page and never cleared in this class, so paging stays off for the
     * rest of this activity's life.
     */
    private boolean _loadedAllData = false;

    private NotificationsAdapter _notificationsAdapter;
    private GridView _gridView;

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

        // Starts empty so the length check in onStart triggers the first load.
        _dataSource = new JSONArray();
        _notificationsAdapter = new NotificationsAdapter( this );
        _notificationsAdapter.setDataSource(_dataSource);
        // Gives the adapter the paging callbacks defined in gridviewListener.
        _notificationsAdapter.setListener(gridviewListener);

        _gridView = (GridView) findViewById( R.id.listview );
        _gridView.setAdapter( _notificationsAdapter );
        _gridView.setOnItemClickListener( onNotificationClick );

        _notificationsAdapter.notifyDataSetChanged();
    }

    /** LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE - LIFECYCLE **/
    /* _________________________________________________________________*/

    @Override
    protected void onStart(){
        super.onStart();
        if ( _gridView!= null ) {
            HPViewUtils.fixBackgroundRepeat(_gridView);
        }

        // Rows already held are kept, so coming back from a screen opened by a tap sends no new
        // request.
        if ( _dataSource == null || _dataSource.length() == 0 ) {
            showLoading();
            HPAPI.loadAlerts( responseHandler );
        }
    }

    @Override
    protected void onPause(){
        // This runs on every pause, including when a tap opens another screen.
        HPImageCache.instance().clearCache();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** ACTION HANDLERS - ACTION HANDLERS - ACTION HANDLERS  **/
    /* ______________________________________________________________*/

    private AdapterView.OnItemClickListener onNotificationClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            // The position is used directly as the data index, since this grid puts no header row
            // before the data.
            String kind = _notificationsAdapter.findType( position );

            // Types not listed in any branch are ignored. If a listed type lacks the keys read
            // below, the JSONException is caught and the tap does nothing.
            if ( kind.equalsIgnoreCase( "new_follow" ) ){
                try {
                    String userId = _notificationsAdapter.dataSource.getJSONObject(position)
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
                    JSONObject postcard = _notificationsAdapter.dataSource.getJSONObject(position)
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
                    String postcardId = _notificationsAdapter.dataSource.getJSONObject( position )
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
            // Called on every successful reply, including paging replies and empty ones.
            HPAPI.submitReadAllAlerts();

            if ( jsonResponse.length() == 0 ) {
                _loadedAllData = true;
            } else {
                // Non-empty pages are merged into the rows already held, and the merged array is
                // handed to the adapter again.
                _dataSource = HPJSONUtils.combineArrays(_dataSource, jsonResponse);
                _notificationsAdapter.setDataSource(_dataSource);
            }
        }
        @Override
        public void onFailure( Throwable e ) {
            super.onFailure( e );
            hideLoading();
        }
    };

    /** ADAPTER HANDLERS - ADAPTER HANDLERS - ADAPTER HANDLERS  **/
    /* ______________________________________________________________*/

    private GridAdapterListener gridviewListener = new GridAdapterListener() {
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
            // Lets the adapter stop asking for more once an empty page has arrived.
            return _loadedAllData;
        }
    };
}
