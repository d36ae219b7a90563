package com.bradavan.dtcloud.device.link.lexin;

import java.net.InetAddress;

/**
 * the interface for the result of request
 */
public interface IEsptouchResult {
	boolean isSuc();

	/**
	 *  若超时，则isCancelled返回为false
	 *
	 * @return true if task is interrupted by task.Interrupt()
	 */
	boolean isCancelled();

	/**
	 * the bssid of device
	 * @return the value of bssid for the result
	 */
	String getBssid();

	/**
	 * 
	 * @return the IP address
	 */
	InetAddress getInetAddress();

}
