package com.dordevan.activity.connect;

import android.widget.Toast;

import com.dordevan.HPApplication;
import com.dordevan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialConnect {
    public static final int shareOffset = 1;
    public static final int findFriendsOffset = 2;
    
    final public static JSONArray connectionTypes = new JSONArray();
    final public static JSONArray shareTypes = new JSONArray();
    final public static JSONArray findFriendsTypes = new JSONArray();
    
    final public static int kFacebook = 0;
    final public static int kTwitter = 1;
    final public static int kTumblr = 2;
    final public static int kFoursquare = 3;
    final public static int kFlickr = 4;
    
    public static void init() {
        try {
            JSONObject peopleJson;
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Contacts");
            peopleJson.put("resOnId", R.drawable.connect_contacts_on);
            peopleJson.put("resOffId", R.drawable.connect_contacts_off);
            findFriendsTypes.put(0, peopleJson);
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Suggested");
            peopleJson.put("resOnId", R.drawable.connect_suggested_on);
            peopleJson.put("resOffId", R.drawable.connect_suggested_off);
            findFriendsTypes.put(1, peopleJson);
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Friends");
            peopleJson.put("resOnId", R.drawable.connect_friends);
            peopleJson.put("resOffId", R.drawable.connect_friends);
            shareTypes.put(0, peopleJson);
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Facebook");
            peopleJson.put("resOnId", R.drawable.connect_fb_on);
            peopleJson.put("resOffId", R.drawable.connect_fb_off);
            connectionTypes.put(kFacebook, peopleJson);
            shareTypes.put(kFacebook + shareOffset, peopleJson);
            findFriendsTypes.put(kFacebook + findFriendsOffset, peopleJson);
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Twitter");
            peopleJson.put("resOnId", R.drawable.connect_twitter_on);
            peopleJson.put("resOffId", R.drawable.connect_twitter_off);
            connectionTypes.put(kTwitter, peopleJson);
            shareTypes.put(kTwitter + shareOffset, peopleJson);
            findFriendsTypes.put(kTwitter + findFriendsOffset, peopleJson);
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Tumblr");
            peopleJson.put("resOnId", R.drawable.connect_tumblr_on);
            peopleJson.put("resOffId", R.drawable.connect_tumblr_off);
            connectionTypes.put(kTumblr, peopleJson);
            shareTypes.put(kTumblr + shareOffset, peopleJson);
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Foursquare");
            peopleJson.put("resOnId", R.drawable.connect_4sq_on);
            peopleJson.put("resOffId", R.drawable.connect_4sq_off);
            connectionTypes.put(kFoursquare, peopleJson);
            shareTypes.put(kFoursquare + shareOffset, peopleJson);
            // Tumblr has no find-friends entry, so Foursquare follows Twitter directly
            findFriendsTypes.put(4, peopleJson);
            
            peopleJson = new JSONObject();
            peopleJson.put("name", "Flickr");
            peopleJson.put("resOnId", R.drawable.connect_flickr_on);
            peopleJson.put("resOffId", R.drawable.connect_flickr_off);
            connectionTypes.put(kFlickr, peopleJson);
            shareTypes.put(kFlickr + shareOffset, peopleJson);
        } catch (JSONException e) {}
    }
    
    public static boolean isConnected(int type) {
        boolean connected = false;
        
        switch (type) {
        case kFacebook:
            connected = HPApplication.context().getPreferences().getBoolean("connected_fb", false);
            break;
        case kTwitter:
            connected = HPApplication.context().getPreferences().getBoolean("connected_twitter", false);
            break;
        case kTumblr:
            connected = HPApplication.context().getPreferences().getBoolean("connected_tumblr", false);
            break;
        case kFoursquare:
            connected = HPApplication.context().getPreferences().getBoolean("connected_foursquare", false);
            break;
        case kFlickr:
            connected = HPApplication.context().getPreferences().getBoolean("connected_flickr", false);
            break;
        }
        
        return connected;
    }
    
    public static boolean isSharing(int type) {
        boolean isSharing = false;
        
        switch (type) {
        case kFacebook:
            isSharing = HPApplication.context().getPreferences().getBoolean("share_fb", false);
            break;
        case kTwitter:
            isSharing = HPApplication.context().getPreferences().getBoolean("share_twitter", false);
            break;
        case kTumblr:
            isSharing = HPApplication.context().getPreferences().getBoolean("share_tumblr", false);
            break;
        case kFoursquare:
            isSharing = HPApplication.context().getPreferences().getBoolean("share_foursquare", false);
            break;
        case kFlickr:
            isSharing = HPApplication.context().getPreferences().getBoolean("share_flickr", false);
            break;
        }
        
        return isSharing;
    }
    
    public static Boolean getSocialDiff(boolean key1, boolean key2) {
        return (key1==key2 ? null : (boolean)key2);
    }
    
    public static void showSharingDiffs(Boolean notifyFacebook, Boolean notifyTwitter, Boolean notifyTumblr, Boolean notifyFoursquare, Boolean notifyFlickr) {
        String looksConnected = "";
        String looksDisconnected = "";
        
        if (notifyFacebook != null) {
            if (notifyFacebook) {
                looksConnected += "Facebook, ";
            } else {
                looksDisconnected += "Facebook, ";
            }
        }
        
        if (notifyTwitter != null) {
            if (notifyTwitter) {
                looksConnected += "Twitter, ";
            } else {
                looksDisconnected += "Twitter, ";
            }
        }
        
        if (notifyTumblr != null) {
            if (notifyTumblr) {
                looksConnected += "Tumblr, ";
            } else {
                looksDisconnected += "Tumblr, ";
            }
        }
        
        if (notifyFoursquare != null) {
            if (notifyFoursquare) {
                looksConnected += "Foursquare, ";
            } else {
                looksDisconnected += "Foursquare, ";
            }
        }
        
        if (notifyFlickr != null) {
            if (notifyFlickr) {
                looksConnected += "Flickr, ";
            } else {
                looksDisconnected += "Flickr, ";
            }
        }
        
        if (!looksConnected.equalsIgnoreCase("")) {
            StringBuilder str1 = new StringBuilder(looksConnected);
            
            if (str1.lastIndexOf(", ") != -1) {
                str1.replace(str1.lastIndexOf(", "), str1.lastIndexOf(", ") + 2, "");
            }
            
            if (str1.lastIndexOf(", ") != -1) {
                str1.replace(str1.lastIndexOf(", "), str1.lastIndexOf(", ") + 2, " and ");
            }
            
            looksConnected = String.format("%s connected. ", str1.toString());
        }
        
        if (!looksDisconnected.equalsIgnoreCase("")) {
            StringBuilder str2 = new StringBuilder(looksDisconnected);
            
            if (str2.lastIndexOf(", ") != -1) {
                str2.replace(str2.lastIndexOf(", "), str2.lastIndexOf(", ") + 2, "");
            }
            
            if (str2.lastIndexOf(", ") != -1) {
                str2.replace(str2.lastIndexOf(", "), str2.lastIndexOf(", ") + 2, " and ");
            }
            
            looksDisconnected = String.format("%s disconnected. ", str2.toString());
        }
        
        if (!(looksConnected+looksDisconnected).equals(""))
            HPApplication.context().showToast(looksConnected+looksDisconnected, Toast.LENGTH_LONG);
    }
}
