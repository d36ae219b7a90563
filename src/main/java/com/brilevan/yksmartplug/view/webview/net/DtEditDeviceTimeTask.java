/*
 * Sends an edit of a device timer to the server and, once the server accepts it, copies the timer
 * into the local DeviceTimerTable before reporting success to the web-view executor. The
 * constructor only stores the string arguments. execute() reads the current control device into
 * mDevice, and the listeners later use it for the MAC, so execute() must run before either
 * listener fires. On errcode 0 the success listener looks the timer up by the id the server
 * returns, creates a new row when none exists, copies in the requested fields and saves it. Any
 * exception in that listener reports NETWOR_OTHER.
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
import com.brilevan.yksmartplug.net.http.PostEditTimer;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import org.json.JSONObject;

public class DtEditDeviceTimeTask {
	DeviceTable mDevice;
	String mTimerId;
	String mDeviceType;
	String mOpenTime;
	String mOpenSwitch;
	String mCloseTime;
	String mCloseSwitch;
	String mDays;
	
	String mTaskId;
	
	DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (response == null)
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			else {
				try {
					int errcode = response.getInt("errcode");
					if (errcode == 0) {
						UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
						
						// The server's id, not mTimerId, keys the local row, so an id with no
						// stored timer gets a freshly created row.
						String id = response.getString("id");
						DeviceTimerTable deviceTimerTable = DeviceTimerTable.getDeviceTimerByTimingId(id);
						// Only a newly created row gets timingSwitch 1 and fresh create and update
						// times; an existing row keeps its own switch and timestamps.
						if (deviceTimerTable == null) {
							deviceTimerTable = new DeviceTimerTable();
							deviceTimerTable.setTimingSwitch(1);
							deviceTimerTable.setUpdateTime(System.currentTimeMillis());
							deviceTimerTable.setCreateTime(System.currentTimeMillis());
						}
						deviceTimerTable.setTimingId(id);
						deviceTimerTable.setUserName(userTable.getUserName());
						deviceTimerTable.setDeviceMac(mDevice.getMac());
						// Integer.valueOf throws NumberFormatException on a non-numeric string
						// such as "on"; the catch then reports NETWOR_OTHER, and since save()
						// comes later nothing is stored.
						deviceTimerTable.setDeviceType(Integer.valueOf(mDeviceType));
						deviceTimerTable.setTimingDate(mDays);
						deviceTimerTable.setTimingOpenTime(mOpenTime);
						deviceTimerTable.setTimingCloseTime(mCloseTime);
						deviceTimerTable.setTimingOpenSwitch(Integer.valueOf(mOpenSwitch));
						deviceTimerTable.setTimingCloseSwitch(Integer.valueOf(mCloseSwitch));
						deviceTimerTable.save();

						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK,null);
					} else {
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER,null);
					}
				} catch (Throwable e) {
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER,null);

				}
			}
		}
	};

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Debugger.logD("DtDeleteDeviceTimeTask","error, mac=" + mDevice.getMac() );
			if (error instanceof NoConnectionError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_NO_CONNECTION,null);
			} else if (error instanceof TimeoutError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_TIMEOUT,null);
			} else if (error != null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER,null);
			}
		}
	};

	public DtEditDeviceTimeTask(DtJsCallNativeExecutor dtJsCallNativeExecutor,String taskId,
			String timerId,String deviceType,String openTime,String openSwitch,String closeTime,String closeSwitch,String days) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		this.mTimerId = timerId;
		this.mDeviceType = deviceType;
		this.mOpenTime = openTime;
		this.mOpenSwitch = openSwitch;
		this.mCloseTime = closeTime;
		this.mCloseSwitch = closeSwitch;
		this.mDays = days;
	}

	public void execute() {
		postEditTimer();
	}

	private void postEditTimer() {
		mDevice = ApplicationManager.getInstance().getCurrentControlDevice();
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();

		// The MAC sent here comes from mDevice, the same object both listeners read, so the
		// listeners see the device as it was when the request was built.
		PostEditTimer postEditTimer = new PostEditTimer(userTable.getUid(),userTable.getToken(),
				mTimerId,mDeviceType,mDevice.getMac(),mOpenTime,mOpenSwitch,mCloseTime,mCloseSwitch,mDays);
		postEditTimer.setErrorListener(mErrorListener);
		postEditTimer.setListener(mListener);
		postEditTimer.execute();
	}
}
