/*
 * Sends a raw command string from the web page to the current control device through DeviceManager
 * and reports the outcome. execute looks up the device's DeviceInfo by MAC. A device that is
 * online gets the command through sendMessage for protocol 15, or through sendOldMessage
 * otherwise, and mOperateCallback reports the result. An offline or unknown device gets an offline
 * state pushed to the page, followed by SUCCESS_OK. With retry enabled, a failed send runs execute
 * again up to RETRY_COUNT_DEFAULT times, one second apart, before NETWOR_OTHER is reported.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfo;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONObject;

public class DtWebCommandTask {
	String mTaskId;
	short mProtocolType;
	boolean isRetry = false;
	/**
	 * Counts down across reruns of this instance: the default of 2 allows three sends in total.
	 */
	int mRetryCount = RETRY_COUNT_DEFAULT;
	String mCommand;
	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	DeviceTable mCurrentDevice;
	private static final int RETRY_COUNT_DEFAULT = 2;
	private static final int RETRY_INTERVAL_TIME = 1000;

	public DtWebCommandTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId,
			short protocolType, String command, boolean retry) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mProtocolType = protocolType;
		mCommand = command;
		isRetry = retry;
	}

	public DtWebCommandTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId,
			short protocolType, String command) {
		this(dtJsCallNativeExecutor, taskId, protocolType, command, false);
	}

	public void execute() {
		UserTable user = ApplicationManager.getInstance().getCurrentUser();
		// Read again on each retry, so a retry goes to whichever device is current at that moment.
		mCurrentDevice = ApplicationManager.getInstance().getCurrentControlDevice();
		// With no current device nothing is sent and the page gets 400.
		if (null != mCurrentDevice) {
			DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
			if (null != deviceInfo && deviceInfo.isOnline()) {
				// Protocol 15 uses sendMessage, which takes no protocol type. Every other value is
				// passed on to sendOldMessage.
				if (mProtocolType == 15) {
					DeviceManager.sendMessage(deviceInfo.getMac(),user.getCmdUser(),
							mCommand.getBytes(), mOperateCallback);
				} else {
					DeviceManager.sendOldMessage(deviceInfo.getMac(),user.getCmdUser(),
							mProtocolType, mCommand.getBytes(), mOperateCallback);
				}
			}else{
				// Being offline is reported as SUCCESS_OK, not as an error. The page learns the
				// device is offline from the ACTION_STATE_UPDATE push sent just before.
				offLineNotice();
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
						DtWebViewState.SUCCESS.SUCCESS_OK, null);
			}
		} else {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
		}
	}
	

	private DTIOperateCallback mOperateCallback = new DTIOperateCallback() {

		@Override
		public void onSuccess(Object tag, int signal) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, null);
		}

		@Override
		public void onFail(Object tag, int signal, String errmsg) {
			// When a retry has been scheduled, no result is sent yet. The page hears of a failure
			// only once the retries are used up or retry is off.
			if (!retryIfNeed()) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
						DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}
	};
	
	private void offLineNotice(){
		try{
			JSONObject jobj = new JSONObject();
			JSONObject result = new JSONObject();
			// Builds {"action":"ACTION_STATE_UPDATE","result":{"online":OFFLINE}} and passes it to
			// the page as a string.
			jobj.put("online", DtWebViewState.OnlineState.OFFLINE);//离线
			result.put("action","ACTION_STATE_UPDATE");
			result.put("result",jobj);
			mDtJsCallNativeExecutor.getDtWebView().dtNativeCallJs(result.toString());
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	private boolean retryIfNeed() {
		boolean shouldRetry = false;
		if (isRetry) {
			if (mRetryCount > 0) {
				mRetryCount--;
				// The wait and the rerun happen on a new thread, so the callback thread is not
				// blocked for RETRY_INTERVAL_TIME.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(RETRY_INTERVAL_TIME);
							// Anything execute throws here is only printed, so the page may get no
							// result for that attempt.
							execute();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}).start();
				shouldRetry = true;
			}
		}

		return shouldRetry;
	}
}
