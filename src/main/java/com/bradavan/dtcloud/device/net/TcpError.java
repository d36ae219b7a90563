/*
 * Codes that TcpRequest and TcpClient pass to SendListener.onSendError.
 */
package com.bradavan.dtcloud.device.net;

public class TcpError {
    public static final int CONNECTED_FAILED = 0x00000100; // 连接设备失败，比如socket 连接错误发生
    public static final int OTHER = 0x00000101; // 其他错误
}
