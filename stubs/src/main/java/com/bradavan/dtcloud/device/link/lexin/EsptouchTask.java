// Stand-in for the ESP-Touch library's EsptouchTask, which no registry serves. Written from
// EsptouchManipulator only: executeForResults(1) sends {"link":"esptouch","ssid","pwd","bssid"} as one
// UDP datagram to DtCloudManager's LAN broadcast setting (default 255.255.255.255) port 8090 every
// second, until the plug answers on the same socket with {"mac","ip"} (reported to the listener and
// returned as a successful result: BSSID = mac, InetAddress = ip), interrupt() is called (cancelled
// result) or 45 s pass (unsuccessful result, which the manipulator reports as a timeout).
package com.bradavan.dtcloud.device.link.lexin;

import android.content.Context;

import com.bradavan.dtcloud.DtCloudManager;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private static final long TIME_OUT = 45 * 1000;
    private final String mSsid, mBssid, mPassword;
    private IEsptouchListener mListener;
    private volatile boolean mCancelled;
    private volatile DatagramSocket mSocket;

    public EsptouchTask(String ssid, String bssid, String password, boolean isSsidHidden, Context context) {
        mSsid = ssid;
        mBssid = bssid;
        mPassword = password;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        mListener = esptouchListener;
    }

    @Override
    public void interrupt() {
        mCancelled = true;
        if (mSocket != null) mSocket.close();
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public IEsptouchResult executeForResult() {
        return executeForResults(1).get(0);
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        Result result = new Result();
        try (DatagramSocket socket = new DatagramSocket()) {
            mSocket = socket;
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
            // This stub sends the settings as plain JSON; the ESP-Touch library encodes them in
            // the lengths of UDP packets instead.
            byte[] out = new JSONObject().put("link", "esptouch").put("ssid", mSsid).put("pwd", mPassword)
                    .put("bssid", mBssid == null ? "" : mBssid).toString().getBytes("UTF-8");
            String lan = DtCloudManager.getLanBroadcastAddress();
            InetAddress to = InetAddress.getByName(lan == null ? "255.255.255.255" : lan);
            long end = System.currentTimeMillis() + TIME_OUT;
            while (!mCancelled && System.currentTimeMillis() < end) {
                socket.send(new DatagramPacket(out, out.length, to, 8090));
                try {
                    DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                    socket.receive(in);
                    JSONObject answer = new JSONObject(new String(in.getData(), 0, in.getLength(), "UTF-8"));
                    result.bssid = answer.getString("mac");
                    result.address = InetAddress.getByName(answer.getString("ip"));
                    if (mListener != null) mListener.onEsptouchResultAdded(result);
                    break;
                } catch (SocketTimeoutException | org.json.JSONException e) {
                    // no answer yet: send again
                }
            }
        } catch (Exception e) {
            if (!mCancelled) e.printStackTrace();
        }
        result.cancelled = mCancelled && result.bssid == null;
        return Collections.<IEsptouchResult>singletonList(result);
    }

    private static class Result implements IEsptouchResult {
        String bssid;
        InetAddress address;
        boolean cancelled;

        @Override
        public boolean isSuc() {
            return bssid != null;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
