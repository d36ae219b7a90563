package com.brilevan.yksmartplug.view.webview.net;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 门锁云端接口: blocking calls, run on the caller's worker thread. Each is a form POST to
 * lock/... signed like the SDK's requests (BasePostRequest), with the lock's device_id. A reply
 * with errcode 0 is a success, and its "result" is handed on (query_status: 1 = open); the log
 * query also hands on its "data" array.
 */
public class DoorLockNetUtils {

	public interface OnLockListener {

		void onResult(boolean success, int result);

		void onLogResult(boolean success, int result, Object logs);
	}

	public static void callRemoteOpen(String deviceId, OnLockListener listener) {
		onResult(listener, post("lock/remote_open", "device_id", deviceId));
	}

	public static void callAddUser(String deviceId, String password, String begin, String expired,
			OnLockListener listener) {
		onResult(listener, post("lock/add_user", "device_id", deviceId, "password", password, "begin", begin,
				"expired", expired));
	}

	public static void callDeleteUser(String deviceId, String password, OnLockListener listener) {
		onResult(listener, post("lock/delete_user", "device_id", deviceId, "password", password));
	}

	public static void callClearUser(String deviceId, OnLockListener listener) {
		onResult(listener, post("lock/clear_user", "device_id", deviceId));
	}

	public static void callQueryOpenLockLog(String deviceId, String begin, String end, OnLockListener listener) {
		JSONObject reply = post("lock/query_log", "device_id", deviceId, "begin", begin, "end", end);
		boolean ok = reply != null && reply.optInt("errcode", -1) == 0;
		listener.onLogResult(ok, ok ? reply.optInt("result") : 0, ok ? reply.optJSONArray("data") : null);
	}

	public static void callQueryLockStatus(String deviceId, OnLockListener listener) {
		onResult(listener, post("lock/query_status", "device_id", deviceId));
	}

	private static void onResult(OnLockListener listener, JSONObject reply) {
		boolean ok = reply != null && reply.optInt("errcode", -1) == 0;
		listener.onResult(ok, ok ? reply.optInt("result") : 0);
	}

	/**
	 * Sends one signed call and waits for it; the reply, or null on any failure.
	 */
	private static JSONObject post(String path, String... extras) {
		return new LockRequest(path, extras).send();
	}

	/**
	 * One lock call, with the SDK's common fields and sign.
	 */
	private static class LockRequest extends BasePostRequest {
		private final String mPath;
		private final String[] mExtras;

		LockRequest(String path, String[] extras) {
			mPath = path;
			mExtras = extras;
		}

		@Override
		protected String getUrl() {
			return getUrlBase() + mPath;
		}

		@Override
		protected Map<String, String> getParams() {
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("mac", getMac());
			paramsMap.put("version", getVersion());
			paramsMap.put("rtime", System.currentTimeMillis() + "");
			paramsMap.put("platform", "1");
			for (int i = 0; i < mExtras.length; i += 2) {
				paramsMap.put(mExtras[i], mExtras[i + 1]);
			}
			paramsMap.put("sign", getSign(paramsMap));
			return paramsMap;
		}

		JSONObject send() {
			HttpURLConnection conn = null;
			try {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> entry : getParams().entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				conn = (HttpURLConnection) new URL(getUrl()).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					text.write(buf, 0, len);
				}
				in.close();
				return new JSONObject(text.toString("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
