/*
 * Plain holder for one bound device from the server's list, with getters only. Values arrive by
 * field name, so renaming a field such as device_id breaks the mapping.
 */
package com.bradavan.dtcloud.push;

/**
 * 已绑定设备（device/get_user_device 返回的 data[] 元素，Gson 按字段名解析）
 */
public class DTBindingDevice {
	private String mac;
	/** 1 在线，0 离线 */
	private int status;
	private String name;
	/** 图片文件名 */
	private String image;
	private int type;
	private String device_id;
	/** 绑定数据ID */
	private String id;

	public String getMac() {
		return mac;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public int getType() {
		return type;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getId() {
		return id;
	}
}
