/*
 * Keeps one lazily created instance that loads Typefaces from the app's assets and caches them by
 * path, so each font file is read only once.
 */
package com.dordevan.utils.ui;

import android.graphics.Typeface;

import com.dordevan.HPApplication;

import java.util.HashMap;

public class HPFontUtils {

	private static HPFontUtils instance = null;
	public HashMap<String,Typeface> fontCache = new HashMap<String,Typeface>();
	
	private HPFontUtils() {}
	
	public static HPFontUtils instance() {
		if (instance == null ) {
			instance  = new HPFontUtils();
		}
		return instance;
	}
	
	public Typeface getTypeface(String fontName) {
		// The cache key is the full asset path, so "Pictos.otf" is stored and looked up as
		// "fonts/Pictos.otf".
		fontName = "fonts/" + fontName;
		Typeface typeFace = fontCache.get(fontName);
		if (typeFace == null) {
			typeFace = Typeface.createFromAsset(HPApplication.context().getAssets(), fontName);
			fontCache.put(fontName, typeFace);
		}
		return typeFace;
	}
	
	public Typeface getPictos() {
		return getTypeface("Pictos.otf");
	}
	
}
