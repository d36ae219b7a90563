/*
 * Sends Wi-Fi credentials to a nearby device by encoding them in the destination addresses of
 * multicast packets, then waits for the device to announce itself. startconnection builds an
 * xmitterTask from the stored SSID, password and access-point BSSID and runs it in the background.
 * The task loops a state machine that sends a preamble, then the SSID, then the password, one step
 * about every 10 ms. Once enough rounds have gone out it starts a DeviceConnectBroadcast and a
 * 45-second TimeOutThread. A device report the listener accepts, or the timeout, calls
 * stopConnection, which cancels the task, broadcast and timer under the same lock that guards
 * starting them.
 */
package com.bradavan.dtcloud.device.link.marvellez;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.bradavan.dtcloud.device.link.DeviceConnectBroadcast;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.smartlink.HfLinkManipulator;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.WifiUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

public class MarvellezLinkManipulator extends LinkManipulator {

    private final String TAG = MarvellezLinkManipulator.class.getSimpleName();
    /* input */
    private Context mContext = null;
    private String mSsid = null;//需要连接到的WiFi名称
    private String mPassword = null;//需要连接到的WiFi密码
    /**
     * Handed to each new DeviceConnectBroadcast.
     */
    private String mCmdUser = null;
    private DeviceConnectBroadcast mDeviceConnectBroadcast = null;
    /**
     * Set true only in startconnection and false only in stopConnection. It is read from the
     * sending task, the timer thread and device reports, hence volatile.
     */
    private volatile boolean mIsConnecting = false;
    private TimeOutThread mTimeOutThread = null;
    /**
     * Milliseconds; checked after each 3-second sleep, so the timeout fires once about 15 sleeps
     * have passed.
     */
    private final long TIME_OUT = 45000;

    private static MarvellezLinkManipulator mInstance = null;

    /**
     * Lazily creates the shared instance, checking again under the lock so two racing first
     * callers still get one object.
     */
    public static MarvellezLinkManipulator getInstance() {
        if (mInstance == null) {
            synchronized (HfLinkManipulator.class) {
                if (mInstance == null)
                    mInstance = new MarvellezLinkManipulator();
            }
        }
        return mInstance;
    }

    /**
     * Watches one attempt for the timeout and is stopped only through mCancel, never interrupted
     * by this class.
     */
    class TimeOutThread extends Thread {
        public volatile boolean mCancel = false;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            long totalTime = 0;

            while (totalTime < TIME_OUT) {
                try {
                    // Checked before each sleep, so a cancel takes effect within one 3-second
                    // sleep; a cancel during the last sleep is caught by the check after the loop.
                    if (mCancel)
                        return;

                    Thread.sleep(3000);
                    totalTime = System.currentTimeMillis() - startTime;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the wait early and falls through to the timeout report
                    // below unless cancelled.
                    break;
                }
            }

