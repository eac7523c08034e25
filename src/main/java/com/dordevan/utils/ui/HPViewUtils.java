package com.dordevan.utils.ui;

import android.content.Context;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class HPViewUtils {

	/**
	 * Turns a size given in design pixels (at density 1) into device pixels.
	 */
	public static int dpToPx(Context ctx, float dp) {
		return (int)(dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Tiled backgrounds can lose their repeat mode, so it is set again. Null views are ignored.
	 */
	public static void fixBackgroundRepeat(View v) {
		if (v == null) return;
		Drawable bg = v.getBackground();
		if (bg instanceof BitmapDrawable) {
			BitmapDrawable bmp = (BitmapDrawable)bg;
			bmp.mutate();
			bmp.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		}
	}
}
