package com.bradavan.dtcloud.device.receive;

import java.util.HashMap;

/**
 * 设备获取的k数据
 */
public class DeviceKData {
    private HashMap<String, String> mMap = new HashMap<>();

    public static final String KEY_SPERATOR = "&";


    /**
     * Input is "key$value" pairs joined by "&". A later duplicate key overwrites an earlier one. A
     * pair without "$" throws ArrayIndexOutOfBoundsException, an empty value such as "k8$" is kept
     * as "", and null data throws NullPointerException.
     */
    public static DeviceKData obtainDeviceResult(String data) {
        DeviceKData deviceKData = new DeviceKData();
        String[] keyValues = data.split(KEY_SPERATOR);
        for (String s : keyValues) {
            String[] keyValueArray = s.split("\\$", -1);
            deviceKData.put(keyValueArray[0], keyValueArray[1]);
        }
        return deviceKData;
    }

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    public String get(String key) {
        return mMap.get(key);
    }


}
