package com.brilevan.yksmartplug.device;

import java.util.HashMap;

/**
 * Parser for text device packets of the form key$value&key$value.
 */
public class DeviceKData {


    public static final String KEY_SPERATOR = "&";

    private HashMap<String, String> mMap = new HashMap<String, String>();

    /**
     * 将数据包转化为结果数据
     *
     * @param data 原始数据包内容
     * @return 解析后的键值数据
     */
    public static DeviceKData obtainDeviceResult(String data) {
        DeviceKData deviceKData = new DeviceKData();
        // A pair without "$" makes keyValueArray[1] throw, so the whole packet is rejected; an
        // empty value such as "k8$" is kept as ""; a repeated key keeps the last value.
        String[] keyValues = data.split(DeviceKData.KEY_SPERATOR);
        for (String keyValue : keyValues) {
            final String[] keyValueArray = keyValue.split("\\$", -1);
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

    public String getMac() {
        return mMap.get("k0");
    }
}
