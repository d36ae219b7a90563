/*
 * Buffers the lines of one piece of work and emits them as one debug log under the given tag.
 */
package com.bradavan.dtcloud.utils;

import com.brilevan.yksmartplug.utils.Debugger;

/**
 * 收集一次处理过程中的日志，处理结束后一次输出
 */
public class LogTrackingObject {

	private final String mTag;
	private final StringBuffer mLog = new StringBuffer();

	public LogTrackingObject(String tag) {
		mTag = tag;
	}

	public void append(String log) {
		mLog.append(log).append('\n');
	}

	/**
	 * Logs the buffer without clearing it, so a second call repeats every earlier line.
	 */
	public void toLogString() {
		Debugger.logD(mTag, mLog.toString());
	}
}
