/*
 * Retrieves the users bound to the current control device from the cloud. It hands them to the web
 * page together with the admin's uid and the current user's uid. execute() sends
 * PostGetDeviceBindUser with the user's uid and token and the device id, with both Volley
 * listeners attached. On errcode 0 the listener builds a reply of admin_uid, muid and the server's
 * data array. Any other errcode, a null body or any parse failure gives NETWOR_OTHER. Transport
 * errors map to no-connection, timeout or other.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.bradavan.dtcloud.net.http.PostGetDeviceBindUser;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtGetDeviceBindUser {
	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	String mTaskId;

	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response == null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			} else {
				try {
					int errcode = response.getInt("errcode");
					if (errcode == 0) {
						String adminUid = response.getString("admin_uid");
						UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
						// getJSONArray throws if data is missing or not an array, so a success
						// reply without a user list is reported as NETWOR_OTHER rather than as an
						// empty list.
						JSONArray jsonArray = response.getJSONArray("data");
						JSONObject re = new JSONObject();
						re.put("admin_uid", adminUid);
						// muid is read from the current user when the response arrives, not when
						// the request was sent.
						re.put("muid", userTable.getUid());
						re.put("data", jsonArray);
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, re);
					} else {
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
				}
			}
		}
	};

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The two specific subclasses are tested first; every other VolleyError, including a
			// null one, falls to NETWOR_OTHER.
			if (error instanceof NoConnectionError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_NO_CONNECTION, null);
			} else if (error instanceof TimeoutError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_TIMEOUT, null);
			} else {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}
	};

	public DtGetDeviceBindUser(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
	}

	public void execute() {
		postDeviceBindUser();
	}

	private void postDeviceBindUser() {
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		DeviceTable deviceTable = ApplicationManager.getInstance().getCurrentControlDevice();
		PostGetDeviceBindUser postGetDeviceBindUser = new PostGetDeviceBindUser(userTable.getUid(),
				userTable.getToken(), deviceTable.getDeviceId());
		postGetDeviceBindUser.setListener(mListener);
		postGetDeviceBindUser.setErrorListener(mErrorListener);
		postGetDeviceBindUser.execute();
	}
}
