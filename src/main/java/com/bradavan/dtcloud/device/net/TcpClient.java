/*
 * Sends byte payloads to devices over TCP through a process-wide singleton with two worker
 * threads. Each send call wraps its payload in a TcpRequest and adds it to a bounded send queue.
 * TcpSendThread takes requests one at a time and runs each on its own thread, so the connect,
 * write and read for one request finish before the next starts. Every request it runs, failed or
 * not, is then put on a receive queue, where TcpReceiveThread calls handleResult so listener
 * callbacks run apart from the network work. TcpQueue is a separate helper that lets one request
 * run at a time and starts each on a fresh thread.
 */
package com.bradavan.dtcloud.device.net;

import android.content.Context;

import com.brilevan.yksmartplug.utils.Debugger;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TcpClient {

    private static final String TAG = TcpClient.class.getSimpleName();

    /**
     * Port used by the two send overloads that take no port argument.
     */
    public static final int TCP_DEFAUL_PORT = 8080;

    private static volatile TcpClient mInstance = null;

    /**
     * Capacity 30: add() throws IllegalStateException once 30 requests are waiting; the send
     * overloads without a port report it to the listener as TcpError.OTHER.
     */
    private ArrayBlockingQueue<TcpRequest> mTcpSendRequestQueue = new ArrayBlockingQueue<>(30);
    /**
     * Only the send thread fills this queue, using put, which blocks while 30 results wait;
     * sending then stalls until the receive thread catches up.
     */
    private ArrayBlockingQueue<TcpRequest> mTcpReceiveRequestQueue = new ArrayBlockingQueue<>(30);

    private TcpReceiveThread mTcpReceiveThread;
    private TcpSendThread mTcpSendThread;

    private static ConcurrentMap<String, TcpQueue> mTcpQueueMap = new ConcurrentHashMap<>();

    Context context;

    private TcpClient() {
        mTcpSendThread = new TcpSendThread();
        mTcpSendThread.start();

        mTcpReceiveThread = new TcpReceiveThread();
        mTcpReceiveThread.start();
    }

    /**
     * Runs one request at a time and keeps later ones in requestList in arrival order; callers
     * must report each finished request through onCompleteRequest or the rest never start.
     */
    class TcpQueue {

        private boolean isSending = false;
        private ArrayList<TcpRequest> requestList = new ArrayList<>();

        public TcpQueue() {

        }

        public void addTcpRequest(TcpRequest request) {
            synchronized (requestList) {
                if (!isSending) {
                    isSending = true;
                    execute(request);
                } else {
                    requestList.add(request);
                }

                Debugger.logD(TAG, "addTcpRequest: " + request.hashCode() + ", remain: " + requestList.size());
            }
        }

        /**
         * Must be called once per finished request: it starts the oldest waiting request, or
         * clears isSending so the next addTcpRequest runs at once. Holding the lock across both
         * steps stops an add from slipping in between.
         */
        public void onCompleteRequest() {
            synchronized (requestList) {
                isSending = false;
                if (requestList.size() > 0) {
                    TcpRequest nexeRequest = requestList.remove(0);
                    isSending = true;
                    execute(nexeRequest);
                }
            }
        }

        private void execute(TcpRequest request) {
            new Thread(request).start();
        }
    }

    /**
     * Double-checked locking on a volatile field; the constructor starts both worker threads
     * the first time it runs.
     */
    public static TcpClient getInstance() {
        if (mInstance == null) {
            synchronized (TcpClient.class) {
                if (mInstance == null) {
                    mInstance = new TcpClient();
                }
            }
        }
        return mInstance;
    }

    /**
     * Body is sent as UTF-8 inside a TcpPacket on port 8080. Encoding, packing or queueing failures
     * are printed and reported to the listener as TcpError.OTHER.
     */
    public void send(final String mac, String ip, short protocolType, String body, SendListener listener) {
        try {
            TcpPacket packet = new TcpPacket();
            packet.mProtocolType = protocolType;
            packet.mBodyBytes = body.getBytes("utf-8");
            // If packing fails inside WrapPacketData it returns null, and the port overload drops
            // null data, so the listener is not called in that case.
            byte[] data = packet.WrapPacketData();
            send(mac, ip, TCP_DEFAUL_PORT, data, listener);
        } catch (Throwable e) {
            e.printStackTrace();
            if (listener != null) listener.onSendError(TcpError.OTHER);
        }
    }

    public void send(final String mac, String ip, byte[] data, SendListener listener) {
        try {
            send(mac, ip, TCP_DEFAUL_PORT, data, listener);
        } catch (Throwable e) {
            e.printStackTrace();
            if (listener != null) listener.onSendError(TcpError.OTHER);
        }
    }

    public void send(final String mac, String ip, int port, byte[] data, SendListener listener) {
        // Null data is dropped silently: nothing is queued and the listener is never called.
        if (data != null) {
            TcpRequest request = new TcpRequest(mac, ip, port, data, listener);

            addTcpSendRequest(request);
        }
    }

    private void addTcpSendRequest(TcpRequest tcpRequest) {
        // The lock only orders concurrent adders so each logged size follows its own add; take()
        // in the send thread does not hold it.
        synchronized (mTcpSendRequestQueue) {
            mTcpSendRequestQueue.add(tcpRequest);
            Debugger.logD(TAG, "addTcpSendRequest: " + tcpRequest.hashCode() + ", remain: " + mTcpSendRequestQueue.size());
        }
    }

    private void addTcpReceiveRequest(TcpRequest tcpRequest) throws InterruptedException {
        synchronized (mTcpReceiveRequestQueue) {
            // put blocks while holding the lock if 30 results are already waiting.
            mTcpReceiveRequestQueue.put(tcpRequest);
            Debugger.logD(TAG, "addTcpReceiveRequest: " + tcpRequest.hashCode() + ", remain: " + mTcpReceiveRequestQueue.size());
        }
    }

    private class TcpSendThread extends Thread {

        public TcpSendThread() {
            this.setName("TcpSendThread");
        }

        public void run() {
            while (true) {
                try {
                    // send the tcp request to device
                    TcpRequest tcpRequest = mTcpSendRequestQueue.take();
                    // run the request
                    tcpRequest.run();
                    // Requests are passed on whether run succeeded or not; handleResult chooses
                    // between the error and data callbacks.
                    addTcpReceiveRequest(tcpRequest);
                } catch (Throwable e) {
                    // Catching everything keeps the loop alive; a request whose put fails gets no
                    // callback.
                    e.printStackTrace();
                }
            }
        }
    }

    private class TcpReceiveThread extends Thread {

        public TcpReceiveThread() {
            this.setName("TcpReceiveThread");
        }

        public void run() {
            while (true) {
                try {
                    // receive the tcp responce from the device
                    TcpRequest tcpRequest = mTcpReceiveRequestQueue.take();
                    // handle the receive tcp packet
                    tcpRequest.handleResult();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks normally run on TcpReceiveThread; onSendError from a send overload's catch block
     * runs on the caller's thread.
     */
    public interface SendListener {
        public void onReceiveData(String deviceMac, String data);

        public void onSendError(int errorCode);
    }
}
