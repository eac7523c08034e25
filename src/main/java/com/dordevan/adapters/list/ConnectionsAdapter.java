/*
 * Lists social network entries from SocialConnect.connectionTypes, each row showing the entry's
 * "name" and a toggle icon taken from its "resOnId" or "resOffId" resource id. Which icon is used
 * depends on isItemEnabled, which subclasses override. In sharingMode that method reads sharing
 * state with positions shifted by SocialConnect.shareOffset; otherwise it reads connection state
 * at the raw position. layoutId lets subclasses and callers swap the row layout.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionsAdapter extends JSONAdapter {

    public boolean sharingMode = false;

    static private class ConnectionViewHolder {
        public TextView networkTv;
        public ImageView toggleIv;
    }

    /**
     * Set in the constructor; subclasses and callers overwrite it afterwards, and it must be final
     * before the first getView inflates a row.
     */
    protected int layoutId;

    public ConnectionsAdapter(Activity activity) {
        super(activity);

        setDataSource(SocialConnect.connectionTypes);
        layoutId = R.layout.connections_list_cell;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ConnectionViewHolder details;

        //Holder Pattern
        if(v == null) {
            v = inflater.inflate(layoutId, parent, false);
            details = new ConnectionViewHolder();
            details.networkTv = (TextView) v.findViewById(R.id.network);
            details.toggleIv = (ImageView) v.findViewById(R.id.toggle);
            v.setTag(details);

        } else {
            details = (ConnectionViewHolder) v.getTag();
        }

        JSONObject network = (JSONObject) getItem(position);

        try {
            details.networkTv.setText(network.getString("name"));
            details.toggleIv.setImageResource(findResId(position));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    private int findResId(int position) {

        JSONObject item = (JSONObject) getItem(position);
        // Stays 0 when the chosen key is missing, and that 0 is what the icon is set to.
        int resId = 0;

        try {
            if (isItemEnabled(position)) {
                resId = item.getInt("resOnId");
            } else {
                resId = item.getInt("resOffId");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resId;
    }

    /**
     * Subclasses override this to change which rows show the "on" icon without touching getView.
     */
    protected boolean isItemEnabled(int position) {
        return sharingMode ? SocialConnect.isSharing(position - SocialConnect.shareOffset) : SocialConnect.isConnected(position);
    }
}
