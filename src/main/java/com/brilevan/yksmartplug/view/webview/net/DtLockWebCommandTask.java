/*
 * Runs one door-lock command for the current control device on a new thread and reports the
 * outcome to the web page under mTaskId. The constructor fixes the command type and its positional
 * parameters. execute reads the current device, then the type selects one DoorLockNetUtils call,
 * and all of them report to mOnLockListener. onResult answers the plain commands and the status
 * query, and onLogResult forwards a log object. A type outside 1–6 starts the thread but calls
 * nothing, so no result is sent.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import java.util.ArrayList;

import org.json.JSONObject;

public class DtLockWebCommandTask {
	String mTaskId;
	/**
	 * Values the caller passes as type to choose which command the worker thread runs.
	 */
	public static final int TYPE_REMOTE_OPEN = 1;
	public static final int TYPE_ADD_USER = 2;
	public static final int TYPE_DELETE_USER = 3;
	public static final int TYPE_CLEAR_USER = 4;
	public static final int TYPE_QUERY_LOCK_LOG = 5;
	public static final int TYPE_QUERY_LOCK_STATUS = 6;
	int mType;
	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	DeviceTable mCurrentDevice;
	String mCommand;
	/**
	 * Positional arguments whose meaning depends on type: add user uses [pwd, beginTime,
	 * expiredTime], delete user uses [pwd], and the log query uses [beginTime, endTime]. The other
	 * types ignore them. A list that is too short throws on the worker thread.
	 */
	ArrayList<String> mParams;

	public DtLockWebCommandTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, int type,
			ArrayList<String> params) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mType = type;
		mParams = params;
	}

	public void execute() {
		// Read on the calling thread before the worker starts, so the command targets the device
		// that was current at call time.
		mCurrentDevice = ApplicationManager.getInstance().getCurrentControlDevice();
		new Thread(new Runnable() {
			@Override
			public void run() {
				switch (mType) {
				case TYPE_REMOTE_OPEN:
					callRemoteOpen();
					break;
				case TYPE_ADD_USER:
					callAddUser();
					break;
				case TYPE_DELETE_USER:
					callDeleteUser();
					break;
				case TYPE_CLEAR_USER:
					callClearUser();
					break;
				case TYPE_QUERY_LOCK_LOG:
					callQueryOpenLockLog();
					break;
				case TYPE_QUERY_LOCK_STATUS:
					callQueryLockStatus();
					break;
				}

			}
		}).start();
	}

	private void callRemoteOpen() {
		DoorLockNetUtils.callRemoteOpen(mCurrentDevice.getDeviceId(), mOnLockListener);
	}

	private void callAddUser() {
		String pwd = mParams.get(0);
		String beginTime = mParams.get(1);
		String expiredTime = mParams.get(2);
		DoorLockNetUtils.callAddUser(mCurrentDevice.getDeviceId(), pwd, beginTime, expiredTime, mOnLockListener);
	}

	private void callDeleteUser() {
		String pwd = mParams.get(0);
		DoorLockNetUtils.callDeleteUser(mCurrentDevice.getDeviceId(), pwd, mOnLockListener);
	}

	private void callClearUser() {
		DoorLockNetUtils.callClearUser(mCurrentDevice.getDeviceId(), mOnLockListener);
	}

	private void callQueryOpenLockLog() {
		String beginTime = mParams.get(0);
		String endTime = mParams.get(1);
		DoorLockNetUtils.callQueryOpenLockLog(mCurrentDevice.getDeviceId(), beginTime, endTime, mOnLockListener);
	}

	private void callQueryLockStatus() {
		DoorLockNetUtils.callQueryLockStatus(mCurrentDevice.getDeviceId(), mOnLockListener);
	}

	private DoorLockNetUtils.OnLockListener mOnLockListener = new DoorLockNetUtils.OnLockListener() {
		@Override
		public void onResult(boolean success, int result) {
			if (success) {//成功
				// The status is reduced to 0 or 1: a result of 1 gives status 1, and any other
				// value, such as 2, gives 0.
				if (mType == TYPE_QUERY_LOCK_STATUS) {
					try {
						JSONObject json = new JSONObject();						
						
						if(result == 1){
							json.put("status", 1);
						}else{
							json.put("status", 0);
						}						
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
								DtWebViewState.SUCCESS.SUCCESS_OK, json);	
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}else{
					// Every command other than the status query reports success with no data.
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
							DtWebViewState.SUCCESS.SUCCESS_OK, null);	
				}
			} else {//失败
				// Every failure is reported as NETWOR_OTHER, with no finer cause.
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}

		@Override
		public void onLogResult(boolean success, int result, Object obj) {

			if (success) {//成功
				// A positive result forwards obj to the page unchanged. A result of 0 or below
				// still counts as success, but with null data.
				if (result > 0) {
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
							DtWebViewState.SUCCESS.SUCCESS_OK, obj);
				} else {
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
							DtWebViewState.SUCCESS.SUCCESS_OK, null);
				}
			} else {//失败
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}

	};
}
