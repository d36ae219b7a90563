/*
 * Holds the product id sent in the signed requests and the default control user.
 */
package com.bradavan.dtcloud.utils;

public class Constants {
	/** 云平台产品ID */
	public static final String PRODUCT_ID = "50029";
	/** 未登录时的默认控制用户 */
	public static final String DEFAULT_USER = "dtcloud";
}
