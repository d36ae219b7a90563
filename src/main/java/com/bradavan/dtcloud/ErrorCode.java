/*
 * Integer codes passed to DTIOperateCallback.onFail: the 30000 values cover network and binding
 * failures, the 40000 values other and app authentication failures.
 */
package com.bradavan.dtcloud;

public class ErrorCode {

	/** 网络错误 */
	public static final int NET_ERROR = 30000;

	/** 连接超时 */
	public static final int CONNECT_TIME_OUT = 30100;

	/** 拔掉WIFI Or SonicFailed */
	public static final int DEVICE_BIND_ERROR = 30101;

	/** 其他错误 */
	public static final int OTHER_ERROR = 40000;

	/** App鉴权失败 */
	public static final int PACKAGE_FAILED = 40001;
	
	
}
