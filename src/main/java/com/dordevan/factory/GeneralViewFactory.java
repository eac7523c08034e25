/*
 * Inflates the shared list footer, empty-list message and loading views from their layouts with no
 * parent view, applying the background-repeat fix to the footer's background child and to the
 * whole empty view.
 */
package com.dordevan.factory;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dordevan.R;
import com.dordevan.utils.ui.HPViewUtils;

public class GeneralViewFactory {
	public static View listview_Footer(Activity context) {
		LayoutInflater l = context.getLayoutInflater();
		View footer = l.inflate(R.layout.multi_listview_footer, null);
		HPViewUtils.fixBackgroundRepeat(footer.findViewById(R.id.bg));

		return footer;
	}

	public static View listview_Empty(Context context, int message) {
		// The Context is cast to Activity, so any other kind of Context throws ClassCastException;
		// message is a string resource id passed to setText.
		LayoutInflater l = ((Activity) context).getLayoutInflater();

		View empty = l.inflate(R.layout.multi_listview_empty, null);
		((TextView) empty.findViewById(R.id.message)).setText(message);
		HPViewUtils.fixBackgroundRepeat(empty);

		return empty;
	}

	public static View multi_Loading(Activity context) {
		LayoutInflater l = context.getLayoutInflater();
		return l.inflate(R.layout.multi_loading, null);
	}
}
