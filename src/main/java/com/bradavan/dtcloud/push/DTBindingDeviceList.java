/*
 * Top-level reply holder. data stays null when the reply carries no data array.
 */
package com.bradavan.dtcloud.push;

/**
 * device/get_user_device 的返回：{errcode, data[]}
 */
public class DTBindingDeviceList {
	public int errcode;
	public DTBindingDevice[] data;
}
