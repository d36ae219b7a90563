/*
 * Common reply holder, filled by field name, with the error code and its message.
 */
package com.bradavan.dtcloud.push;

/**
 * 云端通用返回：{errcode, errmsg}
 */
public class DTRequestResult {
	public int errcode;
	public String errmsg;
}
