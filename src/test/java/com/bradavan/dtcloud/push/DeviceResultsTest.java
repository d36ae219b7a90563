package com.bradavan.dtcloud.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import org.junit.Test;

/** The plug's TCP replies as the SDK's results read them. */
public class DeviceResultsTest {

    @Test
    public void accountList() {
        DTAccountListResult ok = DTAccountListResult.instance("k0$4&k1$ACCF23000001&k7$1&k8$10001,10002\n");
        assertEquals("1", ok.getResult());
        assertArrayEquals(new String[] { "10001", "10002" }, ok.getAccounts());
        // no access: a result and no accounts, so DtGetDeviceAccountsTask reaches its no-access branch
        DTAccountListResult denied = DTAccountListResult.instance("k0$4&k1$ACCF23000001&k7$2&k8$");
        assertEquals("2", denied.getResult());
        assertEquals(0, denied.getAccounts().length);
        // no k7: unreadable, accounts null (the task answers 400)
        DTAccountListResult missing = DTAccountListResult.instance("k0$4&k1$ACCF23000001&k8$10001");
        assertNull(missing.getResult());
        assertNull(missing.getAccounts());
    }

    @Test
    public void accountDelete() {
        assertEquals("1", DTAccountDeleteResult.instance("k0$5&k1$ACCF23000001&k7$1").getResult());
        assertEquals("2", DTAccountDeleteResult.instance("k0$5&k1$ACCF23000001&k7$2").getResult());
        assertEquals("3", DTAccountDeleteResult.instance("k0$5&k1$ACCF23000001&k7$3").getResult());
        assertNull(DTAccountDeleteResult.instance("k0$5&k1$ACCF23000001").getResult());
    }

    @Test
    public void firmwareCheckUpgradeAndNotice() throws Exception {
        DTFirmwareUpgradeResult check = DTFirmwareUpgradeResult.instance("k0$8&k1$ACCF23000001&k10$1", 1);
        assertEquals("ACCF23000001", check.getMac());
        assertEquals(1, check.getResult());
        assertEquals(0, DTFirmwareUpgradeResult.instance("k0$8&k1$ACCF23000001&k10$0", 1).getResult());
        assertEquals(5, DTFirmwareUpgradeResult.instance("k0$9&k1$ACCF23000001&k10$5", 2).getResult());
        assertEquals(-1, DTFirmwareUpgradeResult.instance("k0$9&k1$ACCF23000001", 2).getResult());
        // the UDP progress notice goes through UdpReceivePacket.parseBody, as DeviceDataHandle takes it
        UdpReceivePacket packet = new UdpReceivePacket(new byte[0], new LogTrackingObject("test"));
        DTFirmwareUpgradeResult done = DTFirmwareUpgradeResult.instance(packet.parseBody("mac$ACCF23000001&k10$6".getBytes("utf-8")));
        assertEquals("ACCF23000001", done.getMac());
        assertEquals(6, done.getResult());
    }

    @Test
    public void deviceStateOfNothingIsNull() {
        assertNull(DTDeviceState.instance(null));
    }
}
