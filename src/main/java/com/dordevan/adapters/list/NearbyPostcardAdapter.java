/*
 * Shows postcard thumbnails in a horizontal cell layout, with the row count capped through
 * minItems and maxItems. For each cell, the item's image_large path is set as the ImageView's tag
 * before imageCache.displayImage is called on that view.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordevan.R;
import com.dordevan.utils.ui.HPViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPostcardAdapter extends JSONAdapter {

    /**
     * Public limits that getCount reads on every call, so a change takes effect at the next
     * layout; with the defaults, lists are capped at 5 rows.
     */
    public int minItems = 3;
    public int maxItems = 5;

	public NearbyPostcardAdapter(Activity parent) {
		super(parent);
	}
	
	public NearbyPostcardAdapter(LayoutInflater inflater) {
		super(inflater);
	}

	@Override
	public int getCount() {
        /* Only display the first maxItems */
        if (maxItems < minItems && minItems < super.getCount()) {
            return minItems;
        }else{
            if (super.getCount() > maxItems) {
                return maxItems;
            } else {
                return super.getCount();
            }
        }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PostcardViewHolder holder = null;
		
		// if there is a convert view, go get the holder
		if (view == null) {
			view = inflater.inflate(R.layout.multi_horizontalpostcard_cell, parent, false);
			
			holder = new PostcardViewHolder();
			holder.previewIv = (ImageView)view.findViewById(R.id.postcard);
			
			view.setTag(holder);
		} else {
			holder = (PostcardViewHolder)view.getTag();
		}
		
		HPViewUtils.fixBackgroundRepeat(view);
		// get the data object
		JSONObject jsonData = (JSONObject)this.getItem(position);
		
		String imagePath = "";
		
		// fill the holder with data based on the type
		try {
			imagePath = jsonData.getString("image_large");
		} catch (JSONException e) {
			// On a missing image_large, the trace is printed and the initial imagePath is still
			// set as the tag below.
			e.printStackTrace();
		}
		
		holder.previewIv.setTag(imagePath);
		imageCache.displayImage(holder.previewIv);
		
		return view;
	}
	
	private static class PostcardViewHolder {
		public ImageView previewIv;
	}
}
