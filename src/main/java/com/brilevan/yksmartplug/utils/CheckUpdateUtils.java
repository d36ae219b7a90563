/*
 * Asks the server whether a newer build exists by posting the local version code. It turns the
 * JSON reply into flags and update text on ApplicationManager, shows the update dialog when an
 * update is offered, and reports the outcome to an optional CheckListener. Both Volley callbacks
 * read mListener only when the reply arrives, so the listener must be set before then to be told
 * anything.
 */
package com.brilevan.yksmartplug.utils;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.utils.VersionUtil;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.net.http.PostCheckUpdate;

import org.json.JSONObject;

public class CheckUpdateUtils {

	private static final String TAG = CheckUpdateUtils.class.getSimpleName();

	public interface CheckListener {

		void onUpdate(boolean valid);

		void onError(String msg);
	}

	public CheckListener mListener;

	public CheckListener getListener() {
		return mListener;
	}

	public void setListener(CheckListener listener) {
		this.mListener = listener;
	}

	public void checkUpdate() {
		final int localVerCode = VersionUtil.getVersionCode();
		// The version code is sent as its decimal string, so 23 becomes "23".
		PostCheckUpdate checkUpdate = new PostCheckUpdate(localVerCode + "");
		checkUpdate.setErrorListener(mCheckUpdateErrorListener);
		checkUpdate.setListener(mCheckUpdateListener);
		checkUpdate.execute();
	}

	private Response.Listener<JSONObject> mCheckUpdateListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (response != null) {
				try {
					// The casts need string values: a numeric field or a missing key throws, and
					// the catch below reports it as the generic busy-network error.
					String result = (String) response.get("result"); // 1:成功
					if (result.equals("1")) {
						ApplicationManager.getInstance().setCheckedUpdate(true);
						String update = (String) response.get("update"); // 1:不升级
						if (update.equals("1")) {
							// 不升级
							ApplicationManager.getInstance().setHasUpdate(
									false);
							if (mListener != null) {
								mListener.onUpdate(false);
							}
						} else {
							// 2:可选升级，3:强制升级
							if (update.equals("2")) {
								ApplicationManager.getInstance().setHasUpdate(
										true);
							} else if (update.equals("3")) {
								ApplicationManager.getInstance().setHasUpdate(
										true);
								ApplicationManager.getInstance().setNeedUpdate(
										true);
							}

							String news = (String) response.get("news");
							String urlDirect = (String) response
									.get("url_direct");

							ApplicationManager.getInstance()
									.setUpdateContent(news);
							ApplicationManager.getInstance()
									.setUpdateUrlDirect(urlDirect);

							showUpdateDialog(news);

							if (mListener != null) {
								mListener.onUpdate(true);
							}
						}
					} else {
						if (mListener != null) {
							mListener.onError("网络繁忙，请稍后再试");
						}
					}
				} catch (final Throwable tr) {
					Debugger.logD(TAG, "Throwable: " + tr.toString());
					if (mListener != null) {
						mListener.onError("网络繁忙，请稍后再试");
					}
				}
			} else {
				Debugger.logD(TAG, "response is null");
				if (mListener != null) {
					mListener.onError("网络繁忙，请稍后再试");
				}
			}
		}
	};

	private Response.ErrorListener mCheckUpdateErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// A null error is dropped without calling the listener. Connection and timeout errors
			// add a toast, but the listener still gets the same generic message.
			if (error != null) {
				String errorInfo = "网络繁忙，请稍后再试";

				if (error instanceof NoConnectionError) {

					ToastUtils.showToast("网络异常，请检查网络是否可用");
				} else if (error instanceof TimeoutError) {

					ToastUtils.showToast("请求超时，请检查网络是否可用");
				}

				Debugger.logD(TAG, "VolleyError: " + error.toString());

				if (mListener != null) {
					mListener.onError(errorInfo);
				}
			}
		}
	};

	/**
	 * updateMsg is not passed on, because ActivityShowUtils.showUpdateDialog takes no text.
	 */
	private void showUpdateDialog(String updateMsg) {
		ActivityShowUtils.showUpdateDialog();
	}
}
