package com.brilevan.yksmartplug.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtil {

	/**
	 * 选中图片的路径: the file path behind the intent's data Uri (file: or a media content: Uri), or
	 * "" when there is none.
	 */
	public static String selectImage(Context context, Intent data) {
		// data must not be null. A result with no Uri gives "".
		Uri uri = data.getData();
		if (uri == null) {
			return "";
		}
		// A file: Uri already carries the path, so no query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Other Uris are asked for the DATA column. A null cursor, no row or a null value all give
		// "".
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
				null, null);
		if (cursor == null) {
			return "";
		}
		try {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}
}
