package com.brilevan.yksmartplug.net;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载: execute(url, savePath) fetches the URL into savePath off the main thread. The listener
 * is read at each callback, so it may be set after execute(). onError gets the HTTP status of a
 * failed reply, or -1 for a network or file error. A cancelled download reports nothing.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, Integer> {

	public interface OnDownListener {

		void onResult(String path);

		void onError(int code);

		/**
		 * @param progress 0..100
		 */
		void onProgress(int progress);
	}

	private OnDownListener mListener;
	private String mSavePath;

	public void setListener(OnDownListener listener) {
		this.mListener = listener;
	}

	/**
	 * 取消下载
	 */
	public void cancel() {
		cancel(true);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// execute() needs both arguments: [0] the URL, [1] the save path.
		mSavePath = params[1];
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			// 15 s to connect and 15 s between reads. A timeout ends in the catch and becomes -1.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return code;
			}
			// -1 when the server sends no length. Then no progress is published until
			// onPostExecute reports 100.
			long total = conn.getContentLength();
			File file = new File(mSavePath);
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int len;
				// Cancelling stops the loop between reads. cancel(true) also interrupts the
				// thread.
				while ((len = in.read(buf)) != -1 && !isCancelled()) {
					out.write(buf, 0, len);
					done += len;
					if (total > 0) {
						// done * 100 is computed as a long, so large files can't overflow.
						// Example: 4096 of 8192 bytes gives 50.
						publishProgress((int) (done * 100 / total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mListener != null) {
			mListener.onProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mListener == null) {
			return;
		}
		if (result == 0) {
			// Set to 100 so listeners see completion even when the length was unknown.
			mListener.onProgress(100);
			mListener.onResult(mSavePath);
		} else {
			mListener.onError(result);
		}
	}
}
