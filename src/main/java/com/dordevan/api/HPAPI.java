package com.dordevan.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.util.Base64;

import com.crittercism.app.Crittercism;
import com.dordevan.HPApplication;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.activity.connect.SocialConnectActivity;
import com.dordevan.data.HPLocationData;
import com.dordevan.data.HPPostcardData;
import com.dordevan.data.HPSessionData;
import com.dordevan.service.HipsterService;
import com.dordevan.utils.image.HPImageUtils;
import com.dordevan.utils.io.HPIOUtils;
import com.dordevan.utils.json.HPJSONUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HPAPI {

	
	/* ### UNAUTHENTICATED API CALLS ### */
	
	/*
	 * Check the server status
	 * @param handler Respond to result
	 */
	public static void status(AsyncHttpResponseHandler handler) {
		HPAPIClient.get("status", handler);
	}
	
	
	
	/*
	 * Sign up a new user
	 * @param handler Respond to result
	 */
	public static void signup(String email, String firstname, String lastname, String password, Bitmap image, AsyncHttpResponseHandler handler) {
		// Convert user image bitmap into a byte array
		byte[] imageJpg = null;
		if(image != null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			image.compress(CompressFormat.JPEG, 90, output);
			imageJpg = output.toByteArray();
		}
		
		// Get the user's Udid
		String udid = HPApplication.getUdid();
		
		// Generate parameters
		RequestParams params = new RequestParams();
		params.put("user[email]", 		email);
		params.put("user[first_name]", 	firstname);
		params.put("user[last_name]", 	lastname);
		params.put("user[password]",	password);
		params.put("user[iphone_uid]",	udid);
		if(imageJpg != null) {
			params.put("user[image]", new ByteArrayInputStream(imageJpg), String.format("profile-%d.jpg", System.currentTimeMillis()));
		}

		// Execute request!
		HPAPIClient.post("people", params, handler);
	}
	
	
	
	/**
	 * Save email and password
	 */
	public static void login(String email, String password, AsyncHttpResponseHandler handler) {
		// Store the user's email and password in persistent storage
		Editor editor = HPApplication.context().getPreferences().edit();
		editor.putString("email", email);
		editor.putString("password", password);
		editor.putString("udid", HPApplication.getUdid());
		editor.commit();
		
		HPAPI.authenticate(handler);
	}
	
	
	
	/**
	 * Authenticate with app using stored email, password, and udid (called internally for login)
	 */
	public static void authenticate(AsyncHttpResponseHandler handler) {
		// Retrieve the email and password from persistent storage
		SharedPreferences pref = HPApplication.context().getPreferences();
		String email = pref.getString("email", "");
		String password = pref.getString("password", "");
		String udid = pref.getString("udid", "");
		
		// Fail without a request if either are blank
		if(email.equals("") || password.equals("")) {
			handler.sendFailureMessage(0, null, null, new IllegalArgumentException("email and password are required"));
			return;
		}
		
		// Execute! API call will return with auth_token
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);
		params.put("iphone_uid", udid);
		HPAPIClient.post("request_auth_token", params, handler);
	}
	
	
	
	/**
	 * Handle successful login or authentication
	 */
	public static void handleAuthentication(JSONObject response) {
		// Store the auth_token
		Editor editor = HPApplication.context().getPreferences().edit();
		try {
			editor.putString("auth_token", response.getString("auth_token"));
			editor.putString("image_medium", response.getString("image_medium"));
			editor.putString("user_id", response.getString("id"));
			editor.putString("postcards_count", response.getString("postcards_count"));
			Crittercism.setUsername(response.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.commit();
	}
	
	
	public static boolean isAuthenticated() {
		return !HPApplication.context().getPreferences().getString("auth_token", "").equals("");
	}
	
	
	
	/**
	 * Clear user data from user preferences
	 */
	public static void logout() {
		HPSessionData.instance().destroy();
		Editor editor = HPApplication.context().getPreferences().edit();
		editor.clear();
		editor.commit();
	}

	
	
	/* ### HELPER DATA LOADERS ### */
	
	/**
	 * Handle the feed response
	 */
	public static JsonHttpResponseHandler onLoadFeed = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		if(response.length() == 0) {
    			HPSessionData.instance().loadedAllFeed = true;
    		}
    		HPSessionData.instance().setFeed(response);
    	}
    };
    
    
    /**
	 * Handle the feed response (new content) -- appended to the front of the current content array
	 */
	public static JsonHttpResponseHandler onLoadFeedNew = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		JSONArray newArray = HPJSONUtils.combineArrays(response, HPSessionData.instance().getFeed());
    		HPSessionData.instance().setFeed(newArray);
    	}
    };
    
    
    /**
	 * Handle the feed response (old content) -- appended to the end of the current content array
	 */
	public static JsonHttpResponseHandler onLoadFeedOld = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		if(response.length() == 0) {
    			HPSessionData.instance().loadedAllFeed = true;
    		}
    		JSONArray newArray = HPJSONUtils.combineArrays(HPSessionData.instance().getFeed(), response);
    		HPSessionData.instance().setFeed(newArray);
    	}
    };
	
    
    /**
	 * Handle the authenticated user's details response
	 */
	public static JsonHttpResponseHandler onLoadMe = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONObject response) {
    		Editor editor = HPApplication.context().getPreferences().edit();
    		try {
	    		editor.putString("user_id", 			response.getString("id"));
	    		editor.putString("first_name", 			response.getString("first_name"));
	    		editor.putString("last_name", 			response.getString("last_name"));
	    		editor.putString("image_large", 		response.getString("image_large"));
	    		editor.putString("image_medium", 		response.getString("image_medium"));
	    		editor.putString("email",  				response.getString("email"));
	    		editor.putString("postcards_count",  	response.getString("postcards_count"));
	    		Crittercism.setUsername(response.getString("id"));
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		editor.commit();
    		
    		HPSessionData.instance().setMyInfo(response);
    	}
    };
	
    
    
	/**
	 * Handle the load sharing preferences response
	 */
	public static JsonHttpResponseHandler onLoadSharingPreferences = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONObject response) {
    		SharedPreferences pref = HPApplication.context().getPreferences();
    		boolean connectedFB = pref.getBoolean("connected_fb", false);
    		boolean connectedTwitter = pref.getBoolean("connected_twitter", false);
    		boolean connectedTumblr = pref.getBoolean("connected_tumblr", false);
    		boolean connectedFoursquare = pref.getBoolean("connected_foursquare", false);
    		boolean connectedFlickr = pref.getBoolean("connected_flickr", false);
    		boolean newFB = false;
    		boolean newTwitter = false;
    		boolean newTumblr = false;
    		boolean newFoursquare = false;
    		boolean newFlickr = false; 
    		Editor editor = pref.edit();
    		try {
    			newFB = response.getBoolean("fb_connected");
    			newTwitter = response.getBoolean("twitter_connected");
    			newTumblr = response.getBoolean("tumblr_connected");
    			newFoursquare = response.getBoolean("fsq_connected");
    			newFlickr = response.getBoolean("flickr_connected");
    	
    			editor.putBoolean("connected_fb", newFB);
    			editor.putBoolean("connected_twitter", newTwitter);
    			editor.putBoolean("connected_tumblr", newTumblr);
    			editor.putBoolean("connected_foursquare", newFoursquare);
    			editor.putBoolean("connected_flickr", newFlickr);
    			editor.putBoolean("share_fb", response.getBoolean("fb_share_on"));
    			editor.putBoolean("share_twitter", response.getBoolean("twitter_share_on"));
    			editor.putBoolean("share_tumblr", response.getBoolean("tumblr_share_on"));
    			editor.putBoolean("share_foursquare", response.getBoolean("fsq_share_on"));
    			editor.putBoolean("share_flickr", response.getBoolean("flickr_share_on"));
    			editor.putBoolean("theme_last_used", response.getBoolean("last_theme_used"));
    			
    		} catch (JSONException e) {
    		}
    		editor.commit();
    		
    		
    		HPApplication.context().sendBroadcast(new Intent("CHANGED_SOCIAL_CONNECT"));
    		
    		SocialConnect.showSharingDiffs(
    				SocialConnect.getSocialDiff(connectedFB, newFB),
    				SocialConnect.getSocialDiff(connectedTwitter, newTwitter),
    				SocialConnect.getSocialDiff(connectedTumblr, newTumblr),
    				SocialConnect.getSocialDiff(connectedFoursquare, newFoursquare),
    				SocialConnect.getSocialDiff(connectedFlickr, newFlickr));	
    	}
    };
    
	
	/**
	 * Handle the locations response
	 */
	public static JsonHttpResponseHandler onLoadLocations = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		HPSessionData.instance().setLocations(response);
    	}
    };
	
	
	/**
	 * Handle nearby postcards response
	 */
	public static JsonHttpResponseHandler onLoadNearbyPostcards = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		HPSessionData.instance().setNearby(response);
    	}
    };
	
	
	/**
	 * Handle popular postcards response
	 */
	public static int popularPage = 0;
	public static JsonHttpResponseHandler onLoadPopularPostcards = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		HPSessionData.instance().setPopular(response);
    		HPAPI.popularPage = 2;
    	}
    };
    
    
    /**
     * Handle the popular response (old content) -- appended to the end of the current content array
     */
    public static JsonHttpResponseHandler onLoadPopularPostcardsOld = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		if(response.length() == 0) {
    			HPSessionData.instance().loadedAllPopular = true;
    		}
    		JSONArray newArray = HPJSONUtils.combineArrays(HPSessionData.instance().getPopular(), response);
    		HPSessionData.instance().setPopular(newArray);
    		
    		HPAPI.popularPage ++;
    	}
    };
	
    
    /**
	 * Handle newest postcards response
	 */
	public static int newestPage = 0;
	public static JsonHttpResponseHandler onLoadNewestPostcards = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		HPSessionData.instance().setNewest(response);
    		HPAPI.newestPage = 2;
    	}
    };
    
    
    /**
     * Handle the newest response (old content) -- appended to the end of the current content array
     */
    public static JsonHttpResponseHandler onLoadNewestPostcardsOld = new JsonHttpResponseHandler() {
    	@Override
        public void onSuccess(JSONArray response) {
    		if(response.length() == 0) {
    			HPSessionData.instance().loadedAllNewest = true;
    		}
    		JSONArray newArray = HPJSONUtils.combineArrays(HPSessionData.instance().getNewest(), response);
    		HPSessionData.instance().setNewest(newArray);
    		
    		HPAPI.newestPage ++;
    	}
    };
    
    
    
	/* ### AUTHENTICATED API CALLS ### */
	
	/* ### SHARED HELPERS ### */
	
	/**
	 * Shared date formatter
	 */
	public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	
	public static SimpleDateFormat dateFormatter() {
		return dateFormatter;
	}
	
	
	/* ### POSTCARDS ### */
	
	/**
	 * Delete a postcard
	 */
	public static void deletePostcard(String id, JsonHttpResponseHandler handler) {
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		String apiURL = String.format(
				"postcards/%s?auth_token=%s", 
				id,
				auth_token);
		
		HPAPIClient.delete(apiURL, handler);
	}
	
	
	/**
	 * Post a new postcard
	 * @param context 	 Context the request is made from
	 * @param file 		 Pending postcard file to retrieve data from
	 * @param handler 	 Responder which will handle the response from the server
	 * 
	 * @return Boolean indicating if the postcard was submitted
	 */
	public static boolean submitPostcard(Context context, File file, JsonHttpResponseHandler handler) {
		// Read in the pending postcard
		byte[] image;
		HPPostcardData postcard = new HPPostcardData();
		try {
			// Extract strings from file
			JSONObject jsonObj = new JSONObject(HPIOUtils.loadTextFile(file));
			image = 			Base64.decode(jsonObj.getString("image"), Base64.DEFAULT);
			postcard.theme = 	jsonObj.getString("theme");
			postcard.lat = 		jsonObj.getString("lat");
			postcard.lng = 		jsonObj.getString("lng");
			
			// Validate lat/lng
			if(postcard.lat.length() == 0 || postcard.lng.length() == 0 || Float.parseFloat(postcard.lat) == 0 || Float.parseFloat(postcard.lng) == 0)
				throw new JSONException("Lat/lng is invalid");
			
			postcard.note = 	jsonObj.getString("note");
			postcard.friends = 	jsonObj.getString("friends");
			postcard.apiId = 	jsonObj.getString("apiId");
			postcard.id =  		jsonObj.getString("id");
			postcard.social = 	jsonObj.getString("social");
			postcard.uuid = 	jsonObj.getString("uuid");
			
		} catch (JSONException e) {
			// Something is wrong, skip this postcard
			e.printStackTrace();
			return false;
		}
		
		// Image InputStream
		ByteArrayInputStream imageInputStream = new ByteArrayInputStream(image);
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = "postcards";
		
		// Generate parameters, attach file and data
		RequestParams params = new RequestParams();
		params.put("postcard[image]", imageInputStream);
		params.put("postcard[theme]", 				postcard.theme);
		params.put("postcard[lat]", 				postcard.lat);
		params.put("postcard[lng]", 				postcard.lng);
		params.put("postcard[uuid]", 				postcard.uuid);
		
		// Optional parameters...
		if(postcard.note.length() > 0) 				params.put("postcard[note]", postcard.note);
		if(postcard.apiId != null && postcard.apiId.length() > 0) {	// Favor apiId
											params.put("postcard[place_api_id]", postcard.apiId);
		} else if(postcard.id != null && postcard.id.length() > 0) {
											params.put("postcard[place_id]", postcard.id);
		}
		if(postcard.social.length() > 0) {			 						
			String[] sources = postcard.social.split(",");
			int length = sources.length;
			for(int i=0; i<length; i++) {
											params.put(String.format("postcard[share_on_%s]", sources[i]), "1");
			}
		}
		if(postcard.friends.length() > 0) {			
			String[] friendIds = postcard.friends.split(",");
											params.put("postcard[user_ids_to_tag][]", friendIds);
		}
		
											params.put("auth_token", auth_token);							// User's auth token
		
		// POST!
		HPAPIClient.post(context, apiURL, params, handler);
		
		// Dispose of objects
		params.remove("postcard[image]");
		try {
			imageInputStream.close();
			image = new byte[0];
			imageInputStream = new ByteArrayInputStream(image);
		} catch (IOException e) {
		}
		
		// Success!!
		return true;
	}
	
	
	/**
	 * Cache a new postcard as a pending postcard.
	 * @param postcard HPPostcardData that needs to be queued.
	 */
	public static void queuePostcard(HPPostcardData postcard) {
		JSONObject json = new JSONObject();
		
		// Use the sent theme, lat, lng, note, friends, social, and bitmap to form a file
		try {
			// Compress the Bitmap as a JPEG to save space
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			postcard.image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			// Get the raw bytes from the byte array output stream buffer
			bos.flush();
			byte[] buffer = bos.toByteArray();
			bos.close();
			
			final String image_base64_string = Base64.encodeToString(buffer, Base64.DEFAULT);
			json.put("image", image_base64_string);	
			
			// Store the photo separately as well
			HPImageUtils.storePostcardImage(buffer);
			
			// Fix nulls before writing to JSON
			postcard.nullFix();
			
			// Generate JSON object with parameters
			json.put("theme", 		postcard.theme);
			json.put("lat", 		postcard.lat);			
			json.put("lng", 		postcard.lng);
			json.put("note", 		postcard.note);
			json.put("friends",		postcard.friends);		// Comma delimited
			json.put("apiId",		postcard.apiId);		// Place's API id
			json.put("id",			postcard.id);			// Place's id
			json.put("social", 		postcard.social);		// Comma delimited
			json.put("uuid", 		postcard.uuid);
			
			// Write this object to a file
			HPIOUtils.writeTextFile(HipsterService.getPendingJSONPath(), json.toString());
		} catch(JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
		}
	}
	
	/* ### ME ### */
	
	/**
	 * Load the authenticated user's feed
	 */
	public static void loadFeed() {
		HPSessionData.instance().loadedAllFeed = false;
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("postcards?friends=1&auth_token=%s", auth_token);
		
		// Execute!
		HPAPIClient.get(apiURL, onLoadFeed);
	}
	
	
	/**
	 * Load the authenticated user's feed (new content)
	 */
	public static void loadFeedNew() {
		if(HPSessionData.instance().getFeed().length() == 0) {
			
			HPAPI.loadFeed();
			
		} else {
			// Retrieve the current feed's start_at
			Long startAt = HPAPIUtils.getStartAt(HPSessionData.instance().feed);
			if(startAt != null) {
				
				// Retrieve the logged in user's authentication_token
				String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
				
				// Generate the final API path
				String apiURL = String.format("postcards?friends=1&auth_token=%s&start_at=%d", auth_token, startAt);
				
				// Execute!
				HPAPIClient.get(apiURL, onLoadFeedNew);
			}
		}
	}
	
	
	/**
	 * Load more of the authenticated user's feed -- ie. older elements
	 */
	public static void loadFeedOld() {
		if(HPSessionData.instance().getFeed().length() == 0) {
			HPAPI.loadFeed();
			
		} else {
			// Retrieve the current feed's end_at
			Long endAt = HPAPIUtils.getEndAt(HPSessionData.instance().feed);
			if(endAt != null) {
				
				// Retrieve the logged in user's authentication_token
				String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
				
				// Generate the final API path
				String apiURL = String.format("postcards?friends=1&auth_token=%s&end_at=%d", auth_token, endAt);
				
				// Execute!
				HPAPIClient.get(apiURL, onLoadFeedOld);
			}
		}
	}
	
	
	/**
	 * Load details about the authenticated user
	 */
	public static void loadMe() {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("me?friends=1&auth_token=%s&likes_ids=1&comments_ids=1&friends_ids=1", auth_token);
		
		// Execute!
		HPAPIClient.get(apiURL, onLoadMe);
	}
	
	
	/**
	 * Update the current user's profile
	 */
	public static void updateMe(String email, String firstName, String lastName, String password, Bitmap image, AsyncHttpResponseHandler handler) {
		// Convert user image bitmap into a byte array
		byte[] imageJpg = null;
		if(image != null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			image.compress(CompressFormat.JPEG, 90, output);
			imageJpg = output.toByteArray();
		}
		
		// Retrieve the logged in user's authentication_token
		SharedPreferences prefs = HPApplication.context().getPreferences();
		String auth_token = prefs.getString("auth_token", "");
		String user_id = prefs.getString("user_id", "");
		
		// Generate the final API path
		String apiURL = String.format("people/%s?auth_token=%s", user_id, auth_token);
		
		// Generate parameters.
		RequestParams params = new RequestParams();
		params.put("user[email]", 		email);
		params.put("user[first_name]", 	firstName);
		params.put("user[last_name]",	lastName);
		
		// Only send the password if one was entered
		if(password != null && password.length() > 0) {
			params.put("user[password]",	password);
		}
		
		if(imageJpg != null) {
			params.put("user[image]", new ByteArrayInputStream(imageJpg), String.format("profile-%d.jpg", System.currentTimeMillis()));
		}
		
		// Execute!
		HPAPIClient.put(apiURL, params, handler);
	}
	
	
	/**
	 * Delete the current user's account
	 */
	public static void deleteMe(JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("me?auth_token=%s", auth_token);
		
		// Execute!
		HPAPIClient.delete(apiURL, handler);
	}
	
	
	/**
	 * Load the logged in user's social connections
	 */
	public static void loadSharingPreferences() {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("new_postcard_prefs?auth_token=%s", auth_token);
		
		// Execute!
		HPAPIClient.get(apiURL, onLoadSharingPreferences);
	}
	
	
	/**
	 * Load the logged in user's social connections
	 */
	public static void loadSharingPreferences(JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("new_postcard_prefs?auth_token=%s", auth_token);
		
		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
	
	
	/**
	 * Load all the user's friends
	 */
	public static void loadAllMyFriends(JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		SharedPreferences prefs = HPApplication.context().getPreferences();
		String auth_token = prefs.getString("auth_token", "");
		
		// Retrieve the logged in user's id
		String user_id = prefs.getString("user_id", "");
		
		// Generate the final API path
		String apiURL = String.format("people/%s/friends?per_page=5000&auth_token=%s", user_id, auth_token);
		
		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
	
	
	/**
	 * Load the logged in user's alerts
	 */
	public static void loadAlerts(JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("alerts?auth_token=%s", auth_token);
		
		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
	
	
	/**
	 * Load more of the logged in user's alerts
	 */
	public static void loadAlertsOld(int alertId, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("alerts?auth_token=%s&end_at=%d", auth_token, alertId);
		
		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
	
    
    /**
     * Submit that all the current user's alerts should be marked as read
     */
    public static void submitReadAllAlerts() {
    	try {
			HPSessionData.instance().myData.put("unread_alerts_count", 0);	// Zero out the locally cached number of unread alerts
		} catch (JSONException e) {}
    	
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		HPAPIClient.put(String.format("alerts/read_all?auth_token=%s", auth_token), null);
    }
    
    
    /* ### USERS ### */
    
    /**
     * Load details about a user
     */
    public static void loadUsersDetails(String id, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("people/%s", id);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load a user's postcards
     * @param id 		Desired user's id
     * @param page 		User's postcards' page
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadUsersPostcards(String id, int page, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("people/%s/postcards?page=%d", id, page);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load a user's friends
     * @param id 		Desired user's id
     * @param page 		User's friends' page
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadUsersFriends(String id, int page, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("people/%s/friends?page=%d", id, page);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load a user's followers
     * @param id 		Desired user's id
     * @param page 		User's followers' page
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadUsersFollowers(String id, int page, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("people/%s/followers?page=%d", id, page);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load details about the user's comments
     * @param id 		Desired user's id
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadUsersCommentsIds(String id, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("people/%s/comments?only_ids=1", id);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load details about the user's likes
     * @param id 		Desired user's id
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadUsersLikesIds(String id, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("people/%s/likes?only_ids=1", id);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Submit that the current user should be a follower of another user
     * @param id 		Desired user's id to follow/destroy
     * @param follow 	Boolean indicating whether to follow (true) or stop following (false)
     * @param handler 	Responder which handles submission results
     */
    public static void submitUserFollow(String id, boolean follow, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");

		// Generate the final API path
		String apiURL = String.format("people/%s/followers?auth_token=%s", id, auth_token);
		
		// Indicate whether to follow or stop following -- updating local cache to immediately reflect user changes
		if(follow) {
			HPSessionData.instance().addFriendId(id);
			HPAPIClient.post(apiURL, handler);
		} else {
			HPSessionData.instance().removeFriendId(id);
			HPAPIClient.delete(apiURL, handler);
		}
    }
    
    
    /* ### POSTCARDS ### */
    
    /**
	 * Load details about a postcard
	 * @param id 		Desired postcard's id
	 * @param handler 	Responder which handles loaded resources
	 */
	public static void loadPostcard(String id, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("postcards/%s?auth_token=%s", id, auth_token);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load users who saw a postcard
     * @param id 		Desired postcard's id
     * @param page 		Views page
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadPostcardViews(String id, int page, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("postcards/%s/views?page=%d", id, page);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load users who liked a postcard
     * @param id 		Desired postcard's id
     * @param page 		Likes page
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadPostcardLikes(String id, int page, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("postcards/%s/likes?page=%d", id, page);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Load a postcard's comments
     * @param id 		Desired postcard's id
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadPostcardComments(String id, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("postcards/%s/comments", id);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
    
    
    /**
     * Submit a new comment on a postcard
     * @param id 		Desired postcard's id
     * @param comment 	Comment to submit
     * @param handler 	Responder which handles loaded resources
     */
    public static void submitPostcardComment(String id, String comment, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");

		// Generate the final API path
		String apiURL = String.format("postcards/%s/comments", id);
		
		// Generate parameters.
		RequestParams params = new RequestParams();
		params.put("comment[body]", comment);
		params.put("auth_token", auth_token);
		
		// Execute!
		HPSessionData.instance().addCommentId(id);	// Update local cache immediately
		HPAPIClient.post(apiURL, params, handler);
    }
    
    
    /**
     * Submit a toggle to the like status of a postcard
     * @param id 		Desired postcard's id
     * @param like 		Submit this to setup a like on a postcard (false = destroy)
     * @param handler 	Responder which handles result of submission
     */
    public static void submitPostcardLike(String id, boolean like, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");

		// Generate the final API path
		String apiURL = String.format("postcards/%s/likes?auth_token=%s", id, auth_token);

		// Indicate whether to like or unlike -- updating local cache to immediately reflect user changes
		if(like) {
			HPSessionData.instance().addLikeId(id);
			HPAPIClient.post(apiURL, handler);
		} else {
			HPSessionData.instance().removeLikeId(id);
			HPAPIClient.delete(apiURL, handler);
		}
    }

    
    /* ### LOCATIONS ### */
    
    /**
     * Load nearby places (no postcards)
     */
    public static void loadLocations() {
    	// Compile the lat/lng into a big string
		String lat = String.valueOf(HPLocationData.lat);
		String lng = String.valueOf(HPLocationData.lon);
		
		// Use default max distance transformed to denote the error on the user's GPS location
		int maxDistance = (int) (100.0 + HPLocationData.accuracy);
		
		// Generate the final API path
		String apiURL = String.format("places?near=%s,%s&max_distance=%d", lat, lng, maxDistance);
		
		// Execute!
		HPAPIClient.get(apiURL, onLoadLocations);
    }
    
    
    /**
     * Load places near the given coordinates (no postcards)
     * @param lat 		Latitude to search near
     * @param lng 		Longitude to search near
     * @param handler 	Responder which handles loaded resources
     */
    public static void loadLocations(float lat, float lng, JsonHttpResponseHandler handler) {
		// Use default max distance transformed to denote the error on the user's GPS location
		int maxDistance = (int) (100.0 + HPLocationData.accuracy);
		
		// Generate the final API path
		String apiURL = String.format(Locale.US, "places?near=%f,%f&max_distance=%d", lat, lng, maxDistance);
		
		// Execute!
		HPAPIClient.get(apiURL, handler);
    }
    
    
    /**
     * Load places near the given coordinates (no postcards)
     * @param lat 		Latitude to search near
     * @param lng 		Longitude to search near
     */
    public static void loadLocations(float lat, float lng) {
		HPAPI.loadLocations(lat, lng, onLoadLocations);
    }
    
    
    /**
     * Create a place at the current location
     * @param name 		New place's name
     * @param handler 	Responder which handles new place's id
     */
    public static void createPlace(String name, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");

		// Generate the final API path
		String apiURL = "places";

		// Generate parameters.
		RequestParams params = new RequestParams();
		params.put("auth_token", auth_token);
		params.put("place[name]", name);
		params.put("place[lat]", 	String.valueOf(HPLocationData.lat));
		params.put("place[lng]", 	String.valueOf(HPLocationData.lon));
		
		// Execute!
		HPAPIClient.post(apiURL, params, handler);
    }
    
    
    /**
     * Load nearby postcards in a list of locations
     */
    public static void loadNearbyPostcards() {
    	// Compile the lat/lng into a big string
		String lat = String.valueOf(HPLocationData.lat);
		String lng = String.valueOf(HPLocationData.lon);
		
		// Use default max distance transformed to denote the error on the user's GPS location
		int maxDistance = (int) (400.0 + HPLocationData.accuracy);
		
		// Generate the final API path
		String apiURL = String.format("places?near=%s,%s&min_postcards=1&include_postcards=1&max_distance=%d", lat, lng, maxDistance);
		
		// Execute!
		HPAPIClient.get(apiURL, onLoadNearbyPostcards);
    }
	
	
    /**
	 * Page through more postcards in a place
	 */
	public static void loadPlacePostcards(String id, int page, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("places/%s/postcards?page=%d", id, page);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
	
	
	/**
	 * Load details about a place
	 * @param id		Desired place's id
	 * @param handler	Responder handling the loaded resource
	 */
	public static void loadPlaceDetails(String id, JsonHttpResponseHandler handler) {
		// Generate the final API path
		String apiURL = String.format("places/%s", id);

		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
	
    
    
    /* ### POPULAR ### */
    
    
    /**
     * Load popular postcards
     */
	public static void loadPopularPostcards() {
		HPSessionData.instance().loadedAllPopular = false;
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("postcards?auth_token=%s&popular=1", auth_token);
			
		// Execute!
		HPAPIClient.get(apiURL, onLoadPopularPostcards);
	}
	
	
	/**
	 * Load more popular postcards -- ie. older elements
	 */
	public static void loadPopularPostcardsOld() {
		if(HPSessionData.instance().loadedAllPopular) {
			return;
		}
		
		if(HPSessionData.instance().getPopular().length() == 0) {
			HPAPI.loadPopularPostcards();
		} else {
			// Retrieve the current popular's end_at
			Long endAt = HPAPIUtils.getEndAt(HPSessionData.instance().popular);
			if(endAt != null) {
				
				// Retrieve the logged in user's authentication_token
				String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
				
				// Generate the final API path
				String apiURL = String.format("postcards?auth_token=%s&popular=1&end_at=%d&page=%d", auth_token, endAt, popularPage);
				
				// Execute!
				HPAPIClient.get(apiURL, onLoadPopularPostcardsOld);
			}
		}
	}
	
    
    
    /* ### NEWEST ### */
    
    
    /**
     * Load the newest postcards
     */
	public static void loadNewestPostcards() {
		HPSessionData.instance().loadedAllNewest = false;
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("postcards?auth_token=%s&newest=1", auth_token);
		
		// Execute!
		HPAPIClient.get(apiURL, onLoadNewestPostcards);
	}
	
	
	/**
	 * Load more newest postcards -- ie. older elements
	 */
	public static void loadNewestPostcardsOld() {
		if(HPSessionData.instance().loadedAllNewest) {
			return;
		}
		
		if(HPSessionData.instance().getNewest().length() == 0) {
			HPAPI.loadNewestPostcards();
		} else {
			// Retrieve the current newest's end_at
			Long endAt = HPAPIUtils.getEndAt(HPSessionData.instance().newest);
			if(endAt != null) {
				
				// Retrieve the logged in user's authentication_token
				String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
				
				// Generate the final API path
				String apiURL = String.format("postcards?auth_token=%s&newest=1&end_at=%d&page=%d", auth_token, endAt, newestPage);
				
				// Execute!
				HPAPIClient.get(apiURL, onLoadNewestPostcardsOld);
			}
		}
	}
	
	
	
	/* ### SEARCH ### */
	
	public static void submitSearch(Context context, String query, JsonHttpResponseHandler handler) {		
		// Escape the query
		String queryUrl = URLEncoder.encode(query);
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("search?auth_token=%s&q=%s", auth_token, queryUrl);
		
		// Execute!
		HPAPIClient.get(context, apiURL, handler);
	}
	
	
	public static void submitPeopleSearch(Context context, String query, JsonHttpResponseHandler handler) {		
		// Escape the query
		String queryUrl = URLEncoder.encode(query);
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("search?auth_token=%s&q=%s&in=users", auth_token, queryUrl);
		
		// Execute!
		HPAPIClient.get(context, apiURL, handler);
	}
	
	
	public static void submitLocationSearch(Context context, String query, double searchNearLat, double searchNearLng, JsonHttpResponseHandler handler) {		
		// Escape the query
		String queryUrl = URLEncoder.encode(query);
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		String apiURL;
		
		// Default search lat/lng to the phone's location if none sent in
		if(searchNearLat == 0)	searchNearLat = HPLocationData.lat;
		if(searchNearLng == 0)	searchNearLng = HPLocationData.lon;
		
		// Add distance to search max_distance (+accuracy for user's GPS reliability)
		int searchMaxDistance = (int) (16000.0 + HPLocationData.accuracy);
		int nearbyMaxDistance = (int) (100.0 + HPLocationData.accuracy);
		
		// Generate the final API path
		if(queryUrl == null || queryUrl.length() == 0) {
			apiURL = String.format("places?auth_token=%s&near=%s,%s&max_distance=%d", auth_token, searchNearLat, searchNearLng, nearbyMaxDistance);
		} else {
			apiURL = String.format(Locale.US, "places?auth_token=%s&q=%s&near=%f,%f&max_distance=%d", auth_token, queryUrl, searchNearLat, searchNearLng, searchMaxDistance);
		}
		
		// Execute!
		HPAPIClient.get(context, apiURL, handler);
	}
	
	
	/* ### SOCIAL ### */
	
	/*
	 * Submit a message to post on a social network
	 * @param handler Responder of the request
	 * @param network Network to post on
	 */
	public static void submitSocialPost(JsonHttpResponseHandler handler, String network, String message) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL =	"me/invite";
		
		// Generate parameters.
		RequestParams params = new RequestParams();
		params.put("auth_token", auth_token);
		params.put("network", network);
		params.put("message", message);
		
		// Execute!
		HPAPIClient.post(apiURL, params, handler);
	}
	
	
	/*
	 * Submit that a user should be invited to hipster
	 * @param handler Responder of the request
	 */
	public static void submitSocialInvite(String network, String network_user_id, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL =	"me/invite";
		
		// Generate parameters.
		RequestParams params = new RequestParams();
		params.put("auth_token", auth_token);
		params.put("network", network);
		params.put("network_user_id", network_user_id);
		
		// Execute!
		HPAPIClient.post(apiURL, params, handler);
	}
	
	
	/**
	 * Load the user's social invite list (friends from the requested network which aren't connected with the user yet)
	 * @param network Network to pull friends from
	 * @param handler Responder which handles loaded resources
	 */
	public static void loadSocialInviteList(String network, JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = "me/friends_to_invite?auth_token=%s&network=%s";
		apiURL = String.format(apiURL, auth_token, network);
		
		// Execute!
		HPAPIClient.get(apiURL, handler);
	}
	
	
	/*
	 * Connect social account with the current user 
	 */
	public static void connectSocialNetwork(Activity activity, int type) {
		connectSocialNetwork(activity,type,"");
	}
	
	public static void connectSocialNetwork(Activity activity, int type, String extra_params) {
		String typeName = null;
		try {
			typeName = SocialConnect.connectionTypes.getJSONObject(type).getString("name");
		} catch (JSONException e) {}
		if(typeName != null) {
			typeName = typeName.toLowerCase();
		}
		
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		
		// Generate the final API path
		String apiURL = String.format("people/auth/%s?auth_token=%s" + (extra_params.length() > 0 ? "&" + extra_params : ""), typeName, auth_token);
		
		// Execute!
		Intent intent = new Intent(HPApplication.context(), SocialConnectActivity.class);
		intent.putExtra("EXTRA_URL", HPAPIClient.getAbsoluteWebUrl(apiURL));
		activity.startActivityForResult(intent, 0);
	}
	
	
	/*
	 * Disconnect social account with the current user 
	 */
	public static void disconnectSocialNetwork(int type, final JsonHttpResponseHandler handler) {
		// Retrieve the logged in user's authentication_token
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		String user_id = HPApplication.context().getPreferences().getString("user_id", "");
		
		// Generate the final API path
		String apiURL = String.format("people/%s/?auth_token=%s", user_id, auth_token);
		
		// Generate parameters.
		RequestParams		params = new RequestParams();
		String network = "";
		switch(type) {
			case SocialConnect.kFacebook:
				network = "user[disconnect_fb]";
				break;
			case SocialConnect.kTwitter:
				network = "user[disconnect_twitter]";
				break;
			case SocialConnect.kTumblr:
				network = "user[disconnect_tumblr]";
				break;
			case SocialConnect.kFoursquare:
				network = "user[disconnect_fsq]";
				break;
			case SocialConnect.kFlickr:
				network = "user[disconnect_flickr]";
				break;
		}
		params.put(network, "1");
		
		// Execute!
		HPAPIClient.put(apiURL, params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
				loadSharingPreferences(new JsonHttpResponseHandler() {
					@Override
				    public void onSuccess(JSONObject response) {
						handler.onSuccess(response);
						onLoadSharingPreferences.onSuccess(response);
					}
				});
			};
			@Override
		    public void onFailure(Throwable e) {handler.onFailure(e);};
		});
	}
	
	
	public static String getSocialSharingString() {
		String sharingString = "";
		SharedPreferences pref = HPApplication.context().getPreferences();
		if(pref.getBoolean("connected_fb", false)) 			sharingString += pref.getBoolean("share_fb", false) ? "facebook," : "";
		if(pref.getBoolean("connected_twitter", false))		sharingString += pref.getBoolean("share_twitter", false) ? "twitter," : "";
		if(pref.getBoolean("connected_tumblr", false)) 		sharingString += pref.getBoolean("share_tumblr", false) ? "tumblr," : "";
		if(pref.getBoolean("connected_foursquare", false)) 	sharingString += pref.getBoolean("share_foursquare", false) ? "fsq," : "";
		if(pref.getBoolean("connected_flickr", false))		sharingString += pref.getBoolean("share_flickr", false) ? "flickr," : "";
		return sharingString.length() > 0 ? sharingString.substring(0, sharingString.length()-1) : "";
	}
	
	
	/**
	 * Should share on the chosen network
	 */
	
	public static void shareSocialNetwork(int type, boolean shouldShare) {
		SharedPreferences pref = HPApplication.context().getPreferences();
		Editor editor = pref.edit();
		switch(type) {
		case SocialConnect.kFacebook:
			editor.putBoolean("share_fb", shouldShare);
			break;
		case SocialConnect.kTwitter:
			editor.putBoolean("share_twitter", shouldShare);
			break;
		case SocialConnect.kTumblr:
			editor.putBoolean("share_tumblr", shouldShare);
			break;
		case SocialConnect.kFoursquare:
			editor.putBoolean("share_foursquare", shouldShare);
			break;
		case SocialConnect.kFlickr:
			editor.putBoolean("share_flickr", shouldShare);
			break;
		}
		editor.commit();
	}
	
	
	/**
	 * Find people who an authenticated user knows.
	 */
	
	public static void findFriends(String emails, String networks, boolean popular, JsonHttpResponseHandler handler) {
		String auth_token = HPApplication.context().getPreferences().getString("auth_token", "");
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append("me/friends_lookup");
		stringBuilder.append("?auth_token=").append(auth_token);
		stringBuilder.append("&emails=").append(Uri.encode(emails));
		stringBuilder.append("&networks=").append(networks);
		
		if(popular) {
			stringBuilder.append("&suggested=1");
		}
		
		String url = stringBuilder.toString().replace(" ", "%20");
		HPAPIClient.get(url,handler);
	}
}
