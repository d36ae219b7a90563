package com.brilevan.yksmartplug.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.bradavan.dtcloud.utils.MD5Utils;
import com.bradavan.dtcloud.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具. Image paths are files, or assets when they start with file:///android_asset/.
 */
public class BitmapUtil {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	/**
	 * 解码图片, scaled down by powers of two to fit maxWidth x maxHeight (0, 0 = full size); null on
	 * failure.
	 */
	public static Bitmap decode(String path, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (maxWidth > 0 && maxHeight > 0) {
				// The first pass reads only the size, not the pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				// The sample is doubled while the next halving would still reach the box. For
				// example, 4000x3000 into 200x200 gives a sample of 16 and a 250x187 result, never
				// below the box size on both sides.
				while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
					sample *= 2;
				}
				options.inSampleSize = sample;
				options.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存图片 as dir/MD5(key), the name the image views read it back by.
	 */
	public static void saveBitmap(Bitmap bitmap, File dir, String key) {
		try {
			// The file is named MD5(key), not the key itself.
			FileOutputStream out = new FileOutputStream(new File(dir, MD5Utils.stringToMD5(key)));
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取图片为Drawable; null when it cannot be read.
	 */
	public static Drawable createFromResourceStream(Resources res, String path) {
		try {
			InputStream in = open(res, path);
			try {
				return Drawable.createFromResourceStream(res, null, in, path);
			} finally {
				in.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 按钮图片: the selected image while pressed or selected (when given), else the normal one.
	 */
	public static StateListDrawable getStateListDrawable(Resources res, String normalPath, String selectedPath) {
		StateListDrawable drawable = new StateListDrawable();
		// Pressed and selected share one drawable, and both are added only when a selected path is
		// given.
		if (!StringUtils.isEmpty(selectedPath)) {
			Drawable selected = createFromResourceStream(res, selectedPath);
			drawable.addState(new int[] { android.R.attr.state_pressed }, selected);
			drawable.addState(new int[] { android.R.attr.state_selected }, selected);
		}
		// The empty state set matches any state, so it must be added last; it is the fallback.
		drawable.addState(new int[] {}, createFromResourceStream(res, normalPath));
		return drawable;
	}

	private static InputStream open(Resources res, String path) throws IOException {
		if (path.startsWith(ASSET_PREFIX)) {
			// The prefix is stripped to get the asset-relative name.
			return res.getAssets().open(path.substring(ASSET_PREFIX.length()));
		}
		return new FileInputStream(path.startsWith("file://") ? path.substring("file://".length()) : path);
	}
}
