/*
 * Hosts a WebView that runs a social connect or sign-in flow starting at the EXTRA_URL page.
 * Cookies are wiped first so the flow starts fresh. The client tracks the current URL and shows
 * the web view only on the five services' domains, keeping other pages hidden behind the loading
 * indicator. After each page loads, injected script hands the page HTML to JSInterface.checkPage.
 * There, a success JSON reloads the sharing preferences, and an "exists" or "new_user" JSON is
 * returned as the activity's result. Once the preferences load successfully, the screen finishes.
 */
package com.dordevan.activity.connect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordevan.R;
import com.dordevan.api.HPAPI;
import com.dordevan.api.HPAPIClient;
import com.dordevan.base.HPActivity;
import com.dordevan.utils.log.HPLog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class SocialConnectActivity extends HPActivity {
    private WebView _webview;
    /**
     * Keeps showLoading and hideLoading from running their work twice in a row.
     */
    private boolean _isLoading = false;
    // The page the web view shows; the bridge answers only the app's own server pages.
    private volatile String _pageUrl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.socialconnect);

        findViewById(R.id.actionbar).bringToFront();

        showBackButton();
        
        init();
    }
    
    @Override
    protected void init() {
        super.init();
        
        _webview = (WebView) findViewById(R.id.webview);
        
        // Page script reaches JSInterface as window.hipster.
        _webview.addJavascriptInterface(new JSInterface(), "hipster");
        
        _webview.setWebViewClient(webviewClient);
        _webview.getSettings().setJavaScriptEnabled(true);
        _webview.requestFocus();
        
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every WebView cookie, so no earlier service login carries over.
        cookieManager.removeAllCookie();
        
        // The starting intent must carry extras; a null EXTRA_URL leaves the view blank.
        String url = getIntent().getExtras().getString("EXTRA_URL");
        if (url != null) {
            _webview.loadUrl(url);
        }
    }
    
    @Override
    public void showLoading() {
        if (!_isLoading) {
            _isLoading = true;
            findViewById(R.id.loading).bringToFront();
            super.showLoading();
        }
    }

    private WebViewClient webviewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            HPLog.error(url);
            super.onPageStarted(view, url, favicon);
            _pageUrl = url;
            
            showLoading();
            
            // Pages outside the five services, such as the app's own server pages, stay hidden
            // behind the loading indicator.
            if (!url.contains("facebook.com") && !url.contains("twitter.com")
                    && !url.contains("tumblr.com")
                    && !url.contains("foursquare.com") && !url.contains("flickr.com")) {
                _webview.setVisibility(View.GONE);
            }
            
            // Reaching the app's connections or sign-in page reloads the sharing preferences, and
            // a successful load finishes the activity.
            if (url.contains("/settings/connections") || url.contains("/people/sign_in")) {
                HPAPI.loadSharingPreferences(onLoadSharingPreferences);
            }
            
            if (url.contains("tumblr.com/dashboard")) {
                finish();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            _pageUrl = url;
            if (url.contains("facebook.com") || url.contains("twitter.com")
                    || url.contains("tumblr.com")
                    || url.contains("foursquare.com") || url.contains("flickr.com")) {
                _webview.setVisibility(View.VISIBLE);
                _webview.requestFocus();
                hideLoading();
            } else {
                _webview.setVisibility(View.GONE);
            }
            
            // This runs after every page; checkPage itself ignores pages that are not on the app's
            // server.
            _webview.loadUrl("javascript:window.hipster.checkPage(document.documentElement.innerHTML);");
            
            if (url.contains("twitter.com/oauth/authenticate")) {
                _webview.loadUrl("javascript:window.scrollBy(0,175)");
            }
            
            if (url.contains("tumblr.com")) {
                // Enlarge Tumblr pages
                _webview.loadUrl("javascript:(function(){ document.body.style.zoom = 1.25 })()");
            }
        };
    };
    
    private class JSInterface {
        public void checkPage(String html) {
            // Only pages whose URL starts with the app's absolute web base are inspected.
            if (_pageUrl == null || !_pageUrl.startsWith(HPAPIClient.getAbsoluteWebUrl(""))) {
                return;
            }
            
            if (html.contains("{\"result\":\"success\"}")) {
                HPAPI.loadSharingPreferences(onLoadSharingPreferences);
            } else {
                if (html.contains("\"exists\"") || html.contains("\"new_user\"")) {
                    // Takes the JSON between the first ">{" and the first "}<", keeping both
                    // braces, so "<pre>{\"exists\":1}</pre>" yields {"exists":1}. If both markers
                    // are missing, both indexes become 0 and the result is empty.
                    int start = html.indexOf(">{") + 1;
                    int end = html.indexOf("}<") + 1;

                    Intent data = new Intent();
                    data.putExtra("EXTRA_RESPONSE", html.substring(start, end));
                    // When the activity is embedded in a parent, the result is set on the parent
                    // instead.
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, data);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, data);
                    }
                    finish();
                }
            }
        }
    }
    
    @Override
    public void hideLoading() {
        if (_isLoading) {
            _isLoading = false;
            // The web view and then the action bar are brought back in front of the loading view.
            _webview.bringToFront();
            findViewById(R.id.actionbar).bringToFront();
            super.hideLoading();
        }
    }
    
    /**
     * Forwards the loaded preferences to HPAPI's shared handler, then closes the screen.
     */
    private JsonHttpResponseHandler onLoadSharingPreferences = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            HPAPI.onLoadSharingPreferences.onSuccess(response);
            finish();
        };
    };
}
