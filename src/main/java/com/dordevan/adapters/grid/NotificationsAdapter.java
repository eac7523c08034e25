/*
 * Binds notification JSON objects to grid cells with two alternative layouts: one over the
 * postcard's image when the notification has a "postcard" object, and a plain one otherwise.
 * makeCell picks the layout and fills the user image, message and user id by searching a fixed
 * order of keys. It shows follow or unfollow buttons only for "new_follow" notifications. Ids
 * travel in view tags, so listeners attached once at inflation read the current user from the
 * tapped view. Follow taps submit through HPAPI and redraw; binding near the end asks the listener
 * for more data.
 */
package com.dordevan.adapters.grid;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.list.JSONAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.json.HPJSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsAdapter extends JSONAdapter {
    // consts

    public static final String MSG_NEW_LIKE = "<b>%s</b> liked your postcard.";
    /**
     * Templates are filled by String.format in getMessage and rendered with Html.fromHtml, so <b>
     * shows bold; a comment shows only its body in quotes, with no user name.
     */
    public static final String MSG_NEW_COMMENT = "\"%s\"";
    public static final String MSG_NEW_FOLLOW = "<b>%s</b> started following you.";
    public static final String MSG_NEW_TAG = "<b>%s</b> tagged you in a postcard.";
    public static final String MSG_POSTCARD_1000_VIEW = "<b>Your</b> postcard was viewed 1,000 times!";
    public static final String MSG_POSTCARD_POPULAR = "<b>Your</b> postcard is popular!";

    /**
     * Holds the views of both layouts; the NoBg fields belong to the layout used when a
     * notification has no postcard.
     */
    private static class NotificationHolder {
        public ImageView postcardIv;
        public ImageView profileIv;
        public TextView messageTv;
        public Button followBtn;
        public Button unfollowBtn;
        public View dataWrapper;
        public ImageView profileIvNoBg;
        public TextView messageTvNoBg;
        public View dataWrapperNoBg;
    }

    // no image postcard cell TEXT color
    public int colorNoImage;
    public int colorImage;
    public int infoBg;
    /**
     * Optional; while it is null, binding near the end requests nothing.
     */
    protected GridAdapterListener _listener = null;

    private View.OnClickListener onFollowClick = new View.OnClickListener() {
        public void onClick(View pView) {
            // The tag is the follower id that makeCell sets on both follow buttons.
            String currId = (String) pView.getTag();
            // Follows when the id is not among the session's friend ids and unfollows when it is,
            // so one listener serves both buttons.
            boolean followMode = !HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), currId);

            // follow or unfollow
            HPAPI.submitUserFollow(currId, followMode, null);

            // notify data set changed, which forces adapter to recalculate
            // following buttons and status
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener onProfileClick = new View.OnClickListener() {
        public void onClick(View pView) {
            // get clicked user id and launch user profile
            String currId = (String) pView.getTag();
            // The tag is the id from getUserId, set on whichever data wrapper is visible; it is
            // null when no source object had an id.
            Intent i = new Intent(HPApplication.context(), UserProfileActivity.class);

            i.putExtra("EXTRA_ID", currId);
            pView.getContext().startActivity(i);
        }
    };

    // init
    public NotificationsAdapter(Activity pActivity) {
        // The three colors are resolved once from the application resources here rather than on
        // each bind.
        super(pActivity);

        // set color resources
        colorNoImage = HPApplication.context().getResources()
                .getColor(R.color.notificationNoImage);
        colorImage = HPApplication.context().getResources()
                .getColor(R.color.notificationImage);
        infoBg = HPApplication.context().getResources()
                .getColor(R.color.trans_black_dark);
    }

    public GridAdapterListener getListener() {
        return _listener;
    }

    public void setListener(GridAdapterListener pListener) {
        _listener = pListener;
    }

    public int getCount() {
        // dataSource is dereferenced directly, so it must be set before the list asks for a count.
        return dataSource.length();
    }

    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        RelativeLayout v;
        NotificationHolder holder;

        // try to reuse recycled view or create a new one
        if (pConvertView == null) {
            // A recycled view is assumed to be a RelativeLayout that this method tagged with a
            // NotificationHolder.
            v = (RelativeLayout) inflater.inflate(R.layout.notifications_grid_cell,
                    pParent, false);
            holder = new NotificationHolder();

            holder.postcardIv = (ImageView) v.findViewById(R.id.postcard);
            holder.profileIv = (ImageView) v.findViewById(R.id.userimage);
            holder.messageTv = (TextView) v.findViewById(R.id.message);
            holder.followBtn = (Button) v.findViewById(R.id.follow_btn);
            holder.unfollowBtn = (Button) v.findViewById(R.id.unfollow_btn);
            holder.dataWrapper = v.findViewById(R.id.data_wrapper);
            // Click listeners are attached only at inflation; the data they act on travels in view
            // tags that makeCell rewrites on every bind.
            holder.dataWrapper.setOnClickListener(onProfileClick);

            holder.profileIvNoBg = (ImageView) v.findViewById(R.id.userimage_nobg);
            holder.messageTvNoBg = (TextView) v.findViewById(R.id.message_nobg);
            holder.dataWrapperNoBg = v.findViewById(R.id.data_wrapper_nobg);

            holder.dataWrapperNoBg.setOnClickListener(onProfileClick);
            holder.followBtn.setOnClickListener(onFollowClick);
            holder.unfollowBtn.setOnClickListener(onFollowClick);

            v.setTag(holder);
        } else {
            v = (RelativeLayout) pConvertView;
            holder = (NotificationHolder) v.getTag();
        }

        // setup the cell
        makeCell(holder, pPosition);

        // if scrolled down, load more notifications
        if (pPosition == this.dataSource.length() - 4) {
            // With 30 notifications, binding position 26 (30 - 4) calls loadMoreData.
            if (_listener != null)
                _listener.loadMoreData();
        }

        return v;
    }

    // METHODS

    private void makeCell(NotificationHolder pHolder, int pPosition) {
        // get notification
        JSONObject notif = (JSONObject) this.getItem(pPosition);
        String userImage = null;

        // get the image_small user url
        userImage = getUserImage(notif);

        // use the postcard layout if the notification has a postcard
        try {
            // getJSONObject throws when "postcard" is absent or not an object, and getString below
            // throws when it lacks "image_large"; either way the catch builds the plain layout
            // instead.
            JSONObject postcard = notif.getJSONObject("postcard");
            pHolder.postcardIv.setTag(postcard.getString("image_large"));
            HPImageCache.instance().displayImage(pHolder.postcardIv, R.drawable.transparent);

            // set small user image
            pHolder.dataWrapper.setVisibility(View.VISIBLE);
            pHolder.dataWrapperNoBg.setVisibility(View.GONE);

            if (userImage != null) {
                pHolder.profileIv.setTag(userImage);
                HPImageCache.instance().displayImage(pHolder.profileIv);
            } else
                pHolder.profileIv.setImageBitmap(null);

            // Clears the other layout's image so a recycled cell shows no stale face there.
            pHolder.profileIvNoBg.setImageBitmap(null);

            pHolder.messageTv.setText(Html.fromHtml(getMessage(notif)));
            // The user id in this tag is what onProfileClick opens.
            pHolder.dataWrapper.setTag(getUserId(notif));
        } catch (JSONException e) {
            // Clears both the tag and the bitmap so a recycled postcard cell keeps no old postcard
            // image.
            pHolder.postcardIv.setTag(null);
            pHolder.postcardIv.setImageBitmap(null);

            pHolder.dataWrapper.setVisibility(View.GONE);
            pHolder.dataWrapperNoBg.setVisibility(View.VISIBLE);

            if (userImage != null) {
                pHolder.profileIvNoBg.setTag(userImage);
                HPImageCache.instance().displayImage(pHolder.profileIvNoBg);
            } else
                pHolder.profileIvNoBg.setImageBitmap(null);

            pHolder.profileIv.setImageBitmap(null);

            pHolder.messageTvNoBg.setText(Html.fromHtml(getMessage(notif)));
            pHolder.dataWrapperNoBg.setTag(getUserId(notif));
        }

        // set following button status and data
        try {
            // Other kinds are thrown to the catch, which hides both buttons; tags are only set for
            // "new_follow" cells.
            if (findType(notif).equalsIgnoreCase("new_follow")) {
                // A follow notification without a "follower" object or its "id" also throws and
                // lands in the catch, which hides both buttons.
                JSONObject follower = notif.getJSONObject("follower");
                String followerId = follower.getString("id");

                pHolder.followBtn.setTag(followerId);
                pHolder.unfollowBtn.setTag(followerId);

                // Shows unfollow when the follower is already a friend and follow otherwise, the
                // same test onFollowClick uses to choose its mode.
                if (HPJSONUtils.containsObject(HPSessionData.instance().getMyFriendsIds(), followerId)) {
                    pHolder.followBtn.setVisibility(View.GONE);
                    pHolder.unfollowBtn.setVisibility(View.VISIBLE);
                } else {
                    pHolder.unfollowBtn.setVisibility(View.GONE);
                    pHolder.followBtn.setVisibility(View.VISIBLE);
                }
            } else
                throw new JSONException("Not a follow notification");
        } catch (JSONException e) {
            // this is not a follow notification: a recycled cell keeps no follow buttons
            pHolder.followBtn.setVisibility(View.GONE);
            pHolder.unfollowBtn.setVisibility(View.GONE);
        }

    }

    private String getUserImage(JSONObject pNotification) {
        // Returns the first image found in this order: tagger image_small, comment user_image,
        // follower image_small, liker image_small, postcard user_image, or null if none. An object
        // present without its field falls through to the next key, so a notification with both
        // "liker" and "postcard" yields the liker's image.
        String userImage = null;

        try {
            userImage = pNotification.getJSONObject("tagger").getString("image_small");
        } catch (JSONException e) {
            try {
                userImage = pNotification.getJSONObject("comment").getString(
                        "user_image");
            } catch (JSONException e1) {
                try {
                    userImage = pNotification.getJSONObject("follower").getString(
                            "image_small");
                } catch (JSONException e2) {
                    try {
                        userImage = pNotification.getJSONObject("liker").getString(
                                "image_small");
                    } catch (JSONException e3) {
                        try {
                            userImage = pNotification.getJSONObject("postcard")
                                    .getString("user_image");
                        } catch (JSONException e4) {
                            // nothing, couldn't find the image
                        }
                    }
                }
            }
        }
        return userImage;
    }

    private String getUserId(JSONObject pNotification) {
        // Uses the same search order as getUserImage with the fields tagger id, comment user_id,
        // follower id, liker id and postcard user_id; the postcard fallback gives the postcard
        // owner's id, and null comes back if nothing matches.
        String userId = null;

        try {
            userId = pNotification.getJSONObject("tagger").getString("id");
        } catch (JSONException e) {
            try {
                userId = pNotification.getJSONObject("comment").getString("user_id");
            } catch (JSONException e1) {
                try {
                    userId = pNotification.getJSONObject("follower").getString("id");
                } catch (JSONException e2) {
                    try {
                        userId = pNotification.getJSONObject("liker").getString("id");
                    } catch (JSONException e3) {
                        try {
                            userId = pNotification.getJSONObject("postcard").getString(
                                    "user_id");
                        } catch (JSONException e4) {
                            // nothing, couldn't find the user id
                        }
                    }
                }
            }
        }
        return userId;
    }

    private String getMessage(JSONObject pNotification) {
        String notifStr = "";
        JSONObject source;

        // check if this is a 1000 view hit
        try {
            // The fixed kinds are checked first and return their constant message before any
            // source object is examined; a missing kind just skips each check.
            if (pNotification.getString("kind").equalsIgnoreCase("postcard_1000th_view")) {
                return MSG_POSTCARD_1000_VIEW;
            }
        } catch (JSONException e) {
            // nothing, this notification has no kind
        }

        // check if this is a popular message hit
        try {
            if (pNotification.getString("kind").equalsIgnoreCase("postcard_popular")) {
                return MSG_POSTCARD_POPULAR;
            }
        } catch (JSONException e2) {
            // nothing, this notification has no kind
        }

        // continue
        try {
            // Tries tagger, comment, follower and liker in turn, with no postcard fallback, so an
            // unmatched notification returns "". For example, a liker whose first_name is X gives
            // "<b>X</b> liked your postcard."
            source = pNotification.getJSONObject("tagger");
            notifStr = String.format(MSG_NEW_TAG, source.getString("first_name"));
        } catch (JSONException e) {
            try {
                source = pNotification.getJSONObject("comment");
                notifStr = String.format(MSG_NEW_COMMENT, source.getString("body"));
            } catch (JSONException e1) {
                try {
                    source = pNotification.getJSONObject("follower");
                    notifStr = String.format(MSG_NEW_FOLLOW, source
                            .getString("first_name"));
                } catch (JSONException e2) {
                    try {
                        source = pNotification.getJSONObject("liker");
                        notifStr = String.format(MSG_NEW_LIKE, source
                                .getString("first_name"));
                    } catch (JSONException e3) {
                        // nothing, invalid notif
                    }
                }
            }
        }
        return notifStr;
    }

    public String findType(int pPosition) {

        String type = "";
        try {
            // Returns "" when the kind cannot be read; callers compare the result ignoring case.
            type = dataSource.getJSONObject(pPosition).getString("kind");
        } catch (JSONException e) {
        }
        return type;
    }

    public String findType(JSONObject pNotification) {
        String type = "";

        try {
            // Used by makeCell; a missing kind yields "", which matches no type.
            type = pNotification.getString("kind");
        } catch (JSONException e2) {

        }
        return type;
    }
}
