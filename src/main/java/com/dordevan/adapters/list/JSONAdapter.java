/*
 * Base list adapter that serves rows from a JSONArray in dataSource, with subclasses supplying
 * getView. getCount, getItem and getItemId read dataSource directly, and setDataSource swaps it on
 * the UI thread before notifying observers. imageCache is a shared instance exposed to subclasses
 * that load row images.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dordevan.utils.image.HPImageCache;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONAdapter extends BaseAdapter {
	public HPImageCache imageCache = HPImageCache.instance();
	protected LayoutInflater inflater;
	
	public JSONArray dataSource;

	public JSONAdapter(Activity activity) {
		inflater = LayoutInflater.from(activity);
		dataSource = new JSONArray();
	}
	
	/**
	 * Leaves dataSource null, which getCount reports as zero rows until setDataSource runs.
	 */
	public JSONAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	public JSONArray getDataSource() {
		return dataSource;
	}

	/**
	 * The inflater's context is cast to Activity to post the swap, so an inflater built from
	 * another context type fails here.
	 */
	public void setDataSource(final JSONArray dataSource) {
		((Activity)inflater.getContext()).runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	JSONAdapter.this.dataSource = dataSource;
		    	JSONAdapter.this.notifyDataSetChanged();
		    }
		});
	}

	@Override
	public int getCount() {
		return (dataSource == null ? 0 : dataSource.length());
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		
		try {
			// An out-of-range position makes JSONArray.get throw, so null is returned instead.
			obj = dataSource.get(position);
		} catch (JSONException e) {}
		
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// implemented in the extending classes
		return null;
	}
}
