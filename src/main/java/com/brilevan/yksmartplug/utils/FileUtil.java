package com.brilevan.yksmartplug.utils;

import android.os.Environment;

import java.io.File;

/**
 * 文件目录
 */
public class FileUtil {

	/**
	 * 创建目录: dirPath under the external storage directory, made when missing.
	 */
	public static File createFileDir(String dirPath) {
		// A leading "/" in dirPath still lands under the storage directory, because File joins the
		// parent and child.
		File dirFile = new File(Environment.getExternalStorageDirectory(), dirPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return dirFile;
	}

	public static boolean existExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 拍照文件: a new, time-stamped .jpg in dirPath (not created).
	 */
	public static File cameraImageFile(String dirPath) {
		// The name is stamped to the millisecond, for example IMG_1700000000000.jpg.
		return new File(createFileDir(dirPath), "IMG_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * 系统相机目录 (DCIM/Camera)
	 */
	public static String getCameraDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
				.getAbsolutePath();
	}
}
