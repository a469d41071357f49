/*
 * Converts between bitmaps, JPEG bytes and files for the upload flow and the image cache. Decoding
 * from bytes downsamples by powers of two to stay within the configured picture size.
 */
package com.fenletia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenletia.config.PoyyConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * Decodes image bytes, halving the size until it fits PoyyConfig.MAX_PIC_WIDTH x MAX_PIC_HEIGHT.
	 */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		// Example: if both limits were 1024, a 3000 x 2000 image tries widths 3000, 1500 and 750,
		// stopping at sampleSize 4 and decoding at about 750 x 500.
		while (options.outWidth / sampleSize > PoyyConfig.MAX_PIC_WIDTH
				|| options.outHeight / sampleSize > PoyyConfig.MAX_PIC_HEIGHT) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static void saveBitmapToFile(String path, Bitmap bitmap) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			// Closes the file even when compress throws.
			out.close();
		}
	}

	/**
	 * The bitmap as it comes back from JPEG at the given quality (0 to 100).
	 */
	public static Bitmap compressBitmap(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Below quality 100 each call loses detail, and the result is a new bitmap.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		byte[] data = out.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}
}
