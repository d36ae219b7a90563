/*
 * Fetches the accounts held on the current control device through DeviceManager and returns them
 * to the web page as {"accounts": [...]}. execute() needs the device to be known to
 * DeviceInfoManager; otherwise the task ends at once with NETWOR_OTHER. The callback drops empty
 * account strings. A null list or a failed call ends with NETWOR_OTHER. mCurrentDevice is set in
 * execute() and read again in onSuccess, so execute() must come first.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfo;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTAccountListResult;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtGetDeviceAccountsTask {
	DeviceTable mCurrentDevice;

	String mTaskId;

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	public DtGetDeviceAccountsTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
	}

	public void execute() {
		
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		mCurrentDevice = ApplicationManager.getInstance().getCurrentControlDevice();

		DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
		if (deviceInfo == null) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
		} else {
			DeviceManager.getAccounts(deviceInfo.getMac(), userTable.getCmdUser(), mDTIOperateCallback);
		}
	}

	private DTIOperateCallback mDTIOperateCallback = new DTIOperateCallback() {

		@Override
		public void onSuccess(Object data, int code) {
			DTAccountListResult result = (DTAccountListResult) data;
			// The null-list check comes before the result "2" check, so a "2" result with no list
			// ends here without the no-access push.
			if (result.getAccounts() == null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			} else {

				// Result "2" means the account list is not returned; if the device is still known,
				// the page also gets a no-access state push. Either way the task ends with 400.
				if (result.getResult() != null && result.getResult().equals("2")) {
					DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
					if (deviceInfo != null) {
						noAccessNotice();
					}
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
				} else {
					JSONObject jsonObject = new JSONObject();
					JSONArray jsonArray = new JSONArray();

					// Example: accounts ["a", "", "b"] become the JSON array ["a","b"]; the order
					// of the rest is kept.
					for (String acc : result.getAccounts()) {
						if (!StringUtils.isEmpty(acc)) {
							jsonArray.put(acc);
						}
					}

					try {
						jsonObject.put("accounts", jsonArray);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, jsonObject);
				}
			}
		}

		@Override
		public void onFail(Object data, int code, String msg) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
		}

	};

	/**
	 * Pushes a state update straight into the page through dtNativeCallJs, apart from the task
	 * result: {"action":"ACTION_STATE_UPDATE","result":{"online":NO_ACCESS}}. Errors while
	 * building or sending it are only printed, so the caller still goes on to deliver the task
	 * result.
	 */
	private void noAccessNotice() {
		try {

			JSONObject data = new JSONObject();
			JSONObject resultJson = new JSONObject();
			data.put("online", DtWebViewState.OnlineState.NO_ACCESS);
			resultJson.put("action", "ACTION_STATE_UPDATE");
			resultJson.put("result", data);
			mDtJsCallNativeExecutor.getDtWebView().dtNativeCallJs(resultJson.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
