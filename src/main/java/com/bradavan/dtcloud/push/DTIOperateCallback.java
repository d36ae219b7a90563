/*
 * Generic completion callback carrying optional data, a result code and, on failure, a message.
 */
package com.bradavan.dtcloud.push;

/**
 * 操作结果回调
 */
public interface DTIOperateCallback {
	void onSuccess(Object data, int code);

	void onFail(Object data, int code, String msg);
}
