package com.brilevan.yksmartplug.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text packets of the plug (key$value&key$value), as DeviceInfoManager parses them. */
public class DeviceKDataTest {

    @Test
    public void anEmptyValueIsKeptAsEmpty() {
        // A key ending in "$" with nothing after it, here the last one, still gets a value.
        DeviceKData data = DeviceKData.obtainDeviceResult("k0$4&k1$ACCF23E00001&k7$2&k8$");
        assertEquals("ACCF23E00001", data.get("k1"));
        assertEquals("2", data.get("k7"));
        // Empty string, not null.
        assertEquals("", data.get("k8"));
    }
}
