/*
 * Runs the fullscreen postcard compose screen: a GL surface draws the postcard through a
 * CreateRenderer that is wired to the text and overlay views. On start it loads nearby locations,
 * around the fixed point if one is set and otherwise without coordinates, hides the postcard views
 * and shows loading. On resume it either opens the image source dialog or reveals the views one
 * second later. While resumed, one receiver fills empty place fields from the first loaded
 * location and opens the send screen on request. The place fields are static and shared with the
 * location and send screens.
 */
package com.dordevan.activity.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.create.opengl.CreateRenderer;
import com.dordevan.activity.create.ui.CreateThemesBar;
import com.dordevan.activity.create.ui.PostcardOverlay;
import com.dordevan.activity.create.ui.PostcardSurface;
import com.dordevan.activity.create.ui.PostcardText;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.data.HPLocationData;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.image.HPImageUtils;
import com.dordevan.utils.ui.HPViewUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Postcard compose screen. The place fields are static so CreateLocationActivity can set them and
 * CreateSendActivity, or this screen when left, can clear them when the flow ends.
 */
public class CreateActivity extends HPActivity {
	
	/**
	 * Null means no fixed point. When both are set, onStart, the location search and the send
	 * check use them instead of the device location.
	 */
	public static Float fixedLat = null, fixedLon = null;
	/**
	 * Written only by setPlaceDetails. Empty, or null after a send, means no place is chosen yet,
	 * and checkLabels then takes the first loaded location.
	 */
	public static String placeName = "", placeLocation = "", placeId = "", placeApiId = "";
	
	/**
	 * One timer serves the whole instance. onDestroy cancels it, and a cancelled Timer throws
	 * IllegalStateException on any later schedule.
	 */
	private Timer _displayTimer = new Timer();
	
	/**
	 * The same receiver instance is registered with both filters in onResume, so the single
	 * unregisterReceiver call in onPause removes both registrations.
	 */
	private BroadcastReceiver _broadcastReceiver;
	private IntentFilter _locationsFilter, _sendFilter;
	
	private GLSurfaceView _surface;
	
	/**
	 * onActivityResult runs before onResume, so this flag stops onResume from reopening the image
	 * source dialog right after an image was picked. The display task clears it again.
	 */
	private boolean _didLoadImage;
	
	private PostcardText _text;
	private PostcardOverlay _overlay;
	private CreateThemesBar _themesBar;
	private CreateRenderer _renderer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        this.setContentView(R.layout.create);
        
        HPViewUtils.fixBackgroundRepeat(findViewById(R.id.main));
        
        // Both extras must be present. With only one, the fixed point keeps whatever value the
        // static fields already hold.
        if (this.getIntent().hasExtra("EXTRA_LAT") && this.getIntent().hasExtra("EXTRA_LON")) {
    		fixedLat = this.getIntent().getExtras().getFloat("EXTRA_LAT");
    		fixedLon = this.getIntent().getExtras().getFloat("EXTRA_LON");
    		
    		// onStart loads locations around the fixed point again, so this path sends the request
    		// twice.
    		HPAPI.loadLocations(fixedLat, fixedLon);
    		
    		showLoading();
    	}
        
