/*
 * Lists search results where each item wraps its data under a "Postcard", "User" or "Place" key.
 * getView reuses rows through a holder stored in the view's tag, and makeResult unwraps the item
 * and fills a title and a preview image. Title and image are taken from whichever known keys
 * exist, with later keys overriding earlier ones. findType reports which kind of result an item
 * is.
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

public class SearchAdapter extends JSONAdapter
{
	public SearchAdapter(Activity activity)
	{
		super(activity);
	}
	
	private static class SearchViewHolder
	{
		public ImageView previewIv;
		public TextView resultTv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		SearchViewHolder holder;

		if (view == null)
		{
			view = inflater.inflate(R.layout.search_list_cell, parent, false);

			holder = new SearchViewHolder();
			holder.previewIv = (ImageView) view.findViewById(R.id.preview);
			holder.resultTv = (TextView) view.findViewById(R.id.result);

			view.setTag(holder);
		}
		else
		{
			holder = (SearchViewHolder) view.getTag();
		}

		makeResult(holder, position);
		
		return view;
	}
	
	private void makeResult(SearchViewHolder holder, int position)
	{		
		JSONObject result = findResult(position);
		
		String resultTitle = findTitle(result);
		String resultImage = findImage(result);
		
		// The image cache loads the URL kept in the ImageView's tag.
		holder.previewIv.setTag(resultImage);
		HPImageCache.instance().displayImage(holder.previewIv);
		
		holder.resultTv.setText(resultTitle);		
	}
	
	private JSONObject findResult(int position)
	{
		JSONObject result = (JSONObject) getItem(position);
		
		// The lookups are chained: after unwrapping "Postcard", the "User" lookup runs on the
		// inner object, so {"Postcard":{...}} yields the inner postcard. An item with none of the
		// keys is returned as is.
		try { result = result.getJSONObject("Postcard"); } catch (JSONException e) { }
		try { result = result.getJSONObject("User"); } catch (JSONException e) { }
		try { result = result.getJSONObject("Place"); } catch (JSONException e) { }

		return result;
	}
	
	public String findType(int position)
	{
		JSONObject result = (JSONObject) getItem(position);
		
		String type;
		
		// Checked in order Postcard, User, Place; an item with none of them gives an empty string.
		try 
		{ 
			result.getJSONObject("Postcard"); 
			type = "SEARCH_RESULT_POSTCARD";
		}
		catch (JSONException e)
		{
			try 
			{ 
				result.getJSONObject("User"); 
				type = "SEARCH_RESULT_USER";
			}
			catch (JSONException e1)
			{
				try 
				{ 
					result.getJSONObject("Place"); 
					type = "SEARCH_RESULT_PLACE";
				}
				catch (JSONException e2)
				{
					type = "";
				}
			}
		}

		return type;
	}
	
	private String findTitle(JSONObject result)
	{
		String title = "";
		
		// Each found key overwrites the previous one, so "name" wins over "note", which wins over
		// "one_line_place_info", and so on; if none exist the title is empty.
		try { title = result.getString("user_name"); } catch (JSONException e) { }
		try { title = result.getString("one_line_place_info"); } catch (JSONException e) { }
		try { title = result.getString("note"); } catch (JSONException e) { }
		try { title = result.getString("name"); } catch (JSONException e) { }
		
		return title;	
	}
	
	private String findImage(JSONObject result)
	{
		String image = "";
		
		// As with titles, the last key present wins, so "image_large" is preferred over "image".
		try { image = result.getString("icon_url"); } catch (JSONException e) { }
		try { image = result.getString("user_image"); } catch (JSONException e) { }
		try { image = result.getString("image"); } catch (JSONException e) { }
		try { image = result.getString("image_large"); } catch (JSONException e) { }
		
		return image;	
	}
}
