/*
 * Runs page requests for native work on a private background thread and sends each outcome back to
 * the page. execute wraps a method name, a callback action and string parameters in a task, stores
 * it in a map under a fresh numeric id and posts it to the handler thread. The task finds a public
 * method of the same name on DtJsCallNativeImpl and invokes it with its id. The net tasks in this
 * package receive that id and later pass it to onTaskFinished, which removes the task and, unless
 * the page has finished, sends the state and data to the page as JSON. The constructor starts the
 * thread, and destroy stops it.
 */
package com.brilevan.yksmartplug.view.webview;

import android.os.Handler;
import android.os.HandlerThread;

import com.bradavan.dtcloud.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class DtJsCallNativeExecutor {

	public static final String JS_CALL_MARK = "http://dt_jscall:";// 固定头
	public static final String JS_CALL_METHOD = "method";// 调用的方法名
	public static final String JS_CALL_ACTION = "action";// native调用完成后回调js的动作名
	public static final String JS_CALL_STATE = "state";// native调用完成后回调js的返回码
	public static final String JS_CALL_RESULT = "result";// 根据不同请求返回不同参数

	public static final String JS_RESULT_SIZE = "size"; // 宽度 高度 int

	public static final String ACTION_WEBVIEW_RESUME = "ACTION_WEBVIEW_RESUME";

	public static final String ACTION_SHAKE = "ACTION_SHAKE";// 摇一摇监听 String

	public static final String JS_RESULT_BIND = "bind";// 绑定 bool
	public static final String JS_RESULT_ONLINE = "online";// 在线状态 int
	public static final String JS_RESULT_TEXT = "text";// 开关 1 = 开, 0 = 关，2= 停止工作 int
	public static final String JS_RESULT_MIC = "music";// 麦克风是否工作 bool

	public static final String ACTION_STATE_UPDATE = "ACTION_STATE_UPDATE";// 状态更新
	public static final String ACTION_SPEECH_RECOGNIZE = "ACTION_SPEECH_RECOGNIZE";// native向网页发送语音识别后的string value
	public static final String ACTION_MICROPHONE = "ACTION_MICROPHONE";// 语音输入是否已打开 int

	public static final String ACTION_DEVICE_ONLINE = "ACTION_DEVICE_ONLINE";
	public static final String ACTION_RIGHT_TOP_BUTTON_CLICK = "ACTION_RIGHT_TOP_BUTTON_CLICK";// 点击右上角按钮

	public static final String ACTION_FIRMWARE_UPGRADE = "ACTION_FIRMWARE_UPGRADE"; // 固件升级
	public static final String JS_RESULT_FIRMWARE = "firmware";
	public static final String JS_RESULT_DOWNLOAD = "download";

	public static final String ACTION_SPEECH_ERROR = "ACTION_SPEECH_ERROR";// 语音识别出现错误

	public static final String ACTION_SPEECH_VOLUME_CHANGE = "ACTION_SPEECH_VOLUME_CHANGE";// 语音音量变化

	public static final String JS_RESULT_USERNAME = "username";// 用户名

	public static final String JS_RESULT_ACCOUNTS = "accounts";// 设备账户组（JSONArray）
	
	private DtWebView mDtWebView;
	private DtJsCallNativeImpl mDtJsCallNativeImpl;
	/**
	 * Holds tasks that are queued or still awaiting a result, keyed by taskId. It is concurrent
	 * because the handler thread and whichever thread calls onTaskFinished both touch it.
	 */
	private ConcurrentHashMap<String, DtJsCallNativeTask> mTaskMap;
	/**
	 * incrementAndGet makes the first id "1", then "2", and so on, and concurrent execute calls
	 * still get distinct ids.
	 */
	private final AtomicLong mTaskIds = new AtomicLong();

	public DtJsCallNativeExecutor(DtWebView dtWebView) {
		mDtWebView = dtWebView;
		// The creation time in the name keeps the thread names of several executors apart. The
		// handler built on this looper runs tasks one at a time, in the order they were posted.
		mHandlerThread = new HandlerThread("DtJsCallNativeExecutor-" + System.currentTimeMillis());
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		mDtJsCallNativeImpl = new DtJsCallNativeImpl(dtWebView, this);
		mTaskMap = new ConcurrentHashMap<String, DtJsCallNativeExecutor.DtJsCallNativeTask>();
	}

	public DtWebView getDtWebView() {
		return mDtWebView;
	}

	public void execute(String methodName, String action, ArrayList<String> params) {
		DtJsCallNativeTask task = new DtJsCallNativeTask(methodName, action, params);
		// The task is stored before it is posted, so a result that arrives quickly still finds it
		// in the map.
		mTaskMap.put(task.taskId, task);
		mHandler.post(task);
	}

	/**
	 * Removing the task first means each task reports at most once, because a second call with the
	 * same id finds nothing. Any exception, such as a null page callback, is printed and
	 * swallowed.
	 */
	public void onTaskFinished(String taskId, int state, Object data) {
		try {
			DtJsCallNativeTask task = mTaskMap.remove(taskId);
			// 任务仍存在，并且页面没有退出时，进行通知
			if (task != null && !mDtWebView.getDtWebPageCallback().isFinished()) {
				task.onFinished(state, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the task without telling the page, so a later onTaskFinished for this id does nothing.
	 */
	public void removeTask(String taskId) {
		mTaskMap.remove(taskId);
	}

	/**
	 * After quit the looper discards messages still queued, so pending tasks never run.
	 */
	public void destroy() {
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
	}

	/**
	 * The values are copied to an array so the loop does not walk the live map. The flag only
	 * stops a task that has not started run yet, and the tasks stay in the map.
	 */
	public void clearTask() {
		Object[] tasks = mTaskMap.values().toArray();
		for (Object object : tasks) {
			DtJsCallNativeTask task = (DtJsCallNativeTask) object;
			task.cancleTask();
			mHandler.removeCallbacks(task);
		}
	}

	class DtJsCallNativeTask implements Runnable {

		public DtJsCallNativeTask(String methodName, String action, ArrayList<String> params) {
			this.methodName = methodName;
			this.action = action;
			this.params = params;
		}

		String methodName = "";
		String action = "";
		ArrayList<String> params;
		boolean isCancel = false;
		/**
		 * The id is the task's number in this executor, so no two tasks share one.
		 */
		String taskId = "" + mTaskIds.incrementAndGet();

		public void cancleTask() {
			isCancel = true;
		}

		/**
		 * When the method call succeeds nothing is reported here, and the page gets its result
		 * only from a later onTaskFinished with this taskId. Reflection failures map to
		 * NativeRequestError codes: an unknown methodName reports 101, and an exception thrown
		 * inside the called method arrives wrapped and reports 104.
		 */
		@Override
		public void run() {
			// 判断任务是否取消
			if (isCancel)
				return;
			try {
				// 通过反射调用DtJsCallNativeImpl中同名的方法
				Method method;
				// Only a public method taking (String, String, ArrayList) matches, so a method
				// with the right name but another signature counts as not found.
				method = DtJsCallNativeImpl.class.getMethod(methodName, String.class, String.class, ArrayList.class);
				method.invoke(mDtJsCallNativeImpl, taskId, action, params);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				onTaskFinished(taskId, DtWebViewState.NativeRequestError.METHOD_NOT_FOUND, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				onTaskFinished(taskId, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ARGUMENT, null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				onTaskFinished(taskId, DtWebViewState.NativeRequestError.METHOD_ILLEGAL_ACCESS, null);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				onTaskFinished(taskId, DtWebViewState.NativeRequestError.METHOD_INVOCATION_TARGET, null);
			} catch (Throwable e) {
				e.printStackTrace();
				onTaskFinished(taskId, DtWebViewState.NativeRequestError.METHOD_OTHER, null);
			}
		}

		/**
		 * native返回请求结果给网页
		 * 
		 * @param state
		 * @param data
		 */
		public void onFinished(int state, Object data) {
			// 判断回调方法名是否存在
			if (!StringUtils.isEmpty(action)) {
				// With an empty action the page has nothing to call back, so the result is
				// dropped. For example, action "A", state 200 and data {"x":1} give an object with
				// action "A", state 200 and result {"x":1}; with null data the result key is left
				// out.
				try {
					JSONObject jsonData = new JSONObject();

					jsonData.put(DtJsCallNativeExecutor.JS_CALL_ACTION, action);
					jsonData.put(DtJsCallNativeExecutor.JS_CALL_STATE, state);
					if (data != null) {
						jsonData.put(DtJsCallNativeExecutor.JS_CALL_RESULT, data);
					}
					mDtWebView.dtCallBackJs(jsonData.toString());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private HandlerThread mHandlerThread = null;
	private Handler mHandler = null;
}
