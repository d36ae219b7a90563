/*
 * Posts one file with text fields as a multipart body through HttpURLConnection on a new
 * background thread, so the listener callbacks run on that thread rather than the UI thread.
 * uploadFile checks the file, upload writes the field parts, the file header, the file bytes in 8
 * KB chunks and the closing boundary, then reads the status and reply, and done passes each
 * outcome on. One shared instance and one listener serve all uploads, so concurrent uploads report
 * to the same listener.
 */
package com.brilevan.yksmartplug.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 文件上传: a multipart/form-data POST of the form fields and one file, on its own thread. The
 * listener is read at each callback. onUploadDone codes: 1 = sent (msg = the reply body),
 * 2 = file missing, 3 = the server answered with an HTTP error, 4 = network error or timeout.
 */
public class UploadUtil {

	public interface OnUploadProcessListener {

		void onUploadDone(int responseCode, String message);

		void onUploadProcess(long uploadSize);

		void initUpload(long fileSize);
	}

	/**
	 * Fixed when the class loads and reused by every upload; it must not appear inside the field
	 * values or the file bytes.
	 */
	private static final String BOUNDARY = "----yikong" + System.currentTimeMillis();

	private static UploadUtil mInstance;

	private OnUploadProcessListener mListener;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (mInstance == null) {
			mInstance = new UploadUtil();
		}
		return mInstance;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener) {
		this.mListener = listener;
	}

	public void uploadFile(final File file, final String fileKey, final String requestUrl,
			final Map<String, String> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (file == null || !file.exists()) {
					done(2, "文件不存在");
					return;
				}
				upload(file, fileKey, requestUrl, params);
			}
		}).start();
	}

	private void upload(File file, String fileKey, String requestUrl, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			StringBuilder fields = new StringBuilder();
			// Each entry becomes its own part; a null params map throws inside the try and ends as
			// code 4.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				fields.append("--").append(BOUNDARY).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
						.append(entry.getValue()).append("\r\n");
			}
			fields.append("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
					.append(file.getName()).append("\"\r\n")
					.append("Content-Type: application/octet-stream\r\n\r\n");
			out.write(fields.toString().getBytes("UTF-8"));
			// initUpload fires only after the field headers were written, with the file's length
			// in bytes.
			OnUploadProcessListener listener = mListener;
			if (listener != null) {
				listener.initUpload(file.length());
			}
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			long sent = 0;
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				// For a 20,000-byte file the progress values are typically 8192, 16384, then
				// 20000.
				sent += len;
				listener = mListener;
				if (listener != null) {
					listener.onUploadProcess(sent);
				}
			}
			in.close();
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			int code = conn.getResponseCode();
			// Any status other than 200, other 2xx codes included, ends as code 3 without reading
			// the reply.
			if (code != HttpURLConnection.HTTP_OK) {
				done(3, "上传失败：code=" + code);
				return;
			}
			InputStream reply = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			while ((len = reply.read(buf)) != -1) {
				text.write(buf, 0, len);
			}
			reply.close();
			done(1, text.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			done(4, "上传失败：" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void done(int code, String msg) {
		OnUploadProcessListener listener = mListener;
		if (listener != null) {
			listener.onUploadDone(code, msg);
		}
	}
}
