package com.dordevan.utils.image;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dordevan.HPApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scratch images of the create flow ("original" and "postcard"), kept as files under the app's
 * files dir, and the decoding of photos to a given size.
 */
public class HPImageUtils {

	private static File scratchDir() {
		File dir = new File(HPApplication.context().getFilesDir(), "scratch");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	private static File scratchFile(String name) {
		return new File(scratchDir(), name + ".png");
	}

	public static void cleanScratch() {
		File[] files = scratchDir().listFiles();
		if (files == null) return;
		for (File f : files) f.delete();
	}

	public static boolean getScratchExists(String name) {
		return scratchFile(name).exists();
	}

	public static Bitmap getScratchImage(String name) {
		return BitmapFactory.decodeFile(scratchFile(name).getPath());
	}

	public static void storeScratchImage(Bitmap bmp, String name) {
		try {
			FileOutputStream out = new FileOutputStream(scratchFile(name));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Photos kept for the user: the app's pictures dir, or its files dir without external storage.
	 */
	private static File photoFile(String prefix) {
		File dir = HPApplication.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) dir = new File(HPApplication.context().getFilesDir(), "photos");
		if (!dir.exists()) dir.mkdirs();
		return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
	}

	public static void storePostcardImage(byte[] jpegBytes) throws IOException {
		FileOutputStream out = new FileOutputStream(photoFile("postcard_"));
		out.write(jpegBytes);
		out.close();
	}

	/**
	 * Decodes a camera JPEG to width x height (see scale for crop), keeps a copy of the result at
	 * the given JPEG quality, and returns it.
	 */
	public static Bitmap storeCameraImage(byte[] jpegData, int quality, int width, int height, boolean crop) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);
		opts.inSampleSize = sampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		Bitmap bmp = scale(BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts), width, height, crop);

		try {
			FileOutputStream out = new FileOutputStream(photoFile("camera_"));
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	public static String getMediaPath(Activity activity, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) return null;
		String path = null;
		int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column >= 0 && cursor.moveToFirst()) path = cursor.getString(column);
		cursor.close();
		return path;
	}

	public static Bitmap imageFromUri(Uri uri, int width, int height) throws IOException {
		return imageFromUri(uri, width, height, false);
	}

	public static Bitmap imageFromUri(Uri uri, int width, int height, boolean crop) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = HPApplication.context().getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();

		opts.inSampleSize = sampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		in = HPApplication.context().getContentResolver().openInputStream(uri);
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		if (bmp == null) throw new IOException("Not an image: " + uri);

		return scale(bmp, width, height, crop);
	}

	public static Intent pickImageChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return Intent.createChooser(intent, "Choose a photo");
	}

	/**
	 * Largest power of two that keeps the decoded image at least width x height.
	 */
	private static int sampleSize(BitmapFactory.Options opts, int width, int height) {
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) sample *= 2;
		return sample;
	}

	/**
	 * With crop, the image fills exactly width x height and the centre is kept (a 4:3 photo loses
	 * its top and bottom to make a 3:2 postcard). Without, it is scaled to fit inside width x
	 * height and keeps its own shape.
	 */
	private static Bitmap scale(Bitmap src, int width, int height, boolean crop) {
		int w = src.getWidth();
		int h = src.getHeight();
		if (!crop) {
			float ratio = Math.min((float)width / w, (float)height / h);
			if (ratio >= 1) return src;
			return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
		}

		Rect from;
		if (w * height > h * width) {
			int cw = h * width / height;
			from = new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
		} else {
			int ch = w * height / width;
			from = new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, from, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}
}
