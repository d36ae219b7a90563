/*
 * Checks the table classes' static finders against rows saved through the helpers at the end of
 * the file. Each test saves a few rows that differ in a single column, then asserts which rows a
 * finder returns and which it passes over. The helpers set only the columns a finder reads, so any
 * other value the tests see comes from the table classes themselves.
 */
package com.brilevan.yksmartplug.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The tables' finders over the app's database (new for each test). */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    @Test
    public void currentUserIsTheNewestLoggedInAndUidFindsAny() {
        // Types alternate 1, 2, 1, 2, so 10003 is the later of the two type-1 rows and 10004 is
        // the newest row overall.
        user("10001", 1);
        user("10002", 2);
        user("10003", 1);
        user("10004", 2);
        // The asserted 10003 shows the finder picks the most recently saved row of type 1 and
        // skips the newer type-2 row.
        UserTable current = UserTable.getCurrentUser();
        assertEquals("10003", current.getUid());
        assertEquals("10003", current.getCmdUser());
        // Lookup by uid ignores type, so the type-2 row is found; an unknown uid yields null
        // rather than throwing.
        assertEquals("10004", UserTable.getUserByUid("10004").getUid());
        assertNull(UserTable.getUserByUid("10009"));
    }

    @Test
    public void devicesByUidAndMacBoundOnlyAndByDataId() {
        // The same mac is saved under two uids, and 10001 has one row with bind 2 and one with
        // bind 1.
        device("10001", "ACCF23000001", 2, "11");
        device("10001", "ACCF23000002", 1, "12");
        device("10002", "ACCF23000001", 2, "21");
        assertEquals("11", DeviceTable.getDeviceByMac("10001", "ACCF23000001").getDataId());
        assertEquals("21", DeviceTable.getDeviceByMac("10002", "ACCF23000001").getDataId());
        // A mac lookup needs both uid and mac to match: 10002 has no row for the second mac.
        assertNull(DeviceTable.getDeviceByMac("10002", "ACCF23000002"));
        // Only the bind-2 row of 10001 comes back, so the bind-1 row is filtered out.
        List<DeviceTable> bound = DeviceTable.getBindingDeviceByUid("10001");
        assertEquals(1, bound.size());
        assertEquals("ACCF23000001", bound.get(0).getMac());
        assertEquals("ACCF23000002", DeviceTable.getDeviceByDataId("12").getMac());
        // The device id is "device-12", so this null shows the lookup matches the data id column
        // only.
        assertNull(DeviceTable.getDeviceByDataId("device-12"));
        // The helper never sets access, so the asserted 1 comes from the table class, not from the
        // test.
        assertEquals(1, DeviceTable.getDeviceByDataId("21").getAccess());
    }

    @Test
    public void globalPackRowIsMadeOnceAndKeptOutOfTheProductList() {
        ProductInfoTable product = new ProductInfoTable();
        product.setProductID(1);
        product.save();
        // The first call creates and saves the global row; the next calls return that same row.
        ProductInfoTable global = ProductInfoTable.getGlobalPackage();
        global.setCurPackVer(3);
        global.save();
        assertEquals(global.getId(), ProductInfoTable.getGlobalPackage().getId());
        assertEquals(3, ProductInfoTable.getGlobalPackage().getCurPackVer());
        // A plain select sees both rows, while getAll hides the global one.
        assertEquals(2, new Select().from(ProductInfoTable.class).execute().size());
        List<ProductInfoTable> all = ProductInfoTable.getAll();
        assertEquals(1, all.size());
        assertEquals(1, all.get(0).getProductID());
        assertEquals(product.getId(), ProductInfoTable.queryProductInfoById("1").getId());
        // deleteAll empties the product list but keeps the global row under the same id.
        ProductInfoTable.deleteAll();
        assertEquals(0, ProductInfoTable.getAll().size());
        assertEquals(global.getId(), ProductInfoTable.getGlobalPackage().getId());
    }

    @Test
    public void timersByUserAndMacAndByTimingId() {
        timer("a", "ACCF23000001", "t1");
        timer("a", "ACCF23000001", "t2");
        timer("a", "ACCF23000002", "t3");
        timer("b", "ACCF23000001", "t4");
        assertEquals(2, DeviceTimerTable.getDeviceTimerByUserAndMac("a", "ACCF23000001").size());
        assertEquals("ACCF23000002", DeviceTimerTable.getDeviceTimerByTimingId("t3").getDeviceMac());
        // Deleting by timing id removes one row and leaves t2 under the same user and mac.
        DeviceTimerTable.deleteDeviceTimerByTimingId("t1");
        assertNull(DeviceTimerTable.getDeviceTimerByTimingId("t1"));
        assertEquals("t2", DeviceTimerTable.getDeviceTimerByUserAndMac("a", "ACCF23000001").get(0).getTimingId());
        // Deleting by user and mac leaves the other mac of user a and the same mac of user b
        // untouched.
        DeviceTimerTable.deleteDeviceTimerByUserAndMac("a", "ACCF23000001");
        assertEquals(0, DeviceTimerTable.getDeviceTimerByUserAndMac("a", "ACCF23000001").size());
        assertEquals(1, DeviceTimerTable.getDeviceTimerByUserAndMac("a", "ACCF23000002").size());
        assertEquals(1, DeviceTimerTable.getDeviceTimerByUserAndMac("b", "ACCF23000001").size());
    }

    private static void user(String uid, int type) {
        UserTable user = new UserTable();
        user.setUid(uid);
        user.setType(type);
        user.save();
    }

    private static void device(String uid, String mac, int bind, String dataId) {
        DeviceTable device = new DeviceTable();
        device.setUid(uid);
        device.setMac(mac);
        device.setBind(bind);
        device.setDataId(dataId);
        // Derived from the data id so that each row's device id differs from its data id.
        device.setDeviceId("device-" + dataId);
        device.save();
    }

    private static void timer(String user, String mac, String timingId) {
        DeviceTimerTable timer = new DeviceTimerTable();
        timer.setUserName(user);
        timer.setDeviceMac(mac);
        timer.setTimingId(timingId);
        timer.save();
    }
}
