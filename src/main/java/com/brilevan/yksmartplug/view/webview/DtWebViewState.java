/*
 * Integer status codes sent to the page in the state field, grouped by range. Success is 200,
 * network failures are 400 to 402, and errors in running a native call are 100 to 105. The last
 * group holds the values for the device's switch and online states.
 */
package com.brilevan.yksmartplug.view.webview;

public class DtWebViewState {

	/**
	 * 成功
	 */
	public class SUCCESS {
		private static final int BASE = 200;
		public static final int SUCCESS_OK = BASE + 0;// 成功
	}

	/**
	 * 网络请求错误
	 */
	public class NetworError {
		private static final int BASE = 400;
		public static final int NETWOR_OTHER = BASE + 0;// 其他请求错误
		public static final int NETWOR_TIMEOUT = BASE + 1;// 超时
		public static final int NETWOR_NO_CONNECTION = BASE + 2;// 无网络
	}

	/**
	 * 请求方法错误
	 */
	public class NativeRequestError {
		/**
		 * Each code is BASE plus an offset; for example, METHOD_ILLEGAL_ACCESS is 100 + 3 = 103.
		 */
		private static final int BASE = 100;
		public static final int METHOD_OTHER = BASE + 0;
		public static final int METHOD_NOT_FOUND = BASE + 1;
		public static final int METHOD_ILLEGAL_ARGUMENT = BASE + 2;
		public static final int METHOD_ILLEGAL_ACCESS = BASE + 3;
		public static final int METHOD_INVOCATION_TARGET = BASE + 4;
		public static final int COMMAND_INVALID = BASE + 5;
	}

	/**
	 * The values 0, 1 and 2 match the text field's off, on and stopped, and the negative values
	 * mark states where the device cannot be used.
	 */
	public class OnlineState {
		public static final int CLOSE = 0;
		public static final int OPEN = 1;
		public static final int STOP = 2;
		public static final int UNMATCH = -3;
		public static final int NO_ACCESS = -2;
		public static final int OFFLINE = -1;
	}
}
