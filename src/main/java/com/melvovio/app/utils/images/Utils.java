package com.melvovio.app.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers: camera and gallery files are decoded at screen size, turned upright by their
 * EXIF orientation and written back; profile pictures are loaded through Picasso.
 */
public class Utils {

	/**
	 * Decodes the file at path, scaled down by powers of two to about the screen's longer side.
	 * Returns null when the path is empty or the file is not an image.
	 */
	public static Bitmap getBitmap(Context context, String path) {
		if (path == null || path.equals("")) return null;
		path = path.replace("file://", "");
		if (!new File(path).exists()) return null;

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

		int max = 1280;
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			max = Math.max(max, Math.max(dm.widthPixels, dm.heightPixels));
		}
		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= max) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Rotates the bitmap as the EXIF orientation of the file at path says. Without a bitmap this
	 * returns null; without EXIF data the bitmap is returned as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) return bitmap;
		int degrees;
		try {
			ExifInterface exif = new ExifInterface(path.replace("file://", ""));
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
				default:
					return bitmap;
			}
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes the bitmap as PNG to path, creating its folder. A null bitmap writes nothing.
	 */
	public static void saveBitmap(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) return;
		File file = new File(path.replace("file://", ""));
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads url into the image view, fitted and centred; callback hears success or failure (an
	 * empty url fails at once).
	 */
	public static void loadImageFromPicasso(Context context, String url, ImageView imageView, Callback callback) {
		if (url == null || url.trim().equals("")) {
			if (callback != null) callback.onError();
			return;
		}
		Picasso.with(context).load(url).fit().centerCrop().into(imageView, callback);
	}
}
