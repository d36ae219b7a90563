/*
 * Asks the server to remove one user's binding from the device being controlled, then reports the
 * outcome through the executor's onTaskFinished with the stored task id. The request carries the
 * current user's uid and token, the device id and delId. An errcode of 0 in the reply maps to
 * SUCCESS_OK, and any other reply maps to NETWOR_OTHER. Transport errors map to the no-connection,
 * timeout or other network codes.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.bradavan.dtcloud.net.http.PostDeleteDeviceBindUser;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import org.json.JSONException;
import org.json.JSONObject;

public class DtDelDeviceBindUser {

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	String mTaskId;
	String delId;

	public DtDelDeviceBindUser(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, String delId) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		this.delId = delId;
	}

	public void execute() {

		postDeleteDeviceBindUser();
	}

	private void postDeleteDeviceBindUser() {
		// Needs a current user and a controlled device. If either is null, the calls below throw
		// before any request is sent and no result is reported.
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		DeviceTable deviceTable = ApplicationManager.getInstance().getCurrentControlDevice();
		PostDeleteDeviceBindUser p = new PostDeleteDeviceBindUser(userTable.getUid(), userTable.getToken(),
				deviceTable.getDeviceId(), delId);
		// Both listeners are attached before execute, so every response has a handler.
		p.setListener(mListener);
		p.setErrorListener(mErrorListener);
		p.execute();
	}

	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject result) {
			if (result == null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
				return;
			}

			try {
				// getInt throws when errcode is missing or not numeric, which lands in the catch
				// and reports NETWOR_OTHER (400).
				int errcode = result.getInt("errcode");
				if (errcode == 0) {
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, null);
				} else {
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);

				}
			} catch (JSONException e) {
				e.printStackTrace();
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);

			}
		}
	};
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {

			// Example: no network reports NETWOR_NO_CONNECTION (402), a timeout reports 401, and
			// any other error reports 400.
			if (error instanceof NoConnectionError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_NO_CONNECTION, null);
			} else if (error instanceof TimeoutError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_TIMEOUT, null);
			} else {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}

		}
	};

	public static final int TYPE_BINDING = 1;// 绑定
	public static final int TYPE_REMOVE_BINDING = 2;// 解除绑定

}
