package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Sharing through the system share sheet.
 */
public class ShareUtil {

	/**
	 * Shares a text together with a picture of a view (the post as it is shown). The view is drawn
	 * into a bitmap on the main thread before the task starts; when it cannot be drawn (not laid
	 * out yet), the image URL given to execute() is downloaded instead. The picture is written as a
	 * PNG under <external storage>/images/ and sent with the text in an ACTION_SEND chooser.
	 */
	public static class ShareTask extends AsyncTask<String, Void, File> {
		private final WeakReference<Fragment> fragmentReference;
		private final String text;
		private final WeakReference<View> viewReference;
		private Bitmap viewBitmap;

		public ShareTask(Fragment fragment, String text, View view) {
			this.fragmentReference = new WeakReference<>(fragment);
			this.text = text;
			this.viewReference = new WeakReference<>(view);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			View view = viewReference.get();
			if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
				viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(viewBitmap);
				canvas.drawColor(Color.WHITE);
				view.draw(canvas);
			}
		}

		@Override
		protected File doInBackground(String... params) {
			String imageUrl = params != null && params.length > 0 ? params[0] : null;
			Bitmap bitmap = viewBitmap;
			try {
				if (bitmap == null && !StringUtil.isNullOREmpty(imageUrl)) {
					Context context = getContext();
					if (context == null) return null;
					bitmap = Glide.with(context).asBitmap().load(imageUrl).submit().get();
				}
				if (bitmap == null || isCancelled()) return null;

				File dir = new File(Environment.getExternalStorageDirectory() + "/images");
				if (!dir.exists() && !dir.mkdirs()) return null;
				File file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
				FileOutputStream out = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				return file;
			} catch (Exception e) {
				Log.e("TC : ShareUtil", "Error while preparing the shared image : " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(File file) {
			super.onPostExecute(file);
			Context context = getContext();
			if (context == null) return;

			Intent intent = new Intent(Intent.ACTION_SEND);
			if (!StringUtil.isNullOREmpty(text)) {
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			intent.setType("text/plain");
			if (file != null) {
				try {
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(file);
					}
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("image/png");
				} catch (IllegalArgumentException e) {
					// The file provider does not cover this path: the text is shared alone.
					Log.e("TC : ShareUtil", "Image not shareable : " + e.getMessage());
				}
			}
			Fragment fragment = fragmentReference.get();
			fragment.startActivity(Intent.createChooser(intent, null));
		}

		/** The fragment's context while it is attached, else null. */
		private Context getContext() {
			Fragment fragment = fragmentReference.get();
			return fragment != null && fragment.isAdded() ? fragment.getContext() : null;
		}
	}
}
