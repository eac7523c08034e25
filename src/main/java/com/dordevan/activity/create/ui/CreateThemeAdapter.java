package com.dordevan.activity.create.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordevan.R;
import com.dordevan.adapters.list.JSONAdapter;
import com.dordevan.utils.io.HPIOUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateThemeAdapter extends JSONAdapter {

	private static class ThemeViewHolder {
		public ImageView previewIv;
	}
	
	public CreateThemeAdapter(Activity context) {
		super(context);
		
	}
	
	/**
	 * Reuses convertView and its tagged holder, so a recycled row skips inflation and
	 * findViewById.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ThemeViewHolder holder;
		
		if(row == null) {
			// We don't have a row template yet; inflate it
			row = inflater.inflate(R.layout.create_theme_cell, parent, false);
			
			// Now that we have a view to work with, find all the
			// subviews
			holder = new ThemeViewHolder();
			holder.previewIv = (ImageView) row.findViewById(R.id.themepreview);
			
			// Tag the row with the view holder we created to avoid having to do
			// this again next time.
			row.setTag(holder);
		} else {
			// If we already have a row template, recycle it
			holder = (ThemeViewHolder) row.getTag();
		}
		
		
		// This is the theme object
		String themeId = "";
		// Items must be JSONObjects with an "id" and a "name"; a missing field is only logged and
		// the row is still returned.
		JSONObject theme = (JSONObject) getItem(position);
		
		try {
			// Get the theme's id, which names its preview image
			themeId = theme.getString("id");
			theme.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Prepare the local filename and load it
		String imagePath = String.format("themes/%s/%s_icon.jpg", themeId, themeId);
		holder.previewIv.setImageBitmap(HPIOUtils.loadImage(imagePath));
		
		return row;
	}
	
}
