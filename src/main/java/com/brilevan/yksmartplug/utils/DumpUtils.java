/*
 * Copies the app's private data directory and the system ANR directory onto external storage under
 * yikong/dump. dumpData checks that storage is mounted, then runs dumpPath for each source.
 * dumpPath gathers every non-hidden file with catchDumpFilesInDir, maps each path into the
 * destination tree and copies it with dumpFile. Copy errors are only logged, so a dumpPath result
 * of true means the source directory existed, not that every file copied.
 */
package com.brilevan.yksmartplug.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DumpUtils {

	public interface DumpDataCompletedListener {

		int DUMP_OK = 0;
		int DUMP_FAILED = 1;

		void onCompleted(int status);
	}

	public static void catchDumpFilesInDir(File path, ArrayList<File> files) {
		if (path.exists() && path.isDirectory()) {
			File[] list = path.listFiles();
			// unreadable directories return null
			if (list == null) {
				return;
			}
			for (File file : list) {
				// Names starting with a dot are skipped for files and folders alike, so a hidden
				// folder's whole subtree is left out.
				if (!file.getName().startsWith(".")) {
					if (file.isDirectory()) {
						catchDumpFilesInDir(file, files);
					} else {
						files.add(file);
						String tag = "dump";
						String msg = "add dump file=" + file.getAbsolutePath();
						Debugger.logD(tag, msg);
					}
				}
			}
		}
	}

	/**
	 * A source that is missing, unreadable or a directory is logged and skipped, and a target that
	 * cannot be created stops the copy.
	 */
	public static void dumpFile(String srcPath, String dstPath) {

		String tag = "dump";
		String msg = "dump 复制文件 src=" + srcPath + " dst=" + dstPath;
		Debugger.logD(tag, msg);

		File src = new File(srcPath);
		File dst = new File(dstPath);

		if (src.exists() && src.canRead() && !src.isDirectory()) {

			if (dst.exists()) {
				dst.delete();
			}
			try {
				dst.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				tag = "dump";
				msg = "dump dst文件：" + dstPath + " 操作不可执行！";
				Debugger.logD(tag, msg);
				return;
			}

			FileInputStream in = null;
			FileOutputStream out = null;
			FileChannel inChannel = null;
			FileChannel outChannel = null;

			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dst);
				inChannel = in.getChannel();
				outChannel = out.getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);

			} catch (IOException e) {
				e.printStackTrace();
				tag = "dump";
				msg = "dump src文件：" + srcPath + " 操作异常！";
				Debugger.logD(tag, msg);
			} finally {
				try {
					// What failed to open is still null here and is skipped.
					if (in != null) in.close();
					if (inChannel != null) inChannel.close();
					if (out != null) out.close();
					if (outChannel != null) outChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			tag = "dump";
			msg = "dump src文件：" + srcPath + " 不存在或不可读！";
			Debugger.logD(tag, msg);
		}
	}

	public static boolean dumpPath(Context cxt, String path, String dstBasePath) {

		boolean status = false;

		File srcPath = new File(path);
		if (srcPath.exists() && srcPath.isDirectory()) {

			// dst
			File dstPath = new File(dstBasePath);
			if (dstPath.exists()) {
				// File.delete only removes a file or an empty folder, so an earlier non-empty dump
				// stays and its files are overwritten one by one.
				dstPath.delete();
			}
			dstPath.mkdirs();

			// catch files
			ArrayList<File> files = new ArrayList<File>();
			catchDumpFilesInDir(srcPath, files);
			for (File file : files) {
				String srcFilePath = file.getAbsolutePath();
				// replace swaps every occurrence of the source path. For the app data run,
				// /data/data/<pkg>/files/a.txt becomes <external
				// storage>/yikong/dump/AppData/files/a.txt.
				String dstFilePath = srcFilePath.replace(path, dstBasePath);

				File dst = new File(dstFilePath);
				// Recreates the matching subfolder so that dumpFile can create the target file.
				new File(dst.getParent()).mkdirs();
				dumpFile(srcFilePath, dstFilePath);
			}
			status = true;
		}
		return status;
	}

	public static void dumpData(Context cxt, DumpDataCompletedListener listener) {

		String sdCardState = Environment.getExternalStorageState();
		// Without mounted external storage nothing is copied and the listener gets DUMP_FAILED
		// once.
		if (!sdCardState.equals(Environment.MEDIA_MOUNTED)) {
			if (listener != null) {
				listener.onCompleted(DumpDataCompletedListener.DUMP_FAILED);
			}
			return;
		}
		String pkgName = cxt.getPackageName();
		String path = "/data/data/" + pkgName;
		String dstBasePath = Environment.getExternalStorageDirectory()
				+ "/yikong/dump/AppData";
		// A failure here is reported but does not stop the run; the ANR dump still runs, and
		// DUMP_OK is sent afterward only when neither dump failed.
		boolean failed = false;
		if (!dumpPath(cxt, path, dstBasePath)) {
			failed = true;
			if (listener != null) {
				listener.onCompleted(DumpDataCompletedListener.DUMP_FAILED);
			}
		}

		path = "/data/anr";
		dstBasePath = Environment.getExternalStorageDirectory()
				+ "/yikong/dump/ANR";
		// The listener can get DUMP_FAILED once per failed source, so it gets it twice when
		// neither directory is usable.
		if (!dumpPath(cxt, path, dstBasePath)) {
			failed = true;
			if (listener != null) {
				listener.onCompleted(DumpDataCompletedListener.DUMP_FAILED);
			}
		}

		if (listener != null && !failed) {
			listener.onCompleted(DumpDataCompletedListener.DUMP_OK);
		}
	}
}
