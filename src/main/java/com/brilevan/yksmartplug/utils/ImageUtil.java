package com.brilevan.yksmartplug.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	private static final int MAX_SIZE = 100 * 1024;

	/**
	 * 压缩图片 as JPEG, lowering the quality in steps of 10 until it is under 100 KB (or at 10);
	 * null when it cannot be compressed.
	 */
	public static ByteArrayOutputStream compressImage(Bitmap bitmap) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int quality = 100;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			// This makes at most 10 attempts (qualities 100, 90, …, 10); at quality 10 the result
			// may still exceed 100 KB.
			while (out.size() > MAX_SIZE && quality > 10) {
				quality -= 10;
				// reset discards the previous attempt before recompressing.
				out.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			return out;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
}
