/*
 * Sends a timer's new on/off switch state to the server through PostSetTimerSwitch and reports the
 * outcome to the web page. If the reply has errcode 0, mSwitch is parsed as an integer and saved
 * into the local row with that timer id, when such a row exists, and the page gets SUCCESS_OK. A
 * null reply, any other errcode, or a thrown exception gives NETWOR_OTHER. Request errors map to
 * NETWOR_NO_CONNECTION, NETWOR_TIMEOUT or NETWOR_OTHER.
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
import com.brilevan.yksmartplug.net.http.PostSetTimerSwitch;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import org.json.JSONObject;

public class DtSetDeviceTimeSwitchTask {

	String mTimerId;
	/**
	 * The switch state as a string that must parse as an integer, for example "1".
	 */
	String mSwitch;
	String mTaskId;
	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	DeviceTable mDevice;

	public DtSetDeviceTimeSwitchTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, String timerId, String switchState) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mTimerId = timerId;
		mSwitch = switchState;
	}

	public void execute() {
		postSetTimerSwitch();
	}

	/**
	 * Called for setting the switch.
	 */
	private void postSetTimerSwitch() {
		// In this class mDevice is read only by the error log.
		mDevice = ApplicationManager.getInstance().getCurrentControlDevice();
		UserTable user = ApplicationManager.getInstance().getCurrentUser();
		PostSetTimerSwitch post = new PostSetTimerSwitch(user.getUid(), user.getToken(), mTimerId, mSwitch);
		post.setErrorListener(mErrorListener);
		post.setListener(mListener);
		post.execute();
	}

	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (null == response) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			} else {
				try {
					if (response.getInt("errcode") == 0) {
						// If mSwitch does not parse, the catch below swallows the error and the
						// page gets NETWOR_OTHER, even though the server returned errcode 0.
						DeviceTimerTable deviceTimerTable = DeviceTimerTable.getDeviceTimerByTimingId(mTimerId);
						//id：定时任务ID
						if (null != deviceTimerTable) {
							deviceTimerTable.setTimingSwitch(Integer.valueOf(mSwitch));
							deviceTimerTable.save();
						}
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, null);
						// Returning here keeps the failure report below from also being sent.
						return;
					}

				} catch (Throwable e) {
				}
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}
	};

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			Debugger.logD("DtDeleteDeviceTimeTask", "error, mac=" + mDevice.getMac());

			if (error instanceof NoConnectionError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_NO_CONNECTION, null);
			} else if (error instanceof TimeoutError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_TIMEOUT, null);
			} else if (null != error) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}
	};
}
