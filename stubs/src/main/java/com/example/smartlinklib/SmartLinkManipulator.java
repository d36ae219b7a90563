// Stand-in for HF's SmartLink library (com.example.smartlinklib), which no registry serves. Written
// from HfLinkManipulator only: Startconnection sends {"link":"smartlink","ssid","pwd"} as one UDP
// datagram to DtCloudManager's LAN broadcast setting (default 255.255.255.255) port 8090 every second
// on its own thread, until the plug answers on the same socket with {"mac","ip"} (onConnect, once),
// StopConnection() is called, or 45 s pass (onConnectTimeOut).
package com.example.smartlinklib;

import android.content.Context;

import com.bradavan.dtcloud.DtCloudManager;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SmartLinkManipulator {
    private static final long TIME_OUT = 45 * 1000;
    private static SmartLinkManipulator sInstance;
    private byte[] mData;
    private InetAddress mTarget;
    private Runner mRunner;

    public interface ConnectCallBack {
        void onConnect(ModuleInfo moduleInfo);

        void onConnectTimeOut();

        void onConnectOk();
    }

    public static synchronized SmartLinkManipulator getInstence() {
        if (sInstance == null) sInstance = new SmartLinkManipulator();
        return sInstance;
    }

    public void setConnection(String ssid, String password, Context context) throws SocketException, UnknownHostException {
        try {
            mData = new JSONObject().put("link", "smartlink").put("ssid", ssid).put("pwd", password).toString().getBytes("UTF-8");
        } catch (Exception e) {
            throw new SocketException(e.toString());
        }
        String lan = DtCloudManager.getLanBroadcastAddress();
        mTarget = InetAddress.getByName(lan == null ? "255.255.255.255" : lan);
    }

    public void Startconnection(ConnectCallBack callBack) {
        StopConnection();
        mRunner = new Runner(callBack);
        mRunner.start();
    }

    public void StopConnection() {
        if (mRunner != null) mRunner.cancel();
        mRunner = null;
    }

    private class Runner extends Thread {
        private final ConnectCallBack mCallBack;
        private final byte[] mBytes = mData;
        private final InetAddress mTo = mTarget;
        private volatile boolean mStop;
        private volatile DatagramSocket mSocket;

        Runner(ConnectCallBack callBack) {
            super("SmartLinkManipulator");
            mCallBack = callBack;
        }

        void cancel() {
            mStop = true;
            if (mSocket != null) mSocket.close();
        }

        @Override
        public void run() {
            boolean connected = false;
            long end = System.currentTimeMillis() + TIME_OUT;
            try (DatagramSocket socket = new DatagramSocket()) {
                mSocket = socket;
                socket.setBroadcast(true);
                socket.setSoTimeout(1000);
                while (!mStop && !connected && System.currentTimeMillis() < end) {
                    socket.send(new DatagramPacket(mBytes, mBytes.length, mTo, 8090));
                    try {
                        DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                        socket.receive(in);
                        new JSONObject(new String(in.getData(), 0, in.getLength(), "UTF-8")).getString("mac");
                        connected = true;
                    } catch (SocketTimeoutException | org.json.JSONException e) {
                        // no answer yet: send again
                    }
                }
            } catch (Exception e) {
                if (!mStop) e.printStackTrace();
            }
            if (mStop) return;
            if (connected) mCallBack.onConnect(new ModuleInfo());
            else mCallBack.onConnectTimeOut();
        }
    }
}
