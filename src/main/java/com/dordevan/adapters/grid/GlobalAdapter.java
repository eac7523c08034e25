/*
 * Shows a JSON array of postcards two per grid row. getCount halves the array length, and getView
 * binds array items 2n and 2n+1 to a row's two image views, storing each item's array index in the
 * view's altTag. A tap maps back to the postcard through that index and starts a details activity
 * with the postcard serialized as a JSON string. The tap comes either through the per-image
 * listener, attached only when restricted is set at inflation, or through the row listener from
 * getPostcardClick. When binding reaches a set point near the array's end, the GridAdapterListener
 * is asked for more data.
 */
package com.dordevan.adapters.grid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.postcard.RestrictedPostcardDetailsActivity;
import com.dordevan.adapters.list.JSONAdapter;
import com.dordevan.ui.HPImageView;
import com.dordevan.utils.ui.HPViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalAdapter extends JSONAdapter {
    /**
     * Optional; while it is null, binding near the end of the array requests nothing.
     */
    protected GridAdapterListener _listener = null;

    /**
     * Read when a row view is inflated and again on each image tap: views inflated while it was
     * false carry no image click listener, and a later change does not add one to recycled views.
     */
    public boolean restricted = false;

    private View.OnClickListener onImageClick = new View.OnClickListener() {
        public void onClick(View pView) {
            try {
                // altTag holds the array index written by getView, so a tap on the right image of
                // row 3 reads item 7.
                JSONObject iPost = dataSource.getJSONObject((Integer) ((HPImageView) pView).altTag);
                // The restricted flag, read at tap time, picks which details activity opens for
                // the same postcard data.
                Intent i = new Intent(HPApplication.context(),
                        restricted ? RestrictedPostcardDetailsActivity.class : PostcardDetailsActivity.class);

                i.putExtra("EXTRA_POSTCARD_JSON", iPost.toString());
                pView.getContext().startActivity(i);
            } catch (JSONException e) {
            }
        }
    };


    private static class GlobalViewHolder {
        public HPImageView postcard1Iv;
        public HPImageView postcard2Iv;
    }

    public GlobalAdapter(Activity pActivity) {
        super(pActivity);
    }

    public GridAdapterListener getListener() {
        return _listener;
    }

    public void setListener(GridAdapterListener pListener) {
        _listener = pListener;
    }

    public int getCount() {
        // A null dataSource reports zero rows, so the grid draws nothing before data arrives.
        if (dataSource == null)
            return 0;

        // Rounded up: 7 postcards give 4 rows, the last with an empty right half.
        return (dataSource.length() + 1) / 2;
    }

    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        // setup the view
        GlobalViewHolder holder;
        // A convert view is reused only if its tag is a GlobalViewHolder, compared by class name;
        // any other view is replaced by a fresh inflation.
        View v = pConvertView;

        // try to reuse recycled view, otherwise create new
        if (v != null && v.getTag() != null
                && v.getTag().getClass().getName().equalsIgnoreCase(GlobalViewHolder.class.getName()))
            holder = (GlobalViewHolder) v.getTag();
        else {
            // setup new view
            v = inflater.inflate(R.layout.global_list_cell, pParent, false);

            // save subviews in holder
            holder = new GlobalViewHolder();
            // Listeners are attached only here, once per inflated view, so rebinding a recycled
            // row neither adds nor removes them.
            holder.postcard1Iv = (HPImageView) v.findViewById(R.id.img1);

            if (restricted)
                holder.postcard1Iv.setOnClickListener(onImageClick);

            holder.postcard2Iv = (HPImageView) v.findViewById(R.id.img2);

            if (restricted)
                holder.postcard2Iv.setOnClickListener(onImageClick);

            v.setTag(holder);
        }

        // keep the cell background tiled instead of stretched
        HPViewUtils.fixBackgroundRepeat(v);

        // calculate relative position
        int index = pPosition * 2;

        // set postcard data and load its image
        try {
            JSONObject post = (JSONObject) this.getItem(index);
            holder.postcard1Iv.setTag(post.get("image_large"));
            // The whole-array index 2n, read back by onImageClick; the right image gets 2n + 1
            // below.
            holder.postcard1Iv.altTag = index;
            imageCache.displayImage(holder.postcard1Iv, R.drawable.postcard_loading_sm);

            // The right half of a last odd row has no postcard: it shows nothing.
            post = (JSONObject) this.getItem(index + 1);
            holder.postcard2Iv.setTag(post == null ? null : post.get("image_large"));
            holder.postcard2Iv.altTag = index + 1;
            imageCache.displayImage(holder.postcard2Iv, post == null ? 0 : R.drawable.postcard_loading_sm);
        } catch (JSONException e) {
            // The JSONException is printed and binding stops there, but the load-more check below
            // still runs for this row.
            e.printStackTrace();
        }

        // autoscroll request in a 4 item margin in the underlying list
        if (index == this.dataSource.length() - 4) {
            // With 20 postcards, row 8 binds index 16 = 20 - 4 and calls loadMoreData, unless the
            // listener reports that all data is loaded.
            if (_listener != null && !_listener.loadedAllData())
                _listener.loadMoreData();
        }

        return v;
    }

    /**
     * Maps the AdapterView row n to its first postcard, array index 2n. It always opens the
     * unrestricted details screen.
     */
    public AdapterView.OnItemClickListener getPostcardClick(final Activity pActivity) {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition,
                    long pId) {
                try {
                    JSONObject iPost = dataSource.getJSONObject(pPosition * 2);
                    Intent i = new Intent(HPApplication.context(), PostcardDetailsActivity.class);

                    i.putExtra("EXTRA_POSTCARD_JSON",
                            iPost.toString());
                    pActivity.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
