/*
 * Renders comment rows for a list from JSON objects, each showing an avatar, user name and body,
 * and shows one placeholder row once loading has finished with no comments. getCount reports that
 * extra row when loadedAllData is set and the data source is empty, and getView then returns a
 * cached empty cell for position 0. Every other position is bound through the static getView,
 * which any caller with an inflater and a JSONObject can use. A row view is reused only when its
 * tag is a CommentViewHolder.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.ui.HPViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends JSONAdapter {

    /**
     * Built lazily on first need and then reused, so the empty row is the same view object on
     * every call.
     */
    private View _emptyCell = null;
    /**
     * Set by the caller once no more data will arrive; until then an empty data source yields zero
     * rows instead of the placeholder.
     */
    public boolean loadedAllData = false;

    private static class CommentViewHolder {
        public ImageView profileIv;
        public TextView usernameTv;
        public TextView commentTv;
    }

    public CommentAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getCount() {
        // With the flag set and no items this gives 1; with 3 items it gives 3 whatever the flag
        // holds.
        return loadedAllData && super.getCount() == 0 ? 1 : super.getCount(); //allows the 'empty' view to show when no data
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;

        // Reads the real data count rather than getCount, so position 0 of an empty source always
        // gets the placeholder.
        if (super.getCount() == 0 && position == 0) {

            if (_emptyCell == null) {
                _emptyCell = GeneralViewFactory.listview_Empty(parent.getContext(), R.string.list_comments_empty);
            }

            v = _emptyCell;

        } else {
            v = getView(inflater, (JSONObject)getItem(position), position, convertView, parent);
        }

        return v;
    }

    static public View getView(LayoutInflater inflater, JSONObject comment, int position, View convertView, ViewGroup parent) {
        View v;
        CommentViewHolder holder;
        // Matching the tag's class name skips recycled views whose tag is something else or is
        // missing, such as the empty cell, so the holder cast cannot fail.
        if (convertView != null && convertView.getTag() != null && convertView.getTag().getClass().getName().equalsIgnoreCase(CommentViewHolder.class.getName())) {
            v = convertView;
            holder = (CommentViewHolder) v.getTag();
        } else {
            v = inflater.inflate(R.layout.comment_list_cell, parent, false);
            holder = new CommentViewHolder();
            holder.profileIv = (ImageView) v.findViewById(R.id.userimage);
            holder.usernameTv = (TextView) v.findViewById(R.id.username);
            holder.commentTv = (TextView) v.findViewById(R.id.comment);
            v.setTag(holder);
        }

        HPViewUtils.fixBackgroundRepeat(v);

        String username = "";
        String profileImageUrl = "";
        String comm = "";

        // Fields are read in order. A missing key leaves it and every later field as "", but the
        // image is optional: no "user_image" keeps the name and body.
        try {
            profileImageUrl = comment.optString("user_image");
            username = comment.getString("user_name");
            comm = comment.getString("body");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // displayImage is given only the view and a drawable resource, so the tag is the only
        // place the URL reaches it and must be set first.
        holder.profileIv.setTag(profileImageUrl);
        HPImageCache.instance().displayImage(holder.profileIv, R.drawable.transparent);

        holder.usernameTv.setText(username);
        holder.commentTv.setText(comm);

        return v;
    }
}
