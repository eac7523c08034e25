/*
 * Backs a fixed grid of menu icons. The constructor fills icons with one title and drawable per
 * entry, inserting each at the index named by its MoreIcons constant, and getView, getItem and
 * getCount all read that list by position. getView gives the profile cell padding and the
 * signed-in user's picture, loaded through HPImageCache. It resets those settings on every other
 * cell because cell views are recycled. A separate blankIcons list holds transparent placeholder
 * entries sized by setBlankIconsCount.
 */
package com.dordevan.adapters.grid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.utils.image.HPImageCache;

import java.util.ArrayList;

public class MoreAdapter extends BaseAdapter {
    /**
     * Positions of the entries in icons; getView compares its position against kProfile to pick
     * the profile layout.
     */
    public static class MoreIcons {
        public static final int kProfile = 0;
        public static final int kSettings = 1;
        public static final int kNotifications = 2;
        public static final int kFindFriends = 3;
        public static final int kInviteFriends = 4;
        public static final int kSearch = 5;
        public static final int kPendingUploads = 6;
        public static final int kConnections = 7;
        public static final int kFeedback = 8;
    }

    public class Icon {
        /**
         * Shown in the title text view; blank entries use an empty title.
         */
        public String title = "";
        public int resId = 0;

        public Icon(String pTitle, int pIconId) {
            title = pTitle;
            resId = pIconId;
        }
    }

    private static class MoreViewHolder {
        public ImageView iconIv;
        public TextView titleTv;
    }

    // vars

    public ArrayList<Icon> icons = new ArrayList<Icon>();
    /**
     * Entries with empty titles and a transparent drawable, rebuilt by setBlankIconsCount.
     */
    public ArrayList<Icon> blankIcons = new ArrayList<Icon>();

    protected LayoutInflater inflater;

    // init
    public MoreAdapter(Activity pActivity) {
        inflater = LayoutInflater.from(pActivity);

        // setup icons
        icons.add(MoreIcons.kProfile, new Icon("Profile", R.drawable.more_ic_profile));
        // ArrayList.add(index, item) needs index <= size, so these calls must stay in ascending
        // constant order; each constant then equals its entry's position, and the eight calls give
        // getCount 8.
        icons.add(MoreIcons.kSettings, new Icon("Settings", R.drawable.more_ic_settings));
        icons.add(MoreIcons.kNotifications, new Icon("Notifications",
                R.drawable.more_ic_activity));
        icons.add(MoreIcons.kFindFriends, new Icon("Find Friends",
                R.drawable.more_ic_findfriends));
        icons.add(MoreIcons.kInviteFriends, new Icon("Invite Friends",
                R.drawable.more_ic_invitefriends));
        icons.add(MoreIcons.kSearch, new Icon("Search", R.drawable.more_ic_search));
        icons.add(MoreIcons.kPendingUploads, new Icon("Pending Uploads",
                R.drawable.more_ic_pending));
        icons.add(MoreIcons.kConnections, new Icon("Connections",
                R.drawable.more_ic_connections));
    }

    public void setBlankIconsCount(int pCount) {
        // setup blank icons
        if (blankIcons.size() != pCount) {
            // The list is rebuilt only when its size differs: calling with 3 when it already holds
            // 3 keeps the existing entries, but the change notification below is sent in every
            // case.
            blankIcons.clear();

            for (int i = 0; i < pCount; ++i)
                blankIcons.add(new Icon("", R.drawable.transparent));
        }

        this.notifyDataSetChanged();
    }

    // adapter listener
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        // setup the view
        MoreViewHolder holder;
        // A recycled view is assumed to carry the MoreViewHolder tag set by this method.
        View v = pConvertView;

        // try to reuse recycled view, otherwise create new
        if (v == null) {
            // setup new view
            v = inflater.inflate(R.layout.more_icon_cell, pParent, false);

            // save subviews in holder
            holder = new MoreViewHolder();
            holder.iconIv = (ImageView) v.findViewById(R.id.more_icon);
            holder.titleTv = (TextView) v.findViewById(R.id.more_title);

            v.setTag(holder);
        }
        else
            holder = (MoreViewHolder) v.getTag();

        if (pPosition == MoreIcons.kProfile) {
            // set padding
            float scale = inflater.getContext().getResources().getDisplayMetrics().density;
            // Padding in dp is scaled to pixels and truncated: at density 1.5 it becomes 13, 13,
            // 15, 15 px.
            holder.iconIv.setPadding((int) (9 * scale), (int) (9 * scale),
                    (int) (10 * scale), (int) (10 * scale));

            // set image
            holder.iconIv.setBackgroundResource(icons.get(pPosition).resId);
            holder.iconIv.setImageResource(icons.get(pPosition).resId);

            // set current user image
            holder.iconIv.setTag(HPApplication.context().getPreferences().getString("image_large", ""));
            // The URL comes from the "image_large" preference ("" when absent) and is placed in
            // the view tag for HPImageCache to load, with a transparent drawable as placeholder.
            HPImageCache.instance().displayImage(holder.iconIv, R.drawable.transparent);

        }
        else {
            // A recycled profile cell would otherwise keep its padding, background and URL tag, so
            // each is reset before the plain icon is set.
            holder.iconIv.setPadding(0, 0, 0, 0);
            holder.iconIv.setTag(0);
            holder.iconIv.setBackgroundDrawable(null);
            holder.iconIv.setImageResource(icons.get(pPosition).resId);
        }

        // set item title
        holder.titleTv.setText(icons.get(pPosition).title);

        return v;
    }

    public int getCount() {
        return icons.size();
    }

    public Object getItem(int position) {
        return icons.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the item id, since entries never move.
        return position;
    }

}
