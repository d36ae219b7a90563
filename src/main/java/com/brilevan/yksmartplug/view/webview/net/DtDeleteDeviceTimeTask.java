/*
 * Deletes one timer on the server using the current user's uid and token. Only after the server
 * confirms does it remove the matching local timer row and report SUCCESS_OK through
 * onTaskFinished. A null response, a missing errcode or a nonzero errcode reports NETWOR_OTHER.
 * Transport errors map to the no-connection, timeout or other codes. The current device is kept
 * only so its MAC can be logged on errors.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.DeviceTimerTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.net.http.PostDelTimer;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import org.json.JSONObject;

public class DtDeleteDeviceTimeTask {

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	String mTaskId;
	String mTimerId;
	DeviceTable mDevice;

	public DtDeleteDeviceTimeTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, String timerId) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mTimerId = timerId;
	}

	public void execute() {
		postDeleteTimer();
	}

	private void postDeleteTimer() {

		// Stored for the error log below; the request itself does not use the device.
		mDevice = ApplicationManager.getInstance().getCurrentControlDevice();
		UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
		PostDelTimer p = new PostDelTimer(currentUser.getUid(), currentUser.getToken(), mTimerId);
		p.setErrorListener(mErrorListener);
		p.setListener(mListener);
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

				int errcode = result.getInt("errcode");
				if (errcode == 0) {
					// The local row is removed only after the server reports errcode 0, so a
					// failed request leaves the local timer in place.
					DeviceTimerTable.deleteDeviceTimerByTimingId(mTimerId);

					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, null);
					return;
				}

			} catch (Throwable e) {
			}

			// Reached for a nonzero errcode and for any exception in the try, which the empty
			// catch swallows. This includes a missing errcode and a throw from the local delete
			// after the server succeeded.
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);

		}
	};

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {

			Debugger.logD("DtDeleteDeviceTimeTask", "error, mac=" + mDevice.getMac());

			// Example: a TimeoutError reports 401 and a NoConnectionError reports 402.
			if (error instanceof NoConnectionError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_NO_CONNECTION, null);
			} else if (error instanceof TimeoutError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_TIMEOUT, null);
			} else if (error != null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}
	};
}
