/*
 * Lists the upload files waiting in the service's pending folder as rows, each with a decoded
 * preview image, a status line and a cancel button. checkForPendingUploads rescans the folder into
 * _pendingUploads and clears bitmapCache, whose entries match rows by position, so the two lists
 * must be rebuilt together. getView decodes each file's "image" field once and caches it at that
 * row's index. The cancel button deletes its row's file and rescans the folder. When no files are
 * pending, one shared empty-message row stands in for the list.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.factory.GeneralViewFactory;
import com.dordevan.service.HipsterService;
import com.dordevan.utils.io.HPIOUtils;
import com.dordevan.utils.ui.HPViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingUploadsAdapter extends BaseAdapter {
	
	// MARK: -
	// MARK: Private Variables
	private LayoutInflater inflater;
	/**
	 * Built on first need and then reused, so every empty state returns the same view instance.
	 */
	private View _emptyCell;
	
	// MARK: -
	// MARK: Public Variables
	public List<Bitmap> bitmapCache = new ArrayList<Bitmap>();
	
	// MARK: -
	// MARK: Data Source
	private List<File> _pendingUploads = new ArrayList<File>();
	
	public PendingUploadsAdapter(Activity activity){
		inflater = LayoutInflater.from(activity);
		checkForPendingUploads();
	}
	
	/**
	 * The cache is cleared first because positions may point at different files after the rescan.
	 * If the folder does not exist, the list keeps its old contents and no change is signalled.
	 */
	public void checkForPendingUploads(){
		bitmapCache.clear();
		File pendingUploadsFolder = new File( HipsterService.getPendingJSONFolder() );
		if (pendingUploadsFolder.exists()) {
			File[] pendingUploadsArray = pendingUploadsFolder.listFiles();
			// The LinkedHashSet drops repeated entries but keeps listing order, and that order is
			// then reversed; e.g. a listing of a, b, c gives rows c, b, a.
			Set<File> uniqueUploads = new LinkedHashSet<File>(Arrays.asList(pendingUploadsArray));
			_pendingUploads.clear();
			_pendingUploads.addAll(uniqueUploads);
			Collections.reverse(_pendingUploads);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		int retVal = _pendingUploads.size();
		// An empty list still reports one row so that the empty-message cell can be shown.
		if(retVal == 0){
			retVal += 1;
		}
		return retVal;
	}

	@Override
	public Object getItem(int position) {
		return _pendingUploads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private static class PendingViewHolder {
		public ImageView postcardIv;
		public View status;
		public TextView statusTv;
		public Button cancelBt;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View cellView = convertView;
		PendingViewHolder viewHolder;
		
		if(_pendingUploads.size() == 0 && position == 0){
			if(_emptyCell == null){
				_emptyCell = GeneralViewFactory.listview_Empty(parent.getContext(), R.string.list_pending_empty);
			}
			cellView = _emptyCell;
			//extra views just need nulled tag property so that they don't try to be recycled.
			cellView.setTag(null);
		} else {
			// A view is reused only when its tag is this adapter's holder; the empty cell, whose
			// tag is null, and views of other cell types are inflated fresh.
			if(cellView == null || cellView.getTag() == null || !cellView.getTag().getClass().getName().equalsIgnoreCase(PendingViewHolder.class.getName())){
				cellView = inflater.inflate(R.layout.pending_list_cell, parent, false);
				
				viewHolder = new PendingViewHolder();
				viewHolder.postcardIv = (ImageView) cellView.findViewById(R.id.postcard);
				viewHolder.status = cellView.findViewById(R.id.status);
				viewHolder.statusTv = (TextView) cellView.findViewById(R.id.status_txt);
				viewHolder.cancelBt = (Button) cellView.findViewById(R.id.cancel_btn);
				
				viewHolder.cancelBt.setOnClickListener(onCancelClick);
				
				cellView.setTag(viewHolder);
			} else {
				viewHolder = (PendingViewHolder) cellView.getTag();
			}
			HPViewUtils.fixBackgroundRepeat(cellView);
			
			// Row 0 is labelled as the active upload and every later row as queued.
			if( position == 0 ){
				viewHolder.statusTv.setText("Upload in progress...");
			} else {
				viewHolder.statusTv.setText("Uploading soon");
			}
			// The cancel handler reads the row's file back from this tag.
			viewHolder.cancelBt.setTag(_pendingUploads.get(position));
			
			// The cached bitmap is used only when the cache reaches this index and the entry there
			// is non-null.
			if( bitmapCache.size() > position && bitmapCache.get(position) != null ) {
				viewHolder.postcardIv.setImageBitmap(bitmapCache.get(position));
			} else {
				try {
					JSONObject JSONImageObject = new JSONObject(HPIOUtils.loadTextFile( _pendingUploads.get(position) ) );
					byte[] decodedString = Base64.decode(JSONImageObject.getString("image"), Base64.DEFAULT);
					BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			   		// Sample size 2 halves each side, so an 800x600 image decodes as 400x300, a
			   		// quarter of the pixels; RGB_565 stores 2 bytes per pixel.
			   		bmpFactoryOptions.inSampleSize= 2;
			   		bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			   		bmpFactoryOptions.inDensity = 0;
			   		bmpFactoryOptions.inPurgeable = true;
			   		bmpFactoryOptions.inInputShareable = true;
					Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, bmpFactoryOptions);
					viewHolder.postcardIv.setImageBitmap(decodedByte);
					while (bitmapCache.size() <= position) bitmapCache.add(null);
					bitmapCache.set(position, decodedByte);
				} catch (JSONException e) {
					// Malformed JSON or a missing "image" key leaves the row without a preview and
					// caches nothing, so decoding is tried again the next time the row is drawn.
					viewHolder.postcardIv.setImageBitmap(null);
				}
			}
		}
		
		return cellView;
	}
	

	// MARK: -
	// MARK: Cancel Button on item
	View.OnClickListener onCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the row's file, so a rescan that shifted the rows cannot point it at
			// another file. The second rescan then drops the deleted file and redraws.
			checkForPendingUploads();
			File cancelledUpload = (File) v.getTag();
			cancelledUpload.delete();
			checkForPendingUploads();
		}
	};
}
