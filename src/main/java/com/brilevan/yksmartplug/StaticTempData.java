/*
 * Static holders with no logic: each getter returns whatever its setter last stored, shared by
 * every caller in the process, and every field starts null.
 */
package com.brilevan.yksmartplug;

import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.ProductInfoTable;

import java.util.List;

public class StaticTempData {
    // 搜索到的设备列表
    private static List<DeviceTable> searchDeviceList;
    /**
     * Null until setProductInfoForAddDevice is called. The getter hands back the same stored
     * object to every caller.
     */
    private static ProductInfoTable productInfoForAddDevice;
    private static String weatherImg = null;

    public static List<DeviceTable> getSearchDeviceList() {
        return searchDeviceList;
    }

    public static void setSearchDeviceList(List<DeviceTable> searchDeviceList) {
        StaticTempData.searchDeviceList = searchDeviceList;
    }

    public static ProductInfoTable getProductInfoForAddDevice() {
        return productInfoForAddDevice;
    }

    public static void setProductInfoForAddDevice(ProductInfoTable productInfoForAddDevice) {
        StaticTempData.productInfoForAddDevice = productInfoForAddDevice;
    }

    public static String getWeatherImg() {
        return weatherImg;
    }

    public static void setWeatherImg(String weatherImg) {
        StaticTempData.weatherImg = weatherImg;
    }
}
