/*
 * Extracts a zip archive entry by entry from a stream, writing each file beneath the destination
 * folder; any exception stops extraction and is only printed, so files already written stay.
 */
package com.brilevan.yksmartplug.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * 解压: every entry of zipPath into destDir under its own inner path. Errors are printed.
	 */
	public static void zipDecompression(String zipPath, String destDir) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
			try {
				byte[] buf = new byte[8192];
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File file = new File(destDir, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Parents are created here because an archive can list a file without an entry
					// for its folder.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
