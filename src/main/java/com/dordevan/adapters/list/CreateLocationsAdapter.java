/*
 * Renders nearby place rows from JSON objects, showing each place's icon, name and distance in
 * metres. Rows are recycled with a view holder, and the icon URL is handed to the image cache
 * through the image view's tag.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.utils.image.HPImageCache;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLocationsAdapter extends JSONAdapter {

    static private class LocationViewHolder {
        public ImageView placeIconIv;
        public TextView placeNameTv;
        public TextView placeDistanceTv;
    }

    public CreateLocationsAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        LocationViewHolder holder;

        //Holder Pattern
        if(v == null) {
            v = inflater.inflate(R.layout.create_location_cell, parent, false);
            holder = new LocationViewHolder();
            holder.placeIconIv = (ImageView) v.findViewById(R.id.place_icon);
            holder.placeNameTv = (TextView) v.findViewById(R.id.place_name);
            holder.placeDistanceTv = (TextView) v.findViewById(R.id.place_distance);
            v.setTag(holder);

        } else {
            holder = (LocationViewHolder) v.getTag();
        }

        // These defaults remain for every field after the first missing key, since getString and
        // getInt throw; a missing "icon_url" blanks all fields and the distance shows as "0m".
        String placename = "";
        String placeIcon = "";
        String placeId = "";
        int placeDistance = 0;
        JSONObject place = (JSONObject)getItem(position);

        try {
            placeIcon = place.getString("icon_url");
            placename = place.getString("name");
            placeId = place.getString("id");
            placeDistance = place.getInt("distance");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // displayImage receives only the view, so the URL must be in its tag before the call.
        holder.placeIconIv.setTag(placeIcon);
        HPImageCache.instance().displayImage(holder.placeIconIv);

        holder.placeNameTv.setText(placename);
        // A distance of 120 is shown as "120m".
        holder.placeDistanceTv.setText(String.format("%dm", placeDistance));

        return v;
    }
}
