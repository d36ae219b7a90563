/*
 * Appends log lines to debug.log on one background thread. putLog stamps each message with the
 * date and tag and adds it to an unbounded queue without blocking. The writer thread started by
 * the constructor takes entries in order and writes each one followed by CRLF, flushing every
 * line.
 */
package com.brilevan.yksmartplug.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingQueue;

public class FileLogsUtils {

	private final static String LOG_FILE_NAME = "debug.log";

	private static FileLogsUtils mInstance = null;

	private LinkedBlockingQueue<String> mLogQueue = new LinkedBlockingQueue<String>();
	private LogWriterThread mWriterThread = null;

	private FileLogsUtils() {
		mWriterThread = new LogWriterThread();
		mWriterThread.start();
	}

	public static FileLogsUtils getInstance() {

		if (mInstance == null) {
			synchronized (FileLogsUtils.class) {
				if (mInstance == null) {
					mInstance = new FileLogsUtils();
				}
			}
		}
		return mInstance;
	}

	public void putLog(String tag, String msg) {
		try {
			String log = "----------" + DateUtil.getDataTimeString()
					+ "----------" + tag + "----------" + msg;
			mLogQueue.add(log);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	private class LogWriterThread extends Thread {

		@Override
		public void run() {
			try {
				File file = FileUtil.createFileDir("/yikong/log");
				String filePath = file.getAbsolutePath() + File.separator
						+ LOG_FILE_NAME;
				File recordFile = new File(filePath);
				if (!recordFile.exists()) {
					recordFile.createNewFile();
				}

				FileWriter fw = new FileWriter(recordFile, true);
				PrintWriter pw = new PrintWriter(fw);
				while (true) {
					String log = mLogQueue.take(); // empty waiting
					pw.print(log);
					pw.print("\r\n");
					pw.flush();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only when the thread stops on an interrupt or I/O error. Clearing mInstance
			// makes the next getInstance build a new instance with a fresh queue and writer
			// thread.
			mInstance = null;
		}
	}
}
