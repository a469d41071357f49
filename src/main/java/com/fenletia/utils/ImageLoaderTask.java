package com.fenletia.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads the bitmap of a URL through BitmapCache and sets it on the view; a failed load leaves the
 * view as it was.
 */
public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	public ImageLoaderTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			return BitmapCache.getInstance().getBitmap(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
