/*
 * Removes an account from the controlled device through DeviceManager.deleteAccounts and reports
 * the outcome through onTaskFinished. execute stores the current device and looks up its
 * DeviceInfo by MAC, failing at once with NETWOR_OTHER when there is none. In the callback a
 * result of "1" means success. When the deleted account is the current user's own, the device's
 * access is also cleared and saved, and the page is told it has no access. Other results and
 * failures report NETWOR_OTHER.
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
import com.bradavan.dtcloud.push.DTAccountDeleteResult;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONObject;

public class DtDeleteDeviceAccountTask {

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	String mTaskId;
	String mAccount;

	public DtDeleteDeviceAccountTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, String account) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mAccount = account;
	}
	
	/**
	 * Set in execute and read in the callback, so execute must run before any callback.
	 */
	DeviceTable mCurrentDevice;
	public void execute() {
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		mCurrentDevice = ApplicationManager.getInstance().getCurrentControlDevice();		
		DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
		if (deviceInfo == null) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
		} else {
			// The acting account is the current user's command user, and the MAC comes from the
			// device info.
			DeviceManager.deleteAccounts(deviceInfo.getMac(), userTable.getCmdUser(), mAccount, mDTIOperateCallback);
		}
	}

	private DTIOperateCallback mDTIOperateCallback = new DTIOperateCallback() {

		@Override
		public void onSuccess(Object object, int code) {
			// The cast expects deleteAccounts to pass a DTAccountDeleteResult; any other type
			// throws ClassCastException out of the callback.
			DTAccountDeleteResult result = (DTAccountDeleteResult) object;
			String success = result.getResult();
			// A result of "2" makes the page show no access if the device is still known; either
			// way the task ends with NETWOR_OTHER.
			if (success != null && success.equals("2")) {
				DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
				if (deviceInfo != null) {
					noAccessNotice();
				}
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			} else if (success != null  && success.equals("1")) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, null);
				UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();	
				// 删除的是当前用户自己时，取消本地访问权限
				if (currentUser != null && currentUser.getCmdUser() != null &&  currentUser.getCmdUser().equals(mAccount)) {
					// Access 0 is saved on the device row, so the revoked access also holds in
					// local data.
					mCurrentDevice.setAccess(0);
					mCurrentDevice.save();
					noAccessNotice();
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, null);
				}
			} else {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
			}
		}

		@Override
		public void onFail(Object object, int code, String message) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.NetworError.NETWOR_OTHER, null);
		}
	};

	/**
	 * Sends a state update that belongs to no task, through dtNativeCallJs rather than
	 * dtCallBackJs and with no state field. The object holds action "ACTION_STATE_UPDATE" and
	 * result {"online":-2}, where -2 is OnlineState.NO_ACCESS. Failures while building or sending
	 * it are printed and ignored.
	 */
	private void noAccessNotice() {

		try {
			JSONObject data = new JSONObject();
			data.put(DtJsCallNativeExecutor.JS_RESULT_ONLINE, DtWebViewState.OnlineState.NO_ACCESS);
			JSONObject result = new JSONObject();
			result.put(DtJsCallNativeExecutor.JS_CALL_ACTION, DtJsCallNativeExecutor.ACTION_STATE_UPDATE);
			result.put(DtJsCallNativeExecutor.JS_CALL_RESULT, data);
			mDtJsCallNativeExecutor.getDtWebView().dtNativeCallJs(result.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
}
