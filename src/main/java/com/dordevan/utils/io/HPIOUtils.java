/*
 * Both text readers pass their stream to readText, which collects every byte before decoding the
 * whole as UTF-8, so a multi-byte character split across two 8 KB reads still decodes whole;
 * writeTextFile encodes as UTF-8 too, so a written file reads back unchanged.
 */
package com.dordevan.utils.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordevan.HPApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text files (pending uploads) and assets (themes). The readers return "" (text) or null (image)
 * when a file can't be read.
 */
public class HPIOUtils {

	public static String loadTextFile(File file) {
		try {
			return readText(new FileInputStream(file));
		} catch (IOException e) {
			return "";
		}
	}

	public static String loadTextFile(String assetPath) {
		try {
			return readText(HPApplication.context().getAssets().open(assetPath));
		} catch (IOException e) {
			return "";
		}
	}

	public static void writeTextFile(String path, String contents) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			// The stream is closed in finally, so a failed write does not leave the file handle
			// open.
			out.write(contents.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static Bitmap loadImage(String assetPath) {
		try {
			InputStream in = HPApplication.context().getAssets().open(assetPath);
			// decodeStream returns null for bytes that aren't an image, so callers get null here
			// as well as on a read failure.
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (IOException e) {
			return null;
		}
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		} finally {
			// The stream is closed here, not by the callers, so both readers release it whether or
			// not reading fails.
			in.close();
		}
		return out.toString("UTF-8");
	}
}
