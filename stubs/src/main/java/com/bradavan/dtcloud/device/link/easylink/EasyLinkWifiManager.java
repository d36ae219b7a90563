// Stand-in for the EasyLink library's EasyLinkWifiManager, which no registry serves. Written from
// EasyLinkManipulator only: getGatewayIpAddress() gives the Wi-Fi gateway from DhcpInfo as dotted text.
package com.bradavan.dtcloud.device.link.easylink;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class EasyLinkWifiManager {
    private final Context mContext;

    public EasyLinkWifiManager(Context context) {
        mContext = context;
    }

    public String getGatewayIpAddress() {
        WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        int gateway = dhcp == null ? 0 : dhcp.gateway;
        // DhcpInfo keeps the first octet in the low byte
        return (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >>> 24) & 0xFF);
    }
}
