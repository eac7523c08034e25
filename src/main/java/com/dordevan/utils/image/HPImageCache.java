package com.dordevan.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.dordevan.HPApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the image whose URL is held in an ImageView's tag. Images are kept in memory and on disk
 * (under the app's cache dir), and downloaded off the UI thread when in neither.
 */
public class HPImageCache {
	private static HPImageCache _instance;

	private LruCache<String, Bitmap> _memoryCache;
	private ExecutorService _executor = Executors.newFixedThreadPool(3);
	private Handler _handler = new Handler(Looper.getMainLooper());

	public static synchronized HPImageCache instance() {
		if (_instance == null) _instance = new HPImageCache();
		return _instance;
	}

	private HPImageCache() {
		// An eighth of the heap, counted in bytes
		_memoryCache = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	private static File diskDir() {
		File dir = new File(HPApplication.context().getCacheDir(), "images");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	public static void clearDiskCache() {
		File[] files = diskDir().listFiles();
		if (files == null) return;
		for (File f : files) f.delete();
	}

	/**
	 * Drops the memory cache. Bitmaps are not recycled, since views may still draw them.
	 */
	public synchronized void clearCache() {
		_memoryCache.evictAll();
	}

	public void displayImage(ImageView view) {
		displayImage(view, 0);
	}

	public void displayImage(final ImageView view, int placeholderResId) {
		final String url = String.valueOf(view.getTag());

		Bitmap bmp;
		synchronized (this) {
			bmp = _memoryCache.get(url);
		}
		if (bmp != null) {
			view.setImageBitmap(bmp);
			return;
		}

		if (placeholderResId != 0) view.setImageResource(placeholderResId);
		else view.setImageDrawable(null);

		// Empty, "null" and other non-URL tags keep the placeholder
		if (!url.startsWith("http://") && !url.startsWith("https://")) return;

		_executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null) return;
				synchronized (HPImageCache.this) {
					_memoryCache.put(url, loaded);
				}
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// A recycled row may want another image by now
						if (url.equals(String.valueOf(view.getTag()))) view.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		try {
			File file = new File(diskDir(), new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16));
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
					File tmp = new File(file.getPath() + ".tmp");
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
					out.close();
					in.close();
					tmp.renameTo(file);
				} finally {
					conn.disconnect();
				}
			}
			Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
			if (bmp == null) file.delete();
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}
}
