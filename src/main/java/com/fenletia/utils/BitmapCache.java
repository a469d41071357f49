/*
 * Keeps downloaded bitmaps in a process-wide singleton with two levels: an LruCache keyed by URL,
 * and PNG files named after the URL's MD5. getBitmap tries memory, then disk, and promotes disk
 * hits to memory. It then falls back to the network and stores that result at both levels.
 */
package com.fenletia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.fenletia.config.PoyyConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Bitmaps by URL: a memory cache in front of files under PoyyConfig.STORE_SHOW_PATH.
 */
public class BitmapCache {
	private static BitmapCache instance;
	private LruCache<String, Bitmap> memCache;

	private BitmapCache() {
		// The limit is an eighth of the heap in bytes, matching sizeOf. For example, a 64 MB heap
		// gives 8 MB, room for two 1000 x 1000 ARGB_8888 bitmaps of 4,000,000 bytes each.
		memCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public File getCacheFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// The hex is of the digest read as an unsigned number, so leading zero digits are
			// dropped and names can be shorter than 32 characters.
			return new File(PoyyConfig.STORE_SHOW_PATH, new BigInteger(1, digest).toString(16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Memory first, then the disk; a recycled bitmap counts as absent.
	 */
	public Bitmap getBitmapFormCache(String url) {
		if (url == null) return null;
		Bitmap bitmap = memCache.get(url);
		if (bitmap != null && !bitmap.isRecycled()) return bitmap;
		File file = getCacheFile(url);
		if (!file.exists()) return null;
		// A file that can't be decoded gives null, which addBitmapToMem skips.
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		addBitmapToMem(url, bitmap);
		return bitmap;
	}

	/**
	 * Downloads and decodes the image; null when that fails.
	 */
	public Bitmap getBitmapFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(6000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			conn.disconnect();
			// The whole body is buffered so the bytes can be decoded twice: once for bounds and
			// once sampled.
			return ImageUtils.decodeSampledBitmapFromByteArray(bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void addBitmapToMem(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			memCache.put(url, bitmap);
		}
	}

	public void addBitmapToHd(String url, Bitmap bitmap) {
		if (url == null || bitmap == null) return;
		try {
			File file = getCacheFile(url);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// PNG ignores the quality value; the file keeps the already sampled pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * From the cache, else downloaded and kept in both caches; no URL gives null.
	 */
	public Bitmap getBitmap(String url) {
		if (url == null || url.equals("")) return null;
		Bitmap bitmap = getBitmapFormCache(url);
		if (bitmap == null) {
			bitmap = getBitmapFromUrl(url);
			// A failed download gives null, which is stored nowhere, so the next call tries the
			// network again.
			addBitmapToMem(url, bitmap);
			addBitmapToHd(url, bitmap);
		}
		return bitmap;
	}
}
