/*
 * Action bar for a place: it shows the place text as HTML and its image through the shared image
 * cache, and opens a map app at the stored coordinates when the name is tapped. init must run
 * before setInfo, setImageUrl or showBackButton, as they use the views it looks up.
 */
package com.dordevan.ui.actionbar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.utils.image.HPImageCache;

public class HPActionBarPlaceProfile extends HPActionBar {
	public String placeId;
	public String latLng = "";
	public String placename = "";
	public String info;
	public String imageUrl;
	private TextView _placenameTv;
	private ImageView _placeimageIv;
	
	public HPActionBarPlaceProfile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HPActionBarPlaceProfile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HPActionBarPlaceProfile(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
		_placenameTv = (TextView) findViewById(R.id.placename);
		_placenameTv.setOnClickListener(onAddressClick);
		
		_placeimageIv = (ImageView) findViewById(R.id.placeimage);
	}
	
	/**
	 * Only stores the id; nothing in this class reads it.
	 */
	public void placeId(final String id) {
		this.placeId = id;
	}
	
	/**
	 * The text is parsed as HTML, so markup in info becomes styled text.
	 */
	public void setInfo(final String info) {
		this.info = info;
		_placenameTv.setText(Html.fromHtml(info));
	}
	
	/**
	 * Stores the URL as the view's tag before asking the image cache to fill that view, showing a
	 * loading placeholder meanwhile.
	 */
	public void setImageUrl(final String url) {
		this.imageUrl = url;
		_placeimageIv.setTag(url);
		HPImageCache.instance().displayImage(_placeimageIv, R.drawable.postcard_loading_sm);
	}
	
	public void setLatLng(final String latlng) {
		this.latLng = latlng;
	}
	
	public void setPlacename(final String name) {
		this.placename = name;
	}
	
	@Override
	public void showBackButton(OnClickListener listener) {
		super.showBackButton(listener);
		_placeimageIv.setOnClickListener(listener);
	}
	
	/**
	 * Builds a geo URI from the stored values, which must be set before a tap: latLng "40.7,-74.0"
	 * and name "Cafe Rio" give "geo:40.7,-74.0?q=40.7,-74.0 (Cafe Rio)", with spaces left
	 * unencoded.
	 */
	private OnClickListener onAddressClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent addressIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%s?q=%s (%s)", latLng, latLng, Uri.encode(placename, " "))));
			getContext().startActivity(addressIntent);
		}
	};
}
