package com.bradavan.dtcloud.device.receive;

import java.util.HashMap;

/**
 * 设备数据类
 */
public class DeviceOnlineNoticeData {

    private HashMap<String, String> mMap = new HashMap<>();

    /**
     * Parses "key$value&key$value" text. Duplicate keys keep the last value; an empty value such as
     * "k8$" is kept as "". A pair with no "$" throws ArrayIndexOutOfBoundsException, which reaches
     * the caller.
     */
    public static DeviceOnlineNoticeData obtainDeviceResult(String data) {
        DeviceOnlineNoticeData deviceResult = new DeviceOnlineNoticeData();
        String[] keyValues = data.split("&");
        for (String s : keyValues) {
            String[] keyValueArray = s.split("\\$", -1);
            deviceResult.put(keyValueArray[0], keyValueArray[1]);
        }
        return deviceResult;
    }

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    public String get(String key) {
        return mMap.get(key);
    }


}
