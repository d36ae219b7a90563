/*
 * Performs one TCP exchange with a device: run opens a socket, writes the whole payload, reads one
 * response chunk and closes everything, storing either the bytes or an error code in fields.
 * handleResult later turns those fields into DeviceDataHandle processing and listener callbacks,
 * so run must finish before handleResult is called. In TcpClient, run executes on TcpSendThread
 * and handleResult on TcpReceiveThread.
 */
package com.bradavan.dtcloud.device.net;

import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class TcpRequest implements Runnable {
    private static final String TAG = TcpRequest.class.getSimpleName();
    private DataOutputStream out;
    private InputStream is;
    /**
     * Milliseconds; used both as the connect timeout and as the read timeout set through
     * setSoTimeout.
     */
    public static final int TIME_OUT = 6000;
    public TcpClient.SendListener mListener;
    private Socket mSock;
    private InetSocketAddress dstAddr;
    private String ip;
    private int port;
    private String mac;
    private byte[] data;
    private byte[] receiveMsg = null;

    private boolean hasError = false;
    private String errorMsg;
    private int errorCode;
    private LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);

    public TcpRequest(String mac, String ip, int port, byte[] data, TcpClient.SendListener listener) {
        this.mac = mac;
        this.ip = ip;
        this.port = port;
        this.data = data;
        this.mListener = listener;
        // The hashCode links this trace to TcpClient's debug lines, which log the same value.
        logTrackingObject.append(hashCode() + "");
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int dstPort) {
        this.port = dstPort;
    }

    @Override
    public void run() {
        try {
            logTrackingObject.append("run");
            dstAddr = new InetSocketAddress(ip, port);
            mSock = new Socket();
            mSock.connect(dstAddr, TIME_OUT);
            mSock.setSoTimeout(TIME_OUT);
            is = mSock.getInputStream();
            out = new DataOutputStream(mSock.getOutputStream());
        } catch (Throwable e) {
            logTrackingObject.append("Exception connect : " + e.toString());
            hasError = true;
            this.errorMsg = e.toString();
            this.errorCode = TcpError.OTHER;

            // Only ConnectException maps to CONNECTED_FAILED; a connect timeout throws
            // SocketTimeoutException, which, like any other exception type, is reported as OTHER.
            if (e instanceof ConnectException) {
                this.errorCode = TcpError.CONNECTED_FAILED;
            }

            // Resources are released before returning so handleResult can report the error without
            // touching the socket.
            release();

            return;
        }
        try {
            out.write(data);
            out.flush();

            // The payload is decoded in the default charset for logging only.
            String message = new String(data, 0, data.length);
            logTrackingObject.append("Send Data : " + message);

            // Read response
            byte[] receiveData = new byte[2048];

            // A single read returns whatever has arrived, up to 2048 bytes, so longer or split
            // responses are cut at the first chunk. If the device closes without sending, read
            // returns -1 and copyOfRange(…, 0, -1) throws, which is recorded as OTHER.
            int length = is.read(receiveData, 0, receiveData.length);
            receiveMsg = Arrays.copyOfRange(receiveData, 0, length);
            logTrackingObject.append("Receive Data : " + new String(receiveMsg));
        } catch (Throwable e) {
            hasError = true;
            errorMsg = e.toString();
            errorCode = TcpError.OTHER;
            logTrackingObject.append("Exception receive : " + e.toString());
        }

        // 释放
        release();
    }

    /**
     * Closing the socket also closes its streams. Nulling each field makes a repeated call do
     * nothing.
     */
    private void release() {
        try {
            // 释放资源
            if (mSock != null) {
                mSock.close();
                mSock = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reports exactly one outcome: onSendError with the recorded code, or DeviceDataHandle
     * processing followed by onReceiveData with the mac and the response decoded in the default
     * charset.
     */
    public void handleResult() {
        if (hasError) {
            if (mListener != null) {
                mListener.onSendError(errorCode);
            }
        } else {
            // handle the received packet
            DeviceDataHandle.getInstance().handleTcpPacket(receiveMsg, logTrackingObject);

            if (mListener != null) {
                mListener.onReceiveData(mac, new String(receiveMsg));
            }
        }

        logTrackingObject.append("handleResult");
        logTrackingObject.toLogString();
    }
}
