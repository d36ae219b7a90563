/*
 * Asks the device through DeviceManager to check its firmware version or to upgrade, depending on
 * mType, and returns the numeric outcome to the web page as {"firmware": result}. execute() first
 * looks up the current control device's state. When no state is known or the device is not
 * near-online, it ends the task with NETWOR_OTHER without contacting the device. Otherwise the
 * callback gets the outcome: onSuccess casts the data to DTFirmwareUpgradeResult and reports
 * SUCCESS_OK with the JSON, and onFail reports NETWOR_OTHER.
 */
package com.brilevan.yksmartplug.view.webview.net;

import android.content.Context;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONObject;

public class DtFirmwareUpgradeTask {

	public static final int TYPE_CHECK_VERSION = 1;
	public static final int TYPE_UPGRADE = 2;

	private DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	private String mTaskId;
	/**
	 * Defaults to TYPE_CHECK_VERSION, but the constructor always overwrites it with the caller's
	 * value, which is passed straight to firmwareUpgrade.
	 */
	private int mType = TYPE_CHECK_VERSION;

	private DeviceTable mCurrentDevice;

	private Context mContext;

	public DtFirmwareUpgradeTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, int type) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mType = type;
		mContext = dtJsCallNativeExecutor.getDtWebView().getContext();
	}

	public void execute() {
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		mCurrentDevice = ApplicationManager.getInstance().getCurrentControlDevice();
		DTDeviceState deviceState = DeviceManager.getDevicesState(mCurrentDevice.getMac());

		if (deviceState == null || !deviceState.isNearOnline()) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
		} else {
			DeviceManager.firmwareUpgrade(mCurrentDevice.getMac(), userTable.getCmdUser(), mType, mDTIOperateCallback);
		}

	}

	private DTIOperateCallback mDTIOperateCallback = new DTIOperateCallback() {

		@Override
		public void onSuccess(Object data, int code) {
			DTFirmwareUpgradeResult result = (DTFirmwareUpgradeResult) data;
			upgradeResult(result.getResult());
		}

		@Override
		public void onFail(Object data, int code, String msg) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
		}
	};

	private void upgradeResult(int result) {
		JSONObject firmwareJson = new JSONObject();
		try {
			// Success is reported even if this put fails, in which case the page receives an empty
			// object.
			firmwareJson.put("firmware", result);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, firmwareJson);
	}

}
