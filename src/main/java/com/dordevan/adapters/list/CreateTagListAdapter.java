/*
 * Lists people who can be tagged on a postcard, showing avatar, name and a toggle. A toggle is
 * checked exactly when the user's id is in CreateSendActivity.taggedFriends, and flipping it adds
 * or removes that id, so the shared list is the one record of who is tagged. Each toggle carries
 * its user's id in its tag, rewritten on every bind, so one shared listener can tell which person
 * changed.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dordevan.R;
import com.dordevan.activity.create.CreateSendActivity;
import com.dordevan.utils.image.HPImageCache;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTagListAdapter extends JSONAdapter {

    static private class PeopleViewHolder {
        public ImageView profileIv;
        public TextView usernameTv;
        public ToggleButton toggleBtn;
    }

    public CreateTagListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        PeopleViewHolder holder;

        //Holder Pattern
        if(v == null) {
            v = inflater.inflate(R.layout.create_tag_list_cell, parent, false);
            holder = new PeopleViewHolder();
            holder.profileIv = (ImageView) v.findViewById(R.id.userimage);
            holder.usernameTv = (TextView) v.findViewById(R.id.username);
            holder.toggleBtn = (ToggleButton) v.findViewById(R.id.tag);
            // Attached once per inflated row; on reuse only the tag and checked state change.
            holder.toggleBtn.setOnCheckedChangeListener(onToggleClick);
            v.setTag(holder);

        } else {
            holder = (PeopleViewHolder) v.getTag();
        }

        String username = "";
        String profileImageUrl = "";
        String userId = "";

        JSONObject user = (JSONObject)getItem(position);

        try {
            // A missing "image_medium" just gives "", but a missing "name" leaves both name and id
            // as "".
            profileImageUrl = user.optString("image_medium");
            username = user.getString("name");
            userId = user.getString("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must come before setChecked: on a recycled button setChecked fires the listener, which
        // reads this tag, so the other order would add or remove the previous row's user.
        holder.toggleBtn.setTag(userId);

        if (CreateSendActivity.taggedFriends.contains(userId)) {
            holder.toggleBtn.setChecked(true);
        } else {
            holder.toggleBtn.setChecked(false);
        }

        holder.profileIv.setTag(profileImageUrl);
        HPImageCache.instance().displayImage(holder.profileIv);

        holder.usernameTv.setText(username);

        return v;
    }

    private CompoundButton.OnCheckedChangeListener onToggleClick = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            String userId = (String)buttonView.getTag();

            // The contains checks keep each id in the list at most once and make removal a no-op
            // for ids not present.
            if (isChecked && !CreateSendActivity.taggedFriends.contains(userId)) {
                CreateSendActivity.taggedFriends.add(userId);

            } else if (!isChecked && CreateSendActivity.taggedFriends.contains(userId)) {
                CreateSendActivity.taggedFriends.remove(userId);
            }
        }
    };
}