        init();
    }
    
    @Override
    protected void init() {
    	super.init();
    	
    	HPApplication.context().sendBroadcast(new Intent("LOCATION_UPDATE_FORCE"));
    	
    	_didLoadImage = false;
    	
		_broadcastReceiver = new BroadcastReceiver();
		
		_locationsFilter = new IntentFilter("CHANGED_LOCATIONS");
		_sendFilter = new IntentFilter("POSTCARD_SEND");
		
		_text = (PostcardText) findViewById(R.id.postcard_text);
		_overlay = (PostcardOverlay) findViewById(R.id.postcard_overlay);
		// The view is cast to PostcardSurface but stored as a GLSurfaceView, so only GLSurfaceView
		// methods are used on it.
		_surface = (PostcardSurface) findViewById(R.id.postcard_surface);
		_themesBar = (CreateThemesBar) findViewById(R.id.create_themes);
		
		// The renderer reads from the overlay and text views, and the text view points back to the
		// renderer. Both links are set before setRenderer, which starts the GL thread.
		_renderer = new CreateRenderer();
		_renderer.overlay = _overlay;
		_renderer.text = _text;
		
		_text.renderer = _renderer;
		
		_surface.setRenderer(_renderer);
		// Frames are drawn only when requested, for example by requestRender in onResume, and
		// never continuously.
		_surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// A fixed point set earlier in the flow, whether from the extras or kept from before,
    	// keeps taking precedence over the device location.
    	if (fixedLat != null && fixedLon != null) {
    		HPAPI.loadLocations(fixedLat.floatValue(), fixedLon.floatValue());
    	} else {
    		HPAPI.loadLocations();
    	}
    	
    	HPImageCache.instance().clearCache();
    	
    	// The postcard views stay hidden behind the loading state until the delayed task in
    	// onResume shows them again.
    	hideDisplay();
    	
    	showLoading();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The receiver is registered on the application context, so it must be unregistered on
    	// that same context, as onPause does.
    	HPApplication.context().registerReceiver(_broadcastReceiver, _locationsFilter);
    	HPApplication.context().registerReceiver(_broadcastReceiver, _sendFilter);
    	
    	// The session postcard is discarded on every resume, including a return from the send
    	// screen.
    	HPSessionData.instance().destroyPostcard();
    	
    	// The dialog opens only when no "original" scratch image exists and no image was just
    	// picked. Otherwise a task on the timer thread, 1000 ms later, hides loading, shows the
    	// views and clears the flag, so the next resume checks the scratch file again.
    	if (!HPImageUtils.getScratchExists("original") && !_didLoadImage) {
        	SystemCamera.showImageSourceDialog(this);
        } else {
        	_displayTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				hideLoading();
    				showDisplay();
    				_didLoadImage = false;
    			}
        	}, 1000);
        }
    	
    	// The renderer is resumed before the surface, and paused after it in onPause.
    	_renderer.onResume();
    	
    	_surface.onResume();
    	_surface.requestRender();
    }
    
    @Override
    protected void onPause() {
    	HPApplication.context().unregisterReceiver(_broadcastReceiver);
    	
    	_surface.onPause();
    	_renderer.onPause();
    	
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	// These three objects are destroyed here and again in onDestroy whenever they are
    	// non-null.
    	_renderer.destroy();
    	_text.destroy();
    	_overlay.destroy();
    	
    	super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
    
    @Override
    protected void onDestroy() {
    	HPSessionData.instance().destroyPostcard();
    	
    	// Cancelling drops a display task that is still pending, so it cannot touch views after
    	// destruction.
    	_displayTimer.cancel();
    	
    	// Leaving the create screen ends the create flow, sent or not: the next postcard starts
    	// without this one's fixed point, place and tagged friends.
    	if (isFinishing()) {
    		// isFinishing is false when the activity is destroyed for a configuration change, so a
    		// rotation keeps the fixed point, the place and the tags.
    		fixedLat = null;
    		fixedLon = null;
    		placeName = placeLocation = placeId = placeApiId = "";
    		CreateSendActivity.taggedFriends.clear();
    	}
    	
    	if (_renderer != null) {
    		_renderer.destroy();
    	}
    	
    	if (_text != null) {
    		_text.destroy();
    	}
    	
    	if (_overlay != null) {
    		_overlay.destroy();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only an OK result with the camera's or the library's request code sets the flag. Any other result code
    	// clears it.
    	if (resultCode == Activity.RESULT_OK) {
    		if (requestCode == SystemCamera.kLibrary || requestCode == SystemCamera.kCamera) {
        		_didLoadImage = true;
        	}
    	} else {
    		_didLoadImage = false;
    	}
    	
    	// The result is always passed on to SystemCamera, whatever the request or result code.
    	SystemCamera.handleResult(this, requestCode, resultCode, data);
    }
    
    private void showDisplay() {
    	// showDisplay is called from the timer thread, so changes to the views are posted to the
    	// UI thread.
    	runOnUiThread(new Runnable() {
			public void run() {
				_overlay.setVisibility(View.VISIBLE);
				_surface.setVisibility(View.VISIBLE);
				_themesBar.setVisibility(View.VISIBLE);
			}
		});
    }
    
    private void hideDisplay() {
    	// This is called from onStart, which already runs on the UI thread, so the runnable runs
    	// at once.
    	runOnUiThread(new Runnable() {
			public void run() {
				_overlay.setVisibility(View.GONE);
				_surface.setVisibility(View.GONE);
				_themesBar.setVisibility(View.GONE);
			}
		});
    }
    
    private void checkLabels(boolean force) {
		// With force false, this fills the place only when placeName is null or empty. If the
		// locations array is empty, getJSONObject(0) throws; the exception is logged, the fields
		// stay unchanged and no POSTCARD_DIRTY broadcast is sent.
		if (force || (placeName == null || placeName.length() == 0)) {
    		try {
    			JSONObject place = HPSessionData.instance().getLocations().getJSONObject(0);
    			
    			setPlaceDetails(place);
    			
    			HPApplication.context().sendBroadcast(new Intent("POSTCARD_DIRTY"));
	    	} catch (JSONException e) { 
	    		e.printStackTrace();
	    	}
    	}
    }
    
    public static void setPlaceDetails(JSONObject place) throws JSONException {
    	// All four fields are cleared first. If "id" is missing, for example, placeName and
    	// placeLocation are set and then getString throws, leaving placeId and placeApiId empty.
    	placeApiId = "";
		placeId = "";
		placeLocation = "";
		placeName = "";
		
		String city = place.getString("city");
		String state = place.getString("state");
		
		// A JSON null reads back from getString as the text "null". In that case the city or state
		// is looked up from the place's "lat" and "lng" instead.
		if (city == null || city.equalsIgnoreCase("null")) {
			city = HPLocationData.getCity(place.getDouble("lat"), place.getDouble("lng"));
		}
		
		if (state == null || state.equalsIgnoreCase("null")) {
			state = HPLocationData.getState(place.getDouble("lat"), place.getDouble("lng"));
		}
		
		// Example: "Springfield" and "IL" give "Springfield, IL". An empty city with "IL" uses
		// "%s%s" and gives "IL", so no stray comma appears.
		String cityPlaceFormat = "%s, %s";
		
		if (city.length() == 0 || state.length() == 0) {
			cityPlaceFormat = "%s%s";
		}
		
		placeName = place.getString("name");
		placeLocation = String.format(cityPlaceFormat, city, state);
		placeId = place.getString("id");
		placeApiId = place.getString("place_api_id");
    }
    
    /**
     * Declared inside this class, so it can call checkLabels and startActivity for this instance.
     * It runs on the main thread.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if (action.equals("CHANGED_LOCATIONS")) {
    			checkLabels(false);
    		} else if (action.equals("POSTCARD_SEND")) {
    			Intent sendIntent = new Intent(HPApplication.context(), CreateSendActivity.class);
    			
            	// The theme is read from the static CreateRenderer.theme at the moment the send
            	// request arrives.
            	sendIntent.putExtra("EXTRA_THEME", CreateRenderer.theme);
            	
            	startActivity(sendIntent);
    		}
    	}
    }
}
