package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads images into views asynchronously (Glide keeps the memory and disk cache) and scales
 * image files down.
 */
public class ImageUtil {

	public static void showImage(Context context, ImageView imageView, String url) {
		showImage(context, imageView, url, 0);
	}

	/**
	 * The placeholder, when given, shows while loading and stays when the URL is empty or fails.
	 */
	public static void showImage(Context context, ImageView imageView, String url, @DrawableRes int placeholder) {
		if (!canLoad(context) || imageView == null) return;
		RequestBuilder<?> request = Glide.with(context).load(StringUtil.isNullOREmpty(url) ? null : url);
		if (placeholder != 0) {
			request = request.apply(new RequestOptions().placeholder(placeholder).error(placeholder).fallback(placeholder));
		}
		request.into(imageView);
	}

	/** Shows a local image, e.g. a file Uri of a picture just taken. */
	public static void showImage(Context context, ImageView imageView, Uri uri) {
		if (!canLoad(context) || imageView == null) return;
		Glide.with(context).load(uri).into(imageView);
	}

	/** Glide refuses loads for a destroyed activity (e.g. a late adapter bind). */
	private static boolean canLoad(Context context) {
		return context != null && !(context instanceof Activity && ((Activity) context).isDestroyed());
	}

	/**
	 * Decodes the input file, scales it down (keeping its aspect ratio, never up) to fit
	 * widthLimit x heightLimit and writes it to the output file, which may be the input file.
	 * Returns false when the input cannot be decoded or the output cannot be written.
	 */
	public static boolean compressImage(String inputFilePath, String outputFilePath, Bitmap.CompressFormat compressFormat,
			int compressQuality, float widthLimit, float heightLimit) {
		try {
			if (inputFilePath == null || !new File(inputFilePath).isFile()) return false;
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(inputFilePath, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

			// Decode at the largest power-of-two reduction that still covers the limits.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / (options.inSampleSize * 2) >= widthLimit
					&& bounds.outHeight / (options.inSampleSize * 2) >= heightLimit) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(inputFilePath, options);
			if (bitmap == null) return false;

			float scale = Math.min(1f, Math.min(widthLimit / bitmap.getWidth(), heightLimit / bitmap.getHeight()));
			if (scale < 1f) {
				int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
				int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				if (scaled != bitmap) bitmap.recycle();
				bitmap = scaled;
			}

			FileOutputStream out = new FileOutputStream(outputFilePath);
			try {
				return bitmap.compress(compressFormat, compressQuality, out);
			} finally {
				out.close();
				bitmap.recycle();
			}
		} catch (Exception e) {
			Log.e("TC : ImageUtil", "Error while compressing image : " + e.getMessage());
			return false;
		}
	}
}