            if (!mCancel) {
                Debugger.logD(TAG, "connect time out");
                // A stopped attempt has mIsConnecting false, so nothing is reported then.
                if (mIsConnecting) {
                    if (mListener != null)
                        mListener.onConnectTimeOut();
                    stopConnection();
                }
            }
        }
    }

    /**
     * Reports arriving after a stop are ignored; only a true return from the listener ends the
     * attempt, otherwise listening goes on until the timeout.
     */
    @Override
    public void onReceiveDevice(BroadcastDeviceInfo deviceBasicInfo) {
        if (mIsConnecting) {

            boolean connectFlag = false;

            if (mListener != null) {
                connectFlag = mListener.onConnect(deviceBasicInfo);
            }

            if (connectFlag)
                stopConnection();

        }
    }

    /*LinkManipulator*/
    @Override
    public boolean isConnecting() {
        return mIsConnecting;
    }

    /**
     * Must come before startconnection, because startConnectTask reads mPassword, mSsid and
     * mContext without null checks.
     */
    @Override
    public void setConnection(Context ctx, String ssid, String password, String user) {
        mContext = ctx;
        mSsid = ssid;
        mPassword = password;
        mCmdUser = user;
    }

    @Override
    public void startconnection() {
        super.startconnection();
        synchronized (this) {
            // The flag is set before the task starts so that startBroadcastAndTiming, which checks
            // it, proceeds when sending ends.
            mIsConnecting = true;

            startConnectTask();
        }
    }

    /**
     * cancel(true) interrupts the sending task's sleep, so its loop breaks and releases the
     * multicast lock. The timer is only flagged and exits after its current sleep. Nulling the
     * fields makes the next start build fresh ones.
     */
    @Override
    public void stopConnection() {
        super.stopConnection();
        synchronized (this) {
            mIsConnecting = false;

            if(xmitter!=null){
                xmitter.cancel(true);
                xmitter = null;
            }

            if (mDeviceConnectBroadcast != null) {
                mDeviceConnectBroadcast.stopConnectDevice();
                mDeviceConnectBroadcast = null;
            }

            if (mTimeOutThread != null) {
                mTimeOutThread.mCancel = true;
                mTimeOutThread = null;
            }
        }
    }
    /*LinkManipulator End*/

    private xmitterTask xmitter;

    /**
     * Runs on the sending task's thread when sending ends. Checking mIsConnecting under the lock
     * that stopConnection also takes means a stop racing the end of sending leaves nothing
     * started. An existing broadcast or timer is reused, so a repeat call does not restart the
     * 45-second count.
     */
    private void startBroadcastAndTiming() {
        synchronized (this) {
            if (mIsConnecting) {
                if (mDeviceConnectBroadcast == null) {
                    mDeviceConnectBroadcast = new DeviceConnectBroadcast(mCmdUser);
                    mDeviceConnectBroadcast.setCallback(this);
                }
                mDeviceConnectBroadcast.startConnectDevice();

                if (mTimeOutThread == null) {
                    mTimeOutThread = new TimeOutThread();
                    mTimeOutThread.start();
                }
            }
        }
    }

    private void startConnectTask(){
        xmitter = new xmitterTask();

        // compute passphrase and ssid CRCs
        CRC32 crc32 = new CRC32();
        crc32.reset();
        // getBytes uses the platform default charset, so lengths are byte counts, not character
        // counts.
        crc32.update(mPassword.getBytes());
        // getValue holds the CRC in the low 32 bits of a long, and the int cast keeps exactly
        // those bits. Masking an int with 0xFFFFFFFF changes nothing, so the value may be
        // negative; only its bytes are sent later, through shifts and 0xff masks.
        xmitter.passCRC = (int)crc32.getValue() & 0xFFFFFFFF;
        xmitter.passphrase = mPassword.getBytes();
        xmitter.passLen = mPassword.getBytes().length;

        xmitter.ssid = mSsid;
        xmitter.ssidLen = mSsid.getBytes().length;

        CRC32 crc32_ssid = new CRC32();
        crc32_ssid.reset();
        crc32_ssid.update(xmitter.ssid.getBytes());
        xmitter.ssidCRC = (int)crc32_ssid.getValue() & 0xFFFFFFFF;

        xmitter.mac = new char[6];
        // preamble "EZPR22" sent in state 0
        xmitter.preamble = new char[6];
        xmitter.preamble[0] = 'E';
        xmitter.preamble[1] = 'Z';
        xmitter.preamble[2] = 'P';
        xmitter.preamble[3] = 'R';
        xmitter.preamble[4] = '2';
        xmitter.preamble[5] = '2';

        // mac is taken from the BSSID of the connected access point
        String bssid = WifiUtils.getWifiConnectedBssid(mContext);
        // Expects six colon-separated hex octets; for example "1a:2b:…" gives mac[0] = 0x1A.
        String[] bssidOctets = bssid.split(":");

        for(int i=0; i<6; i++){
            xmitter.mac[i] = (char)Integer.parseInt(bssidOctets[i], 16);
        }

        // Starts the machine at the preamble; the "" argument is not read by doInBackground.
        xmitter.resetStateMachine();
        xmitter.execute("");
    }

    /**
     * startConnectTask fills the fields before execute, and the background thread then only reads
     * them; state and substate change only in the background loop.
     */
    private class xmitterTask extends AsyncTask<String, Void, String> {

        String ssid;
        byte[] passphrase;
        int ssidLen;
        int passLen;
        int ssidCRC;
        int passCRC;
        char[] mac;
        char[] preamble;

        private int state;
        private int substate;

        public void resetStateMachine() {
            state = 0;
            substate = 0;
        }

        /**
         * The one-byte payload carries nothing; the data is the address 226.id.d1.d0, sent to port
         * 5500.
         */
        private void xmitRaw(int id, int d1, int d0){

            byte[] sbuffer = "a".getBytes();
            InetAddress sessAddr;

            // Masking id to 7 bits keeps the second octet within 0..127; callers pass d1 and d0
            // already within 0..255.
            id = id & 0x7f;
            MulticastSocket ms = null;
            try {
                sessAddr = InetAddress.getByName("226." + id + "." + d1 + "." + d0);

                // Each packet uses a fresh socket on local port 1234, closed in finally. A failure
                // is only printed, and the state machine still advances, so that packet is missed
                // for this round.
                ms = new MulticastSocket(1234);

                DatagramPacket dp = new DatagramPacket(sbuffer, sbuffer.length, sessAddr, 5500);
                ms.send(dp);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (ms != null)
                    ms.close();
            }

        }

        /**
         * Substates 0 to 2 send the preamble in pairs with ids 0x78 to 0x7A. For example, substate
         * 0 sends d0 = 'E' (69) and d1 = 'Z' (90) to 226.120.90.69.
         */
        private void xmitState0(int substate){

            int d0, d1, id;

            int preambleIndex0 = substate * 2 + 0;
            int preambleIndex1 = substate * 2 + 1;
            d0 = preamble[preambleIndex0];
            d1 = preamble[preambleIndex1];
            id = 0x78 | substate;

            xmitRaw(id, d1, d0);

        }

        /**
         * Ids are 0x40 | substate. Substate 0 sends the SSID byte length twice, substates 1 and 2
         * send the CRC, and later substates send the SSID bytes.
         */
        private void xmitState1(int substate, int len){

            int id, d0, d1;

            if (substate == 0) {
                id = 0x40;
                d0 = ssidLen;
                d1 = ssidLen;
                xmitRaw(id, d1, d0);
            }
            else if ( (substate == 1) || (substate == 2)) {
                // send SSID CRC bytes
                d0 = (ssidCRC >> (((substate-1) * 2 + 0) * 8)) & 0xff;
                // Substate 1 sends CRC bits 0–7 as d0 and bits 8–15 as d1, and substate 2 sends
                // bits 16–31. A right shift of a negative int fills with ones, which the 0xff mask
                // drops.
                d1 = (ssidCRC >> (((substate-1) * 2 + 1) * 8)) & 0xff;
                id = 0x40 | substate;
                xmitRaw(id, d1, d0);
            }
            else {
                // Substate 3 carries bytes 0 and 1, substate 4 bytes 2 and 3, and so on; with len
                // 1, a final odd byte goes out with d1 = 0.
                id = 0x40 | substate ;
                d0 = ssid.getBytes()[(substate - 3) * 2] & 0xFF;
                if (len == 2) {
                    d1 = ssid.getBytes()[(substate - 3) * 2 + 1] & 0xFF;
                }
                else{
                    d1 = 0;
                }
                xmitRaw(id, d1, d0);
            }

        }

        /**
         * Same layout as xmitState1 but for the passphrase, with the bare substate as id. Password
         * packets therefore use ids below 0x40, SSID packets 0x40 and up, and the preamble 0x78 to
         * 0x7A.
         */
        private void xmitState2(int substate, int len){

            int id, d0, d1;

            if (substate == 0) {
                id = 0;
                d0 = passLen;
                d1 = passLen;
                xmitRaw(id, d1, d0);
            }

            else if ( (substate == 1) || (substate == 2)) {
                // send passphrase CRC bytes
                d0 = (passCRC >> (((substate-1) * 2 + 0) * 8)) & 0xff;
                d1 = (passCRC >> (((substate-1) * 2 + 1) * 8)) & 0xff;
                id = substate;
                xmitRaw(id,d1, d0);
            }

            else {
                id = substate;
                d0 = passphrase[(substate - 3) * 2] & 0xff;
                if (len == 2) {
                    d1 = passphrase[(substate - 3) * 2 + 1] & 0xff;
                }
                else{
                    d1 = 0;
                }
                xmitRaw(id,d1, d0);
            }

        }

        /**
         * Each call is one step: it sends one packet, or two when the final byte of an odd length
         * is sent, or none on a pure state switch.
         */
        private void stateMachine() {

            switch (state) {
                case 0:
                    // After the three preamble pairs, a fourth call only switches state and sends
                    // nothing.
                    if (substate == 3){
                        state = 1;
                        substate = 0;
                    }
                    else{
                        xmitState0(substate);
                        substate++;
                    }
                    break;
                case 1:
                    xmitState1(substate, 2);

                    substate++;

                    // Odd length, e.g. ssidLen 5: when substate reaches 5 (10 == 5 + 5), byte 4
                    // goes out alone after substates 0–4.
                    if (ssidLen % 2 == 1){
                        if (substate * 2 == ssidLen + 5){
                            xmitState1(substate, 1);

                            state = 2;
                            substate = 0;
                        }
                    }
                    else {
                        // Even length, e.g. ssidLen 4: the phase ends when substate reaches 5,
                        // after substates 0–4; with ssidLen 0 it ends after the length and CRC, at
                        // 3.
                        if ( (substate-1) * 2 == ssidLen + 4) {
                            state = 2;
                            substate = 0;
                        }
                    }

                    break;

                case 2:
                    xmitState2(substate,2);

                    substate++;

                    if (passLen % 2 == 1){
                        // if passLen is odd, need to send last byte differently
                        if (substate * 2 == passLen + 5){
                            xmitState2(substate, 1);
                            // The cycle restarts at the preamble; doInBackground counts each
                            // restart as a round.
                            state = 0;
                            substate = 0;
                        }
                    }
                    else {
                        if ( (substate-1) * 2 == passLen + 4) {
                            state = 0;
                            substate = 0;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * For example, an 8-byte SSID and an 8-byte password take 4 + 7 + 7 = 18 steps, about 180
         * ms a round plus socket time.
         */
        @Override
        protected String doInBackground(String... params) {
            int xmitCount = 0;
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock mcastLock = wifi.createMulticastLock("mcastlock");
            mcastLock.acquire();

            while (true) {
                // Seen once per round, including the very first step, so the count is 1 during
                // round one.
                if ((state == 0) && (substate == 0)) {
                    xmitCount++;
                }

                if (xmitCount % 5 == 0) {
                }

                // after 100 full rounds stop sending and start listening for the device
                if (xmitCount >= 100) {
                    // The count reaches 100 at the start of the hundredth round, so 99 complete
                    // rounds are sent. This comes before the cancel check, and
                    // startBroadcastAndTiming's own flag check covers a stop made meanwhile.
                    startBroadcastAndTiming();
                    break;
                }

                // cancel(true) is also caught by the sleep's InterruptedException below; either
                // way the loop breaks.
                if(isCancelled())
                    break;
                // do a single phase of transmitting data given a specific state
                stateMachine();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Reached by every break, so the lock taken above is released when sending ends.
            mcastLock.release();

            return null;
        }
    }
}
