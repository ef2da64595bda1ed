package com.melvovio.app.utils.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.melvovio.app.utils.Converter;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into views, off the UI thread, through a file cache in the app's cache
 * directory.
 */
public class FastImageLoader {

	public interface LoadBitmapListener {
		void bitmapLoaded(Bitmap bitmap);
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final File cacheDir;

	public FastImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/** Where the URL's image is cached. */
	public String getPath(String url) {
		return new File(cacheDir, Converter.md5(url)).getPath();
	}

	/** The cached file of the URL, downloaded first when missing; null when that fails. */
	public File downloadIfNotExists(String url) {
		if (url == null || url.isEmpty()) return null;
		File file = new File(getPath(url));
		if (file.exists()) return file;
		File part = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			part = File.createTempFile(file.getName(), ".part", cacheDir);
			in = new URL(url).openStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			out.close();
			if (part.renameTo(file) || file.exists()) return file;
			part.delete();
			return null;
		} catch (IOException e) {
			if (part != null) part.delete();
			return null;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	private Bitmap load(String url, int height, int width) {
		File file = downloadIfNotExists(url);
		if (file == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (height > 0 && width > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int scale = 1;
			while (options.outWidth / (scale * 2) >= width && options.outHeight / (scale * 2) >= height) scale *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public void getBitmap(String url, LoadBitmapListener listener, Activity activity) {
		getBitmap(url, listener, 0, 0, activity);
	}

	/**
	 * Calls back on the UI thread with the bitmap (scaled down towards height x width when both are
	 * given), or null when it can't be had.
	 */
	public void getBitmap(final String url, final LoadBitmapListener listener, final int height, final int width, final Activity activity) {
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url, height, width);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.bitmapLoaded(bitmap);
					}
				});
			}
		});
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, 0, 0);
	}

	/** Shows the image in the view, scaled down towards height x width when both are given. */
	public void DisplayImage(final String url, final ImageView imageView, final int height, final int width) {
		if (url == null || url.isEmpty()) return;
		imageView.setTag(url);
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url, height, width);
				MAIN.post(new Runnable() {
					public void run() {
						// A recycled view may show another row by now.
						if (bitmap != null && url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
}
