/*
 * Horizontal list of theme previews read from themes/themes.json. onFinishInflate parses the file
 * into _themes, gives that array to a CreateThemeAdapter and binds the adapter to the theme_drawer
 * HorizontalListView. Tapping a cell looks up the same array by position and broadcasts
 * "CHANGED_THEME" with the theme's id in "EXTRA_THEME". Because adapter and listener share
 * _themes, a cell's position always names the same theme in both.
 */
package com.dordevan.activity.create.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.devsmart.android.ui.HorizontalListView;
import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.utils.io.HPIOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A horizontal scrolling list for loading theme filters
 * 
 *
 */
public class CreateThemesBar extends LinearLayout {

	/**
	 * Parsed once per inflation, and stays null if the JSON does not parse.
	 */
	private JSONArray _themes;
	private CreateThemeAdapter _themeAdapter;
	
	private HorizontalListView _themeListView;
	
	private ImageView _themeBtn;
	private ImageView _locationBtn;
	
	public CreateThemesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	/**
	 * Only available via programmatic creation
	 * @param context
	 */
	public CreateThemesBar(Context context) {
		super(context);
		
		init();
	}
	
	private void init() {
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// A JSONException is swallowed here, so _themes stays null and that null is what
		// setDataSource receives.
		try {
			_themes = new JSONArray(HPIOUtils.loadTextFile("themes/themes.json"));
		} catch (JSONException e) {
			
		}
		// The adapter takes an Activity, so this bar must be hosted by one.
		_themeAdapter = new CreateThemeAdapter((Activity)getContext());
		_themeAdapter.setDataSource(_themes);
		
		_themeListView = (HorizontalListView)findViewById(R.id.theme_drawer);
		_themeListView.setAdapter(_themeAdapter);
		_themeListView.setHorizontalScrollBarEnabled(false);
		_themeListView.setVerticalScrollBarEnabled(false);
		_themeListView.setOnItemClickListener(onThemeClick);
		
		// Tells the list to rebuild its cells from the data source set above.
		_themeAdapter.notifyDataSetChanged();
	}
	
	//////////////////////////////////////////////////////////////
	// Callbacks
	//////////////////////////////////////////////////////////////
	private AdapterView.OnItemClickListener onThemeClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			try {
				// The position indexes _themes directly, matching the adapter's order: tapping the
				// third cell reads _themes[2].
				JSONObject theme = _themes.getJSONObject(position);
				
				Intent intent = new Intent("CHANGED_THEME");
				intent.putExtra("EXTRA_THEME", theme.getString("id"));
				// Sent through the application context, so any receiver registered for
				// "CHANGED_THEME" gets the theme id string.
				HPApplication.context().sendBroadcast(intent);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};
	
}
