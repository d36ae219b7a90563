/*
 * Builds device command strings as '&'-joined key$value pairs, where k0 selects the command and k6
 * carries the user argument. For example, getDeviceOnCmd("u") returns "k0$1&k2$1&k6$u". Arguments
 * are inserted verbatim without escaping, so a value containing '&' or '$' changes the string's
 * structure.
 */
package com.bradavan.dtcloud.device.net;

/**
 * 主要是指令
 */
public class TcpCmdSet {

    public static String getDeviceOnCmd(String cmdUser) {
        String k0 = "k0$1";
        String k2 = "k2$1";
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k2 + "&" + k6;
    }

    /**
     * Same as the on command except for k2$0; getDeviceStopCmd differs only by using k2$2.
     */
    public static String getDeviceOffCmd(String cmdUser) {
        String k0 = "k0$1";
        String k2 = "k2$0";
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k2 + "&" + k6;
    }

    /**
     * time and time_type are inserted as given; the method does not check their format.
     */
    public static String getDeviceTimeCmd(String userName, String time, int time_type) {
        String k0 = "k0$2";
        String k3 = "k3$" + time_type;
        String k4 = "k4$" + time;
        String k6 = "k6$" + userName;
        return k0 + "&" + k3 + "&" + k4 + "&" + k6;
    }

    public static String getDeviceStateCmd(String cmdUser) {
        String k0 = "k0$3";
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k6;
    }

    public static String getDeviceStopCmd(String cmdUser) {
        String k0 = "k0$1";
        String k2 = "k2$2";
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k2 + "&" + k6;
    }

    public static String getDeviceAccountCmd(String cmdUser) {
        String k0 = "k0$4";
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k6;
    }

    public static String getDeleteAccountCmd(String cmdUser, String account) {
        String k0 = "k0$5";
        String k6 = "k6$" + cmdUser;
        String k8 = "k8$" + account;
        return k0 + "&" + k6 + "&" + k8;
    }


    /**
     * Here k9 comes before k6, unlike the other builders; the boolean is sent as 1 or 0.
     */
    public static String getBreathingLightOnOrOffCmd(String cmdUser, boolean on) {
        String k0 = "k0$7";
        String k9 = "k9$" + (on ? 1 : 0);
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k9 + "&" + k6;
    }

    public static String getFirmwareCheckCmd(String cmdUser) {
        String k0 = "k0$8";
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k6;
    }

    public static String getFirmwareUpgradeCmd(String cmdUser) {
        String k0 = "k0$9";
        String k6 = "k6$" + cmdUser;
        return k0 + "&" + k6;
    }
}
