/*
 * Carries out the native side of page-to-app calls: each public method handles one action by name
 * and receives the call's task id, action name and list of string arguments. Handlers that change
 * the title bar, buttons, shake or speech state post the change to the web view's handler and
 * report success to the executor at once. Device, timer, account, firmware and lock handlers build
 * a command or pick a task type and hand it to a net task, which receives the executor and task
 * id. Other handlers read the current user, the current control device or local timer records and
 * answer directly. All of them share the web view and executor given to the two-argument
 * constructor, plus the user and device held by ApplicationManager.
 */
package com.brilevan.yksmartplug.view.webview;

import android.content.Intent;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.DeviceTimerTable;
import com.brilevan.yksmartplug.device.DeviceInfo;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.device.DeviceJsonHelper;
import com.brilevan.yksmartplug.ui.DeviceWebViewActivity;
import com.brilevan.yksmartplug.utils.MyUtils;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.view.webview.net.DtDelDeviceBindUser;
import com.brilevan.yksmartplug.view.webview.net.DtDeleteDeviceAccountTask;
import com.brilevan.yksmartplug.view.webview.net.DtDeleteDeviceTimeTask;
import com.brilevan.yksmartplug.view.webview.net.DtDeviceBindingTask;
import com.brilevan.yksmartplug.view.webview.net.DtDeviceUserShareTask;
import com.brilevan.yksmartplug.view.webview.net.DtEditDeviceTimeTask;
import com.brilevan.yksmartplug.view.webview.net.DtFirmwareUpgradeTask;
import com.brilevan.yksmartplug.view.webview.net.DtGetDeviceAccountsTask;
import com.brilevan.yksmartplug.view.webview.net.DtGetDeviceBindUser;
import com.brilevan.yksmartplug.view.webview.net.DtGetDeviceTimeTask;
import com.brilevan.yksmartplug.view.webview.net.DtLockWebCommandTask;
import com.brilevan.yksmartplug.view.webview.net.DtSetDeviceTimeSwitchTask;
import com.brilevan.yksmartplug.view.webview.net.DtWebCommandTask;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DtJsCallNativeImpl {
	/**
	 * Source of the UI handler that queued callbacks run on, and of the page callback that
	 * supplies the product files directory and the host activity.
	 */
	private DtWebView mDtWebView;
	/**
	 * Receives each task's state and optional JSON result through onTaskFinished; the net tasks
	 * are given it too.
	 */
	private DtJsCallNativeExecutor mDtJsCallNativeExecutor = null;

	private Gson gson = new Gson();

	public DtJsCallNativeImpl(DtWebView wv,
			DtJsCallNativeExecutor dtJsCallNativeExecutor) {
		mDtWebView = wv;
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
	}

	/**
	 * Leaves both fields null, so every handler that touches the web view or the executor needs
	 * the other constructor.
	 */
	public DtJsCallNativeImpl() {
	}

	/**
	 * 设置标题的值
	 * 
	 * @param taskID
	 *            当前指令的id
	 * @param action
	 *            当前指令操作的方法
	 * @param actionData
	 *            当前指令操作的参数
	 */
	public void set_title(final String taskID, String action,
			ArrayList<String> actionData) {
		// Both a title and a colour are required; with fewer than two arguments nothing is posted
		// and only the error state is reported.
		if (actionData == null || actionData.size() < 2) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		final String title = actionData.get(0);
		final String color = actionData.get(1);
		// The title change runs later on the view's handler, but success is reported at once
		// below, so SUCCESS_OK means "queued", not "applied".
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onTitleChanged(title, color);
			}
		});

		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void show_right_top_button(final String taskID, String action,
			final ArrayList<String> actionData) {
		// Type and text-or-icon path are required; a third argument, the selected icon path, is
		// optional.
		if (actionData == null || actionData.size() < 2) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		final String type = actionData.get(0);
		final String textOrIconPath = actionData.get(1);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// actionData is read again inside the runnable, so the list must not be changed
				// before the post runs; a missing third element becomes an empty string.
				String selectedIconPath = "";
				if (actionData.size() > 2)
					selectedIconPath = actionData.get(2);

				mDtWebView
						.getDtWebPageCallback()
						.onShowRightTopButton(type, textOrIconPath,
								selectedIconPath);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void hide_right_top_button(final String taskID, String action,
			ArrayList<String> actionData) {
		// Takes no arguments and cannot fail at this level, so success is always reported.
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onHideRightTopButton();
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void dt_plug_start_up(String taskID, String action,
			ArrayList<String> actionData) {
		if (actionData == null || actionData.isEmpty()) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}
		// Builds the command from the first argument and the current user's command name, e.g.
		// state "1" and user "u1" give "k0$1&k2$1&k6$u1".
		String state = actionData.get(0);
		String cmdUser = ApplicationManager.getInstance().getCurrentUser()
				.getCmdUser();

		String statestr = "k2$" + state;
		String userCmd = "k6$" + cmdUser;
		// No result is reported here; the task gets the executor and task id, and the short code
		// is passed through unchanged.
		DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(
				mDtJsCallNativeExecutor, taskID, (short) 2,
				new StringBuilder().append("k0$1&").append(statestr)
						.append("&").append(userCmd).toString());
		dtWebTcpCommand.execute();
	}

	public void dt_plug_query(String taskID, String action,
			ArrayList<String> actionData) {
		String cmdUser = ApplicationManager.getInstance().getCurrentUser()
				.getCmdUser();

		// Needs no arguments; the command is always "k0$3&k6$" plus the user, the same one query()
		// sends.
		String userCmd = "k6$" + cmdUser;
		DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(
				mDtJsCallNativeExecutor, taskID, (short) 4,
				new StringBuilder().append("k0$3&").append(userCmd).toString());
		dtWebTcpCommand.execute();
	}

	public void dt_plug_light(String taskID, String action,
			ArrayList<String> actionData) {
		if (actionData == null || actionData.isEmpty()) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}
		String value = actionData.get(0);
		String cmdUser = ApplicationManager.getInstance().getCurrentUser()
				.getCmdUser();

		// For value "5" and user "u1" the command becomes "k0$7&k9$5&k6$u1", sent with code 10.
		String statestr = "k9$" + value;
		String userCmd = "k6$" + cmdUser;
		DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(
				mDtJsCallNativeExecutor, taskID,
				(short) 10, new StringBuilder()
						.append("k0$7&").append(statestr).append("&")
						.append(userCmd).toString());
		dtWebTcpCommand.execute();
	}

	public void send_command(String taskID, String action,
			ArrayList<String> actionData) {
		// Prints the action name to standard output for each call.
		System.out.println("action = " + action);
		String cmdData = "";
		// EDIT_TIMER builds a frame from a fixed prefix plus MyUtils-formatted fields; every other
		// action is looked up in the product's device configuration file.
		if ("EDIT_TIMER".equals(action)) {
			StringBuilder sbUartData = new StringBuilder();

			// 准备一个命令
			sbUartData.append("AA");
			sbUartData.append("20");
			sbUartData.append("0001");
			sbUartData.append("000000000000000010050000");

			// Five arguments: fields are appended in the order arg1, week from arg3, time from
			// arg0, a fresh random id, arg2, arg4, so the timer id is made here, not by the page.
			if (actionData.size() == 5) {
				String timerId = MyUtils.getRandomId();
				sbUartData.append(MyUtils.formatValue(actionData.get(1)));
				sbUartData.append(MyUtils.getByteFromWeek(actionData.get(3))); // 星期 一字节
				sbUartData.append(MyUtils.getTimeFromint(actionData.get(0))); // 时间 两字节

				sbUartData.append(timerId);

				sbUartData.append(MyUtils.formatValue(actionData.get(2)));
				sbUartData.append(MyUtils.formatValue(actionData.get(4)));

				System.out.println("EDIT_TIMER + ID值：" + timerId);
			} else if (actionData.size() == 6) {
				sbUartData.append(MyUtils.formatValue(actionData.get(2)));
				sbUartData.append(MyUtils.getByteFromWeek(actionData.get(4))); // 星期 一字节

				sbUartData.append(MyUtils.getTimeFromint(actionData.get(1))); // 时间 两字节

				// The id arrives in decimal and is turned into lower-case hex before formatting,
				// e.g. "26" becomes "1a"; a non-numeric id throws NumberFormatException here.
				String id = Integer.toHexString(Integer.parseInt(actionData.get(0)));

				sbUartData.append(MyUtils.formatValue(id));
				sbUartData.append(MyUtils.formatValue(actionData.get(3)));
				sbUartData.append(MyUtils.formatValue(actionData.get(5)));
			}

			// The checksum is computed over the whole builder and upper-cased; on this branch
			// cmdData is not checked for emptiness.
			cmdData = MyUtils.getSumCheck(sbUartData)
					.toString().toUpperCase();
		} else {
			String productFileDir = mDtWebView.getDtWebPageCallback()
					.getProductFilesDir();
			// The configuration path is the product files directory followed by the path
			// ProductInfoBusiness returns.
			String filePath = productFileDir
					+ ProductInfoBusiness.getInstance().getDeviceConfigFilePath();
			cmdData = DeviceJsonHelper.getCmdDataForGeneralDevice(filePath,
					action, actionData);
			DeviceTable mDeviceTable = ApplicationManager.getInstance()
					.getCurrentControlDevice();
			// For a current device of type 501 the other helper's result replaces the first one
			// entirely.
			if (mDeviceTable != null
					&& mDeviceTable.getType() == 501) {
				cmdData = DeviceJsonHelper.getDesaiCmdDataForGeneralDevice(
						filePath, action, actionData);
			}
			// An action the configuration cannot turn into a command ends the task as
			// COMMAND_INVALID and sends nothing.
			if (StringUtils.isEmpty(cmdData)) {
				mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.COMMAND_INVALID, null);
				return;
			}
		}

		// Retry is on only for DT_QUERY, matched after upper-casing, so "dt_query" counts too.
		boolean retry = action.toUpperCase().equals("DT_QUERY");
		DtWebCommandTask dtWebCommandTask = new DtWebCommandTask(
				mDtJsCallNativeExecutor, taskID,
				(short) 15, cmdData, retry);
		dtWebCommandTask.execute();
	}

	/**
	 * 打开新的页面
	 */
	public void open_webview(final String taskID, String action,
			ArrayList<String> actionData) {
		// Page path, URL type and animation type are required; a fourth argument is optional.
		if (actionData == null || actionData.size() < 3) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		final String pagePath = actionData.get(0);
		final String urlType = actionData.get(1);
		// A non-numeric third argument throws NumberFormatException here, before anything is
		// posted or reported.
		final int animType = Integer.valueOf(actionData.get(2));
		boolean isNewWebview = true;
		if (actionData.size() > 3) {
			// Only a fourth argument of exactly "0" reuses the current web view; any other value,
			// or none, opens a new activity.
			if (actionData.get(3).equals("0")) {
				isNewWebview = false;
			}
		}

		Runnable r = null;
		if (!isNewWebview) {
			r = new Runnable() {
				@Override
				public void run() {
					// On reuse, type "1" goes through dtLoadLocalUrl and any other type loads
					// pagePath as given.
					if (urlType.equals("1")) // 本地页面
					{
						mDtWebView.dtLoadLocalUrl(pagePath);
					} else {
						mDtWebView.loadUrl(pagePath);
					}
				}
			};
		} else {
			r = new Runnable() {
				@Override
				public void run() {
					try {
						String productFileDir = mDtWebView
								.getDtWebPageCallback().getProductFilesDir();
						String url = "";
						if (productFileDir.startsWith("file:///android_asset"))
							url = productFileDir + "/" + pagePath;
						else
							url = "file://"
									+ mDtWebView.getDtWebPageCallback()
											.getProductFilesDir() + "/"
									+ pagePath;

						// Type "2" discards the file URL built above and uses pagePath unchanged.
						if (urlType.equals("2")) // 网络上的url
						{
							url = pagePath;
						}

						// Slide animations are the default; only animType 2 switches to fade, and
						// any other value keeps the slide.
						int enterAnim = R.anim.ui_enter_right_to_left, exitAnim = R.anim.ui_exit_right_to_left;
						if (animType == 2) {
							enterAnim = R.anim.ui_enter_fade_in;
							exitAnim = R.anim.ui_exit_fade_out;
						}

						Intent intent = new Intent(mDtWebView.getContext(),
								DeviceWebViewActivity.class);
						intent.putExtra("extra_web_url",
								url);
						intent.putExtra("extra_page_path",
								pagePath);
						intent.putExtra(
								"extra_product_files_dir",
								mDtWebView.getDtWebPageCallback()
										.getProductFilesDir());
						// The new page is opened with the binding view turned off, and gets the
						// same product files directory as this page.
						intent.putExtra("extra_key_show_binding",
								false);
						intent.putExtra("extra_anim_type",
								animType);
						mDtWebView.getContext().startActivity(intent);

						// 切换效果
						mDtWebView
								.getDtWebPageCallback()
								.getActivity()
								.overridePendingTransition(enterAnim, exitAnim);
					} catch (Throwable e) {
					}
				}
			};
		}
		// Both branches run on the view's handler; the success report does not wait for them.
		mDtWebView.getHandler().post(r);

		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void open_shake(String taskID, String action,
			ArrayList<String> actionData) {
		// Posts the callback only; onTaskFinished is not called for this task. The same holds for
		// close_shake, open_speech and close_speech.
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onOpenShake();
			}
		});
	}

	public void close_shake(String taskID, String action,
			ArrayList<String> actionData) {
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onCloseShake();
			}
		});
	}

	public void open_speech(String taskID, String action,
			ArrayList<String> actionData) {
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onOpenSpeech();
			}
		});
	}

	public void close_speech(String taskID, String action,
			ArrayList<String> actionData) {
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onCloseSpeech();
			}
		});
	}

	/**
	 * 设置标题栏背景
	 */
	public void set_title_bar_background(final String taskID, String action,
			ArrayList<String> actionData) {
		// Type and value are both passed to the page callback as strings; fewer than two arguments
		// is an illegal-argument error.
		if (actionData == null || actionData.size() < 2) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		final String type = actionData.get(0);
		final String value = actionData.get(1);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback()
						.onTitleBarBackgroud(type, value);
			}
		});

		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void set_back_text(String taskID, String action,
			ArrayList<String> actionData) {
		// Back text and colours are required, in that order.
		if (actionData == null || actionData.size() < 2) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		final String backText = actionData.get(0);
		final String colors = actionData.get(1);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onBackText(backText, colors);
			}
		});

		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void set_back_icon(String taskID, String action,
			final ArrayList<String> actionData) {
		// A normal icon path is required; the selected icon path, read later in the runnable,
		// defaults to an empty string.
		if (actionData == null || actionData.isEmpty()) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		final String normalIconPath = actionData.get(0);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				String selectedIconPath = "";
				if (actionData.size() > 1)
					selectedIconPath = actionData.get(1);
				mDtWebView.getDtWebPageCallback().onBackIcon(normalIconPath,
						selectedIconPath);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void bind_device(String taskID, String action,
			ArrayList<String> actionData) {
		// Binding and unbinding differ only in the task type; arguments are ignored and the task
		// reports its own result.
		DtDeviceBindingTask dtDeviceBindingTask = new DtDeviceBindingTask(
				mDtJsCallNativeExecutor, taskID, DtDeviceBindingTask.TYPE_BINDING);
		dtDeviceBindingTask.execute();
	}

	public void unbind_device(String taskID, String action,
			ArrayList<String> actionData) {
		DtDeviceBindingTask dtDeviceBindingTask = new DtDeviceBindingTask(
				mDtJsCallNativeExecutor, taskID, DtDeviceBindingTask.TYPE_REMOVE_BINDING);
		dtDeviceBindingTask.execute();
	}

	public void get_device_name(String taskID, String action,
			ArrayList<String> actionData) {
		// The device name comes from the current control device and is returned as {"text": name}.
		DeviceTable mDeviceTable = ApplicationManager.getInstance()
				.getCurrentControlDevice();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("text", mDeviceTable.getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, jsonObj);
	}

	public void set_back_anim(String taskID, String action,
			ArrayList<String> actionData) {
		if (actionData == null || actionData.isEmpty()) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		final String finishAnim = actionData.get(0);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().setFinishAnim(finishAnim);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void is_bind(String taskID, String action,
			ArrayList<String> actionData) {
		DeviceTable mDeviceTable = ApplicationManager.getInstance()
				.getCurrentControlDevice();
		JSONObject jsonObj = new JSONObject();
		try {
			// Only a bind value of 2 is reported as 1; every other value, e.g. 1, gives 0.
			jsonObj.put("bind",
					mDeviceTable.getBind() == 2 ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, jsonObj);
	}

	public void get_online(String taskID, String action,
			ArrayList<String> actionData) {
		DeviceTable mDeviceTable = ApplicationManager.getInstance()
				.getCurrentControlDevice();
		JSONObject jsonObj = new JSONObject();
		try {
			// Starts offline and is raised only when the cloud state says online: near online
			// gives 1, otherwise remote online gives 2, and online with neither flag stays
			// offline.
			int onlineState = DtWebViewState.OnlineState.OFFLINE;

			DTDeviceState mDTDeviceState = DeviceManager
					.getDevicesState(mDeviceTable.getMac());
			if (mDTDeviceState != null && mDTDeviceState.isOnline())// 是否在在线
			{
				if (mDTDeviceState.isNearOnline()) {// 本地
					onlineState = 1;// 本地
				} else {
					if (mDTDeviceState.isRemoteOnline()) {// 远端
						onlineState = 2;// 远端
					}
				}
			} else {
				onlineState = DtWebViewState.OnlineState.OFFLINE;
			}

			// 判断是否有权限使用 (无权限 -2 )
			if (mDeviceTable.getAccess() == 0) {
				onlineState = DtWebViewState.OnlineState.NO_ACCESS;
			}

			jsonObj.put("online", onlineState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, jsonObj);
	}

	public void get_accounts(String taskID, String action,
			ArrayList<String> actionData) {
		ApplicationManager.getInstance().getCurrentUser();
		DtGetDeviceAccountsTask gDeviceAccountsTask = new DtGetDeviceAccountsTask(
				mDtJsCallNativeExecutor, taskID);
		gDeviceAccountsTask.execute();
	}

	public void delete_account(String taskID, String action,
			ArrayList<String> actionData) {
		// The first argument names the account to delete and is handed to the task unchanged.
		if (actionData == null || actionData.isEmpty()) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		String deluser = actionData.get(0);

		ApplicationManager.getInstance().getCurrentUser();
		DtDeleteDeviceAccountTask deleteAccountTask = new DtDeleteDeviceAccountTask(
				mDtJsCallNativeExecutor, taskID, deluser);
		deleteAccountTask.execute();
	}

	public void return_page(String taskID, String action,
			ArrayList<String> actionData) {
		// An empty first argument closes the current web view; a non-empty one returns to that
		// page. Neither branch reports a result for the task.
		if (actionData != null && !actionData.isEmpty()) {
			String pagePath = actionData.get(0);
			if (StringUtils.isEmpty(pagePath)) {
				DtWebViewManager.getInstance().finishCurrentWebView();
				return;
			}
			DtWebViewManager.getInstance().returnPage(pagePath);
		} else {
			// With no arguments the error is reported and the current web view is closed as well.
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			DtWebViewManager.getInstance().finishCurrentWebView();
			return;
		}
	}

	public void get_device_data(final String taskID, final String action,

	ArrayList<String> actionData) {
		// Merges the keys of every JSON object in the device's general data map into one flat
		// object; when two objects share a key, the one copied later wins, and HashMap order
		// decides which that is.
		JSONObject json = new JSONObject();
		DeviceTable mDeviceTable = ApplicationManager.getInstance()
				.getCurrentControlDevice();
		if (mDeviceTable != null) {
			DeviceInfo deviceInfo = DeviceInfoManager.getInstance()
					.getDeviceInfo(mDeviceTable.getMac());
			// A missing or offline device leaves the object empty.
			if (deviceInfo != null && deviceInfo.isOnline()) {
				HashMap<String, JSONObject> generalDeviceDataMap = deviceInfo
						.getGeneralDeviceDataMap();
				if (generalDeviceDataMap.size() > 0) {
					Object[] arrays = generalDeviceDataMap.values().toArray();
					for (int i = 0; i < arrays.length; i++) {
						JSONObject jsonObject = (JSONObject) arrays[i];
						Iterator<String> it = jsonObject.keys();
						while (it.hasNext()) {
							String key = it.next();
							try {
								json.put(key, jsonObject.get(key));
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		System.out.println("get_device_data: " + json.toString());
		// An empty object becomes null so that no "result" key is sent at all.
		if (json.length() < 1) {
			json = null;
		}
		// This handler skips onTaskFinished: it removes the task itself and calls back into the
		// page with {"action", "state", optional "result"}.
		mDtJsCallNativeExecutor.removeTask(taskID);
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("action", action);
			jsonData.put("state", DtWebViewState.SUCCESS.SUCCESS_OK);
			if (json != null)
				jsonData.put("result", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mDtJsCallNativeExecutor.getDtWebView().dtCallBackJs(jsonData.toString());
	}

	public void get_username(String taskID, String action,
			ArrayList<String> actionData) {

		// Any failure, including a missing current user, turns into METHOD_OTHER instead of being
		// thrown.
		try {
			JSONObject json = new JSONObject();
			String cmdUser = ApplicationManager.getInstance().getCurrentUser()
					.getCmdUser();
			json.put("username", cmdUser);
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, json);
		} catch (Throwable e) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_OTHER, null);
		}
	}

	public void firmware_check(String taskID, String action,
			ArrayList<String> actionData) {

		// Checking and upgrading use the same task class with different type constants; arguments
		// are ignored.
		DtFirmwareUpgradeTask gDtFirmwareUpgradeTask = new DtFirmwareUpgradeTask(
				mDtJsCallNativeExecutor, taskID, DtFirmwareUpgradeTask.TYPE_CHECK_VERSION);
		gDtFirmwareUpgradeTask.execute();

	}

	public void firmware_upgrade(String taskID, String action,
			ArrayList<String> actionData) {
		DtFirmwareUpgradeTask gDtFirmwareUpgradeTask = new DtFirmwareUpgradeTask(
				mDtJsCallNativeExecutor, taskID, DtFirmwareUpgradeTask.TYPE_UPGRADE);
		gDtFirmwareUpgradeTask.execute();

	}

	public void show_bind(String taskID, String action,
			ArrayList<String> actionData) {

		JSONObject obj = new JSONObject();
		try {
			// Asks the page callback whether binding should show and returns 1 or 0; on error the
			// empty object is still sent with SUCCESS_OK.
			obj.put("bind", mDtJsCallNativeExecutor.getDtWebView()
					.getDtWebPageCallback().showBind() ? 1 : 0);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, obj);
	}

	public void lock_remote_open(String taskID, String action,
			ArrayList<String> actionData) {

		// Remote open, clear and both queries pass actionData to the lock task with no size check.
		DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(
				mDtJsCallNativeExecutor, taskID, DtLockWebCommandTask.TYPE_REMOTE_OPEN, actionData);
		dtWebCommandTask.execute();

	}

	public void lock_add_user(String taskID, String action,
			ArrayList<String> actionData) {

		// Adding a lock user needs at least three arguments, deleting one needs at least one; the
		// whole list goes to the task.
		if (actionData == null || actionData.size() < 3) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(
				mDtJsCallNativeExecutor, taskID, DtLockWebCommandTask.TYPE_ADD_USER, actionData);
		dtWebCommandTask.execute();
	}

	public void lock_delete_user(String taskID, String action,
			ArrayList<String> actionData) {

		if (actionData == null || actionData.size() < 1) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}

		DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(
				mDtJsCallNativeExecutor, taskID, DtLockWebCommandTask.TYPE_DELETE_USER, actionData);
		dtWebCommandTask.execute();
	}

	public void lock_clear_user(String taskID, String action,
			ArrayList<String> actionData) {
		DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(
				mDtJsCallNativeExecutor, taskID, DtLockWebCommandTask.TYPE_CLEAR_USER, actionData);
		dtWebCommandTask.execute();
	}

	public void lock_query_history(String taskID, String action,
			ArrayList<String> actionData) {
		DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(
				mDtJsCallNativeExecutor, taskID, DtLockWebCommandTask.TYPE_QUERY_LOCK_LOG, actionData);
		dtWebCommandTask.execute();
	}

	public void lock_query_status(String taskID, String action,
			ArrayList<String> actionData) {
		DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(
				mDtJsCallNativeExecutor, taskID, DtLockWebCommandTask.TYPE_QUERY_LOCK_STATUS, actionData);
		dtWebCommandTask.execute();

	}

	public void user_get(String taskID, String action,
			ArrayList<String> actionData) {
		// Fetches the users bound to the device; the task reports the result.
		DtGetDeviceBindUser getUserTask = new DtGetDeviceBindUser(
				mDtJsCallNativeExecutor, taskID);
		getUserTask.execute();
	}

	public void user_share(String taskID, String action,
			ArrayList<String> actionData) {

		if (actionData == null || actionData.size() < 1) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}
		// The first argument is the user to share the device with; user_delete takes the user to
		// remove the same way.
		String shareuser = actionData.get(0);

		DtDeviceUserShareTask gDeviceUserShareTask = new DtDeviceUserShareTask(
				mDtJsCallNativeExecutor, taskID, shareuser);
		gDeviceUserShareTask.execute();
	}

	public void user_delete(String taskID, String action,
			ArrayList<String> actionData) {
		if (actionData == null || actionData.size() < 1) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			return;
		}
		String deluser = actionData.get(0);

		DtDelDeviceBindUser gDelDeviceBindUserTask = new DtDelDeviceBindUser(
				mDtJsCallNativeExecutor, taskID, deluser);
		gDelDeviceBindUserTask.execute();

	}

	public void get_timer(String taskID, String action,
			ArrayList<String> actionData) {

		// Takes no arguments; the timer list comes from the task's own request.
		DtGetDeviceTimeTask getTimerTask = new DtGetDeviceTimeTask(
				mDtJsCallNativeExecutor, taskID);
		getTimerTask.execute();
	}

	public void delete_timer(String taskID, String action,
			ArrayList<String> actionData) {
		if (actionData != null && !actionData.isEmpty()) {
			// The first argument is passed to the task as the timer id to delete.
			String deviceId = actionData.get(0);
			DtDeleteDeviceTimeTask deleteTimerTask = new DtDeleteDeviceTimeTask(
					mDtJsCallNativeExecutor, taskID, deviceId);
			deleteTimerTask.execute();
		} else {
			// With no arguments the error is reported and the current web view is closed.
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			DtWebViewManager.getInstance().finishCurrentWebView();
		}
	}

	public void edit_timer(String taskID, String action,
			ArrayList<String> actionData) {
		// Six arguments are required in this order: timer id, open time, open switch, main switch,
		// close switch, days repeat.
		if (actionData == null || actionData.size() < 6) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			DtWebViewManager.getInstance().finishCurrentWebView();
			return;
		}

		String timerId = actionData.get(0);
		String openTime = actionData.get(1);
		String openSwitch = actionData.get(2);

		String mainSwitch = actionData.get(3);
		String closeSwitch = actionData.get(4);
		String daysRepeat = actionData.get(5);

		// The device type is sent as a decimal string.
		String deviceType = ApplicationManager.getInstance()
				.getCurrentControlDevice().getType() + "";

		DtEditDeviceTimeTask editTimerTask = new DtEditDeviceTimeTask(
				mDtJsCallNativeExecutor, taskID, timerId, deviceType, openTime,
				openSwitch, mainSwitch, closeSwitch, daysRepeat);
		editTimerTask.execute();
	}

	// 定时开关
	public void switch_timer(String taskID, String action,
			ArrayList<String> actionData) {
		if (actionData == null || actionData.size() < 2) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			DtWebViewManager.getInstance().finishCurrentWebView();
			return;
		}
		String timerId = actionData.get(0);
		String switchState = actionData.get(1);
		// Timer id and new switch state are passed to the task unchanged.
		DtSetDeviceTimeSwitchTask switchTimerTask = new DtSetDeviceTimeSwitchTask(
				mDtJsCallNativeExecutor, taskID, timerId, switchState);
		switchTimerTask.execute();
	}

	// 查询定时
	public void query_timer(String taskID, String action,
			ArrayList<String> actionData) {
		if (actionData == null || actionData.size() < 1) {
			mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			DtWebViewManager.getInstance().finishCurrentWebView();
			return;
		}
		String timerId = actionData.get(0);
		// Answers from the local timer table, not from a net task.
		DeviceTimerTable mTimerTable = DeviceTimerTable
				.getDeviceTimerByTimingId(timerId);
		JSONObject jsontimerData = null;
		// An unknown id still reports SUCCESS_OK, with a null result.
		if (mTimerTable != null) {
			try {
				jsontimerData = new JSONObject();
				// Every field is sent as a string; "days" comes from getTimingDate and
				// "mainSwitch" from getTimingSwitch. An exception partway leaves the fields added
				// so far.
				jsontimerData.put("closeSwitch",
						mTimerTable.getTimingCloseSwitch() + "");
				jsontimerData.put("id", mTimerTable.getTimingId() + "");
				jsontimerData.put("utime", mTimerTable.getUpdateTime() + "");
				jsontimerData.put("closeTime",
						mTimerTable.getTimingCloseTime() + "");
				jsontimerData
						.put("days", mTimerTable.getTimingDate() + "");
				jsontimerData.put("mainSwitch",
						mTimerTable.getTimingSwitch() + "");
				jsontimerData
						.put("openSwitch", mTimerTable.getTimingOpenSwitch()
								+ "");
				jsontimerData
						.put("openTime", mTimerTable.getTimingOpenTime() + "");
				jsontimerData.put("type", mTimerTable.getDeviceType() + "");
				jsontimerData.put("ctime", mTimerTable.getCreateTime() + "");
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, jsontimerData);
	}

	public void turn_on(String taskID, String action,
			ArrayList<String> actionData) {
		// Sends the same command as dt_plug_start_up with the state fixed at "1"; turn_off below
		// fixes it at "0".
		String state = "1";
		String cmdUser = ApplicationManager.getInstance().getCurrentUser()
				.getCmdUser();

		String statestr = "k2$" + state;
		String userCmd = "k6$" + cmdUser;
		DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(
				mDtJsCallNativeExecutor, taskID, (short) 2,
				new StringBuilder().append("k0$1&").append(statestr)
						.append("&").append(userCmd).toString());
		dtWebTcpCommand.execute();
	}

	public void turn_off(String taskID, String action,
			ArrayList<String> actionData) {
		String state = "0";
		String cmdUser = ApplicationManager.getInstance().getCurrentUser()
				.getCmdUser();

		String statestr = "k2$" + state;
		String userCmd = "k6$" + cmdUser;
		DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(
				mDtJsCallNativeExecutor, taskID, (short) 2,
				new StringBuilder().append("k0$1&").append(statestr)
						.append("&").append(userCmd).toString());
		dtWebTcpCommand.execute();
	}

	public void query(String taskID, String action,
			ArrayList<String> actionData) {
		// Sends exactly the same command and code as dt_plug_query.
		String cmdUser = ApplicationManager.getInstance().getCurrentUser()
				.getCmdUser();

		String userCmd = "k6$" + cmdUser;
		DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(
				mDtJsCallNativeExecutor, taskID, (short) 4,
				new StringBuilder().append("k0$3&").append(userCmd).toString());
		dtWebTcpCommand.execute();
	}

	public void open_microphone(String taskID, String action,
			ArrayList<String> actionData) {
		// Assumes the host activity is a DeviceWebViewActivity and runs directly on the calling
		// thread instead of being posted to the handler.
		DeviceWebViewActivity activity = (DeviceWebViewActivity) mDtJsCallNativeExecutor
				.getDtWebView().getDtWebPageCallback().getActivity();
		activity.onOpenMic();
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}

	public void close_microphone(String taskID, String action,
			ArrayList<String> actionData) {
		DeviceWebViewActivity activity = (DeviceWebViewActivity) mDtJsCallNativeExecutor
				.getDtWebView().getDtWebPageCallback().getActivity();
		activity.onCloseMic();
		// All pending tasks are cleared before this task's own result is reported.
		mDtJsCallNativeExecutor.clearTask();
		mDtJsCallNativeExecutor.onTaskFinished(taskID, DtWebViewState.SUCCESS.SUCCESS_OK, null);
	}
}
