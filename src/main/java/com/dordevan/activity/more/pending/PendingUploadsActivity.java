/*
 * Shows the uploads waiting in the pending JSON folder and keeps the list current while the screen
 * is open. A FileObserver on that folder starts in onStart and stops in onDestroy. When a file
 * there is closed after writing or is deleted, the adapter re-checks for pending uploads on the UI
 * thread. init builds the adapter and attaches it below a footer. onDestroy also clears the
 * adapter's bitmap cache.
 */
package com.dordevan.activity.more.pending;

import android.os.Bundle;
import android.os.FileObserver;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ListView;

import com.dordevan.R;
import com.dordevan.adapters.list.PendingUploadsAdapter;
import com.dordevan.base.HPActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.service.HipsterService;

public class PendingUploadsActivity extends HPActivity {

    private ListView _listview;
    private PendingUploadsAdapter _pendingAdapter;
    /**
     * The folder path is read once, when the activity instance is constructed, and the observer
     * watches only that path.
     */
    private FileObserver _uploadsObserver = new FileObserver(HipsterService.getPendingJSONFolder()) {
        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                // CLOSE_WRITE fires once a writer closes the file, so a file still being written
                // does not trigger a refresh. Any other event value falls through the switch and
                // is ignored.
                case FileObserver.CLOSE_WRITE:
                case FileObserver.DELETE:
                    // Events arrive on the observer's own thread; the list is refreshed on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            _pendingAdapter.checkForPendingUploads();
                        }
                    });
                    break;
            }
        }
    };


    //-------------------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pendinguploads);
        this.findViewById(R.id.actionbar).bringToFront();
        this.showBackButton();
        this.init();
    }

    @Override
    protected void onDestroy() {
        _uploadsObserver.stopWatching();
        // _pendingAdapter is only assigned in init, so this check covers a destroy that happens
        // before init has run.
        if (_pendingAdapter != null) {
            _pendingAdapter.bitmapCache.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        _uploadsObserver.startWatching();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home_only, menu);
        return true;
    }


    //-------------------------------------------------------------------------
    // Init
    //-------------------------------------------------------------------------

    @Override
    protected void init() {
        super.init();

        _pendingAdapter = new PendingUploadsAdapter(this);

        _listview = (ListView)findViewById(R.id.listview);
        // The footer is added before setAdapter, which ListView required before API 19. The false
        // flag makes the footer row not selectable.
        _listview.addFooterView(GeneralViewFactory.listview_Footer(this), null, false);
        _listview.setAdapter(_pendingAdapter);
    }
}
