// Stand-in for the EasyLink library's FirstTimeConfig2, which no registry serves. Written from
// EasyLinkManipulator only: transmitSettings() starts a thread that sends {"link":"easylink","ssid","pwd"}
// as one UDP datagram to DtCloudManager's LAN broadcast setting (default 255.255.255.255; the gateway
// address is not used) port 8090 every second, until the plug answers on the same socket with
// {"mac","ip"} (FTC_SUCCESS), stopTransmitting() is called, or 45 s pass (FTC_TIMEOUT). The events go
// to the listener when one is given (the manipulator passes null and runs its own timer).
package com.bradavan.dtcloud.device.link.easylink;

import com.bradavan.dtcloud.DtCloudManager;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class FirstTimeConfig2 {
    private static final long TIME_OUT = 45 * 1000;
    private final FirstTimeConfigListener mListener;
    private final byte[] mData;
    private volatile boolean mStop;
    private volatile DatagramSocket mSocket;

    public FirstTimeConfig2(FirstTimeConfigListener listener, String pass, byte[] key, String ip, String ssid,
            String deviceName) throws Exception {
        mListener = listener;
        mData = new JSONObject().put("link", "easylink").put("ssid", ssid).put("pwd", pass).toString().getBytes("UTF-8");
    }

    public void transmitSettings() throws Exception {
        mStop = false;
        final DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.setSoTimeout(1000);
        mSocket = socket;
        String lan = DtCloudManager.getLanBroadcastAddress();
        final InetAddress to = InetAddress.getByName(lan == null ? "255.255.255.255" : lan);
        new Thread("FirstTimeConfig2") {
            @Override
            public void run() {
                FirstTimeConfigListener.FtcEvent event = FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT;
                Exception error = null;
                long end = System.currentTimeMillis() + TIME_OUT;
                try {
                    while (!mStop && System.currentTimeMillis() < end) {
                        socket.send(new DatagramPacket(mData, mData.length, to, 8090));
                        try {
                            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
                            socket.receive(in);
                            new JSONObject(new String(in.getData(), 0, in.getLength(), "UTF-8")).getString("mac");
                            event = FirstTimeConfigListener.FtcEvent.FTC_SUCCESS;
                            break;
                        } catch (SocketTimeoutException | org.json.JSONException e) {
                            // no answer yet: send again
                        }
                    }
                } catch (Exception e) {
                    event = FirstTimeConfigListener.FtcEvent.FTC_ERROR;
                    error = e;
                }
                socket.close();
                if (!mStop && mListener != null) mListener.onFirstTimeConfigEvent(event, error);
            }
        }.start();
    }

    public void stopTransmitting() throws Exception {
        mStop = true;
        if (mSocket != null) mSocket.close();
    }
}
