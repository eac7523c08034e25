package com.dordevan.adapters.list;

import android.app.Activity;

import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.data.HPSessionData;

public class FindFriendsFilterAdapter extends ConnectionsAdapter {

    static public final int kContacts = 0;
    static public final int kSuggested = 1;
    static public final int kFacebook = 2;
    static public final int kTwitter = 3;
    static public final int kFoursquare = 4;
    /**
     * Network n's state is at index n + 2 in enabledStates (Foursquare, with no Tumblr row, at 4).
     */
    static public final int kCount = 5; //includes "contacts" and "suggested" options

    /**
     * Static, so filter choices are shared by all instances and kept between screens.
     */
    static public final boolean[] enabledStates = new boolean[kCount];
    static {

        final int len = enabledStates.length;
        for (int i = 0; i < len; i++) {
            enabledStates[i] = false;
        }

        // Default filters: Contacts off, Suggested on, networks off.
        enabledStates[kContacts] = false;
        enabledStates[kSuggested] = true;
    }

    public FindFriendsFilterAdapter(Activity activity) {
        super(activity);

        setDataSource(SocialConnect.findFriendsTypes);
        layoutId = R.layout.findfriends_filter_list_cell;
    }

    /**
     * Rows show the filter state, not the connection state.
     */
    @Override
    protected boolean isItemEnabled(int position) {
        return enabledStates[position];
    }

    static public void updateEnabledStates() {

        final int len = enabledStates.length;
        // Only network entries are synced, e.g. index 3 (kTwitter) reads isConnected(1). Contacts
        // and Suggested keep their values; Tumblr has no row, so the Foursquare row reads kFoursquare.
        for (int i = SocialConnect.findFriendsOffset; i < len; i++) {
            enabledStates[i] = SocialConnect.isConnected(i == kFoursquare ? SocialConnect.kFoursquare : i - SocialConnect.findFriendsOffset); //offset 2 to account for the "contacts" and "suggested" options
        }
    }

    public String getNetworks() {

        String networks = "";

        // e.g. Facebook and Foursquare enabled builds ",fb,fsq", which returns "fb,fsq". With none
        // enabled it returns "".
        if (enabledStates[kFacebook]) {
            networks += ",fb";
        }
        if (enabledStates[kTwitter]) {
            networks += ",twitter";
        }
        if (enabledStates[kFoursquare]) {
            networks += ",fsq";
        }

        return networks.length() > 0 ? networks.substring(1) : ""; //remove first ","
    }

    public String getEmails() {
        // Returns "" when Contacts is off, so no emails are sent.
        return !enabledStates[kContacts] ? "" : HPSessionData.instance().contactsEmails;
    }

    public boolean getSuggested() {
        return enabledStates[kSuggested];
    }
}
