/*
 * Keeps a static registry of social services and reads their stored connection and sharing flags.
 * init fills three JSON arrays with {name, resOnId, resOffId} objects. connectionTypes is indexed
 * directly by the k constants. shareTypes puts "Friends" first and shifts each service by
 * shareOffset. findFriendsTypes puts Contacts and Suggested first and shifts services by
 * findFriendsOffset. isConnected and isSharing read per-service boolean preferences, while
 * getSocialDiff and showSharingDiffs turn before and after states into one toast.
 */
package com.dordevan.activity.connect;

import android.widget.Toast;

import com.dordevan.HPApplication;
import com.dordevan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialConnect {
    /**
     * These offsets equal the number of fixed entries placed ahead of the services in shareTypes
     * (1) and findFriendsTypes (2).
     */
    public static final int shareOffset = 1;
    public static final int findFriendsOffset = 2;
    
    /**
     * The arrays are final but start empty; they hold nothing until init runs, and put at an index
     * replaces the entry there, so running init again rebuilds the same layout.
     */
    final public static JSONArray connectionTypes = new JSONArray();
    final public static JSONArray shareTypes = new JSONArray();
    final public static JSONArray findFriendsTypes = new JSONArray();
    
    /**
     * These values index connectionTypes and serve as the switch labels in isConnected and
     * isSharing.
     */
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
            // The same JSONObject is placed in every array it belongs to, so changing a service
            // entry changes it in all of them.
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
            // Facebook ends up at connectionTypes[0], shareTypes[1] and findFriendsTypes[2].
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
            // Flickr, like Tumblr, gets no find-friends entry, so findFriendsTypes holds five
            // items, shareTypes six and connectionTypes five.
            shareTypes.put(kFlickr + shareOffset, peopleJson);
        } catch (JSONException e) {}
    }
    
    /**
     * Reads the "connected_" preference for the service; an unknown type or a missing key yields
     * false.
     */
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
    
    /**
     * Same lookup as isConnected, but on the "share_" preference keys.
     */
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
    
    /**
     * Returns null when the state did not change, otherwise the new state: (false, true) gives
     * TRUE and (true, true) gives null.
     */
    public static Boolean getSocialDiff(boolean wasConnected, boolean nowConnected) {
        return (wasConnected==nowConnected ? null : nowConnected);
    }
    
    /**
     * Each argument follows getSocialDiff's encoding: null skips the service, true adds it to the
     * connected list, and false adds it to the disconnected list.
     */
    public static void showSharingDiffs(Boolean notifyFacebook, Boolean notifyTwitter, Boolean notifyTumblr, Boolean notifyFoursquare, Boolean notifyFlickr) {
        String connectedText = "";
        String disconnectedText = "";
        
        if (notifyFacebook != null) {
            if (notifyFacebook) {
                connectedText += "Facebook, ";
            } else {
                disconnectedText += "Facebook, ";
            }
        }
        
        if (notifyTwitter != null) {
            if (notifyTwitter) {
                connectedText += "Twitter, ";
            } else {
                disconnectedText += "Twitter, ";
            }
        }
        
        if (notifyTumblr != null) {
            if (notifyTumblr) {
                connectedText += "Tumblr, ";
            } else {
                disconnectedText += "Tumblr, ";
            }
        }
        
        if (notifyFoursquare != null) {
            if (notifyFoursquare) {
                connectedText += "Foursquare, ";
            } else {
                disconnectedText += "Foursquare, ";
            }
        }
        
        if (notifyFlickr != null) {
            if (notifyFlickr) {
                connectedText += "Flickr, ";
            } else {
                disconnectedText += "Flickr, ";
            }
        }
        
        // For example, "Facebook, Twitter, Flickr, " first loses its trailing comma, and then the
        // last comma becomes " and ", giving "Facebook, Twitter and Flickr connected. ". A single
        // name like "Facebook, " has no comma left after the first step, so it stays "Facebook".
        if (!connectedText.equalsIgnoreCase("")) {
            StringBuilder connectedNames = new StringBuilder(connectedText);
            
            if (connectedNames.lastIndexOf(", ") != -1) {
                connectedNames.replace(connectedNames.lastIndexOf(", "), connectedNames.lastIndexOf(", ") + 2, "");
            }
            
            if (connectedNames.lastIndexOf(", ") != -1) {
                connectedNames.replace(connectedNames.lastIndexOf(", "), connectedNames.lastIndexOf(", ") + 2, " and ");
            }
            
            connectedText = String.format("%s connected. ", connectedNames.toString());
        }
        
        if (!disconnectedText.equalsIgnoreCase("")) {
            StringBuilder disconnectedNames = new StringBuilder(disconnectedText);
            
            if (disconnectedNames.lastIndexOf(", ") != -1) {
                disconnectedNames.replace(disconnectedNames.lastIndexOf(", "), disconnectedNames.lastIndexOf(", ") + 2, "");
            }
            
            if (disconnectedNames.lastIndexOf(", ") != -1) {
                disconnectedNames.replace(disconnectedNames.lastIndexOf(", "), disconnectedNames.lastIndexOf(", ") + 2, " and ");
            }
            
            disconnectedText = String.format("%s disconnected. ", disconnectedNames.toString());
        }
        
        // A toast appears only if at least one service changed, for example "Facebook connected.
        // Twitter disconnected. ".
        if (!(connectedText+disconnectedText).equals(""))
            HPApplication.context().showToast(connectedText+disconnectedText, Toast.LENGTH_LONG);
    }
}
