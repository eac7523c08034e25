/*
 * Lists nearby places, each row showing a name, distance, postcard count and up to three postcard
 * thumbnails loaded through imageCache. When dataSource is empty, getCount reports one row and
 * getView returns a cached empty-state cell for it. Data rows recycle convertView through
 * PlaceViewHolder. getPlaceClick builds a click listener that opens PlaceProfileActivity with the
 * tapped place's JSON, assuming one header row above the data.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.multi.PlaceProfileActivity;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.utils.ui.HPViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyAdapter extends JSONAdapter {

	/**
	 * Built once by GeneralViewFactory on the first empty-list request and reused afterwards.
	 */
	private View _emptyCell = null;
	
	public NearbyAdapter(Activity parent) {
		super(parent);
	}

	@Override
	public int getCount() {
		// Reporting one row for an empty array makes room for the empty-state cell; for example 0
		// places gives 1 row, while 4 places gives 4.
		return (dataSource.length() == 0 ? 1 : dataSource.length());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if(dataSource.length() == 0 && position == 0){
			//show empty cell
			if(_emptyCell == null){
				_emptyCell = GeneralViewFactory.listview_Empty(parent.getContext(), R.string.list_nearby_empty);
			}
			// The null tag stops this cell from being cast to PlaceViewHolder if it returns as
			// convertView, so a nearby_cell is inflated in its place.
			_emptyCell.setTag(null);
			return _emptyCell;
		}
		
		PlaceViewHolder holder = null;
		
		// if there is a convert view, go get the holder
		if (view != null && view.getTag() != null) {
			holder = (PlaceViewHolder)view.getTag();
		} else {
			view = inflater.inflate(R.layout.nearby_cell, parent, false);
			
			holder = new PlaceViewHolder();
			holder.placeTv = (TextView)view.findViewById(R.id.title);
			holder.distanceTv = (TextView)view.findViewById(R.id.distance);
			holder.countTv = (TextView)view.findViewById(R.id.count);
			holder.postcards = (LinearLayout)view.findViewById(R.id.postcards);
			holder.pc1 = (ImageView)view.findViewById(R.id.pc1);
			holder.pc2 = (ImageView)view.findViewById(R.id.pc2);
			holder.pc3 = (ImageView)view.findViewById(R.id.pc3);
			
			view.setTag(holder);
		}
		
		HPViewUtils.fixBackgroundRepeat(view);
		// get the data object
		JSONObject jsonData = (JSONObject)getItem(position);
		
		String placeName = "";
		String image = "";
		int distance = 0;
		int postcardCount = 0;
		String placeId = "";
		
		// fill the holder with data based on the type
		try {
			placeName = jsonData.getString("name");
			distance = jsonData.getInt("distance");
			postcardCount = jsonData.getInt("postcards_count");
			
			String placeApiId = jsonData.optString("place_api_id", null);
			if (placeApiId == null) placeId = jsonData.getString("id"); 
			
			holder.placeTv.setText(placeName);
			// Distance is printed as a whole number with an "m" suffix, for example 250 becomes
			// "250m".
			holder.distanceTv.setText(String.format("%dm", distance));
			holder.countTv.setText(String.format("%d", postcardCount));
			
			// Clearing tags and images first stops a recycled row from showing another place's
			// thumbnails when this place has fewer than three postcards.
			holder.pc1.setTag("");
			holder.pc1.setImageDrawable(null);
			
			holder.pc2.setTag("");
			holder.pc2.setImageDrawable(null);
			
			holder.pc3.setTag("");
			holder.pc3.setImageDrawable(null);
			
			// Postcards are read by fixed index; with only two postcards, getJSONObject(2) throws,
			// so pc3 stays blank while pc1 and pc2 keep their images.
			JSONObject postcardObj = jsonData.getJSONArray("postcards").getJSONObject(0);
			image = postcardObj.getString("image_large");
			holder.pc1.setTag(image);
			imageCache.displayImage(holder.pc1, R.drawable.postcard_loading_sm);
			
			postcardObj = jsonData.getJSONArray("postcards").getJSONObject(1);
			image = postcardObj.getString("image_large");
			holder.pc2.setTag(image);
			imageCache.displayImage(holder.pc2, R.drawable.postcard_loading_sm);
			
			postcardObj = jsonData.getJSONArray("postcards").getJSONObject(2);
			image = postcardObj.getString("image_large");
			holder.pc3.setTag(image);
			imageCache.displayImage(holder.pc3, R.drawable.postcard_loading_sm);

		} catch (JSONException e) {
		} catch (Exception e) {
		}
		
		return view;
	}
	
    /**
     * Position 1 in the list maps to dataSource index 0 because of the header; tapping the header
     * gives index -1, which makes getJSONObject throw, so only the stack trace is printed.
     */
    public AdapterView.OnItemClickListener getPlaceClick(final Activity act) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // -1 because of the header
                JSONObject place;
                
                try {
                    place = dataSource.getJSONObject(position - 1);
                    
                    Intent placeDetails = new Intent(HPApplication.context(), PlaceProfileActivity.class);
                    // The place is passed as a JSON string, and the activity is started from the
                    // given Activity rather than the application context.
                    placeDetails.putExtra("EXTRA_PLACE_JSON", place.toString());
                    act.startActivity(placeDetails);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
	
	
	/**
	 * Caches a place row's views; postcards is looked up but not used elsewhere in this adapter.
	 */
	private static class PlaceViewHolder {
		public TextView placeTv;
		public TextView countTv;
		public TextView distanceTv;
		
		public LinearLayout postcards;
		public ImageView pc1;
		public ImageView pc2;
		public ImageView pc3;
	}
}
