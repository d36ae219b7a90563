/*
 * Robolectric tests that pin down behaviour other app code relies on. The timer test round-trips
 * weekday masks and hour-minute bytes through MyUtils, and checks its checksum byte against
 * BinaryUtils.byteCheckSum. The image tests save a bitmap, have a NetworkImageView load the same
 * URL, and look the result up in the shared BitmapCache under the MD5 of that URL.
 * System.nanoTime() in each URL keeps entries left by other tests from satisfying them. The rest
 * feed small fixed inputs and temporary files to PatternUtils, ZipUtil, DumpUtils and
 * AES256Cipher.
 */
package com.brilevan.yksmartplug.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.bradavan.dtcloud.utils.AES256Cipher;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.MD5Utils;
import com.brilevan.yksmartplug.AppDriver;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.view.NetworkImageView;
import com.brilevan.yksmartplug.volley.DtVolley;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's utilities that other code depends on: timer byte codes, input patterns, pack unzipping, image file names, AES. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timerCodesRoundTrip() {
        // week days: day n is bit n-1 (as DtJsCallNativeImpl sends and DeviceInfoManager reads)
        assertEquals("05", MyUtils.getByteFromWeek("1,3"));
        // Days 1 and 3 above set bits 0 and 2, and 1 + 4 = 5; in the same way all seven days give
        // 127, written as the two upper-case hex digits 7F.
        assertEquals("7F", MyUtils.getByteFromWeek("1,2,3,4,5,6,7"));
        assertEquals("1,3", MyUtils.getWeekFromByte("05"));
        assertEquals("2,4,6,7", MyUtils.getWeekFromByte(MyUtils.getByteFromWeek("2,4,6,7")));
        // "HHMM" to hour and minute bytes and back
        String bytes = MyUtils.getTimeFromint("0830");
        // Hour 8 becomes 08 and minute 30 becomes 1e, in lower-case hex, with the hour byte first.
        assertEquals("081e", bytes);
        // formatTime reads each hex byte back as two decimal digits, so 1e gives 30.
        assertEquals("0830", MyUtils.formatTime(bytes.substring(0, 2)) + MyUtils.formatTime(bytes.substring(2, 4)));
        // A colon between hour and minute is accepted and leaves no trace in the result.
        bytes = MyUtils.getTimeFromint("23:59");
        assertEquals("2359", MyUtils.formatTime(bytes.substring(0, 2)) + MyUtils.formatTime(bytes.substring(2, 4)));
        assertEquals("10", MyUtils.str2int2str("0A"));
        assertEquals("255", MyUtils.str2int2str("FF"));
        // the frame's checksum byte: the same rule as the SDK's byteCheckSum, two lower-case hex digits
        assertEquals("010203", MyUtils.getSumCheck(new StringBuilder("0102")).toString());
        // 0xff + 0xff = 0x1fe, and only the low byte fe is appended.
        assertEquals("fffffe", MyUtils.getSumCheck(new StringBuilder("ffff")).toString());
        String frame = "AA200001000000000000000010050000";
        // The two characters appended after the frame, read as hex and narrowed to a byte, must
        // equal the SDK checksum of the same frame.
        assertEquals(BinaryUtils.byteCheckSum(frame),
                (byte) Integer.parseInt(MyUtils.getSumCheck(new StringBuilder(frame)).substring(frame.length()), 16));
    }

    @Test
    public void phoneNumbersAndLetterOrNumberPasswords() {
        // Eleven digits beginning 13 or 19 pass; a second digit of 2, ten or twelve digits, or a
        // letter make it fail.
        assertTrue(PatternUtils.isPhone("13800138000"));
        assertTrue(PatternUtils.isPhone("19912345678"));
        assertFalse(PatternUtils.isPhone("12800138000"));
        assertFalse(PatternUtils.isPhone("1380013800"));
        assertFalse(PatternUtils.isPhone("138001380001"));
        assertFalse(PatternUtils.isPhone("1380013800a"));
        assertTrue(PatternUtils.isCharacterByLetterOrNumber("abc123"));
        assertTrue(PatternUtils.isCharacterByLetterOrNumber("ABC"));
        // Only ASCII letters and digits pass: an underscore or Chinese characters fail, and the
        // empty string fails too, so at least one character is needed.
        assertFalse(PatternUtils.isCharacterByLetterOrNumber("abc_123"));
        assertFalse(PatternUtils.isCharacterByLetterOrNumber("密码123"));
        assertFalse(PatternUtils.isCharacterByLetterOrNumber(""));
    }

    @Test
    public void zipKeepsItsInnerPaths() throws Exception {
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("view_zh-cn/"));
            out.putNextEntry(new ZipEntry("view_zh-cn/index.html"));
            out.write("<html/>".getBytes(StandardCharsets.UTF_8));
            // config/ has no directory entry of its own, so extraction has to create the parent
            // folder from the file's path.
            out.putNextEntry(new ZipEntry("config/device.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        File dest = tmp.newFolder("1");
        ZipUtil.zipDecompression(zip.getPath(), dest.getPath());
        assertEquals("<html/>", new String(Files.readAllBytes(new File(dest, "view_zh-cn/index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals("{}", new String(Files.readAllBytes(new File(dest, "config/device.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savedBitmapIsTheOneNetworkImageViewReadsBack() {
        // a URL the cloud stand-in does not serve: the view can only show the saved file
        final String url = "http://files.example/saved-" + System.nanoTime() + ".png";
        // A red 3 by 2 bitmap, so the decoded result can be told apart by its size and colour.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapUtil.saveBitmap(bitmap, FileUtil.createFileDir("/yikong/images"), url);
        NetworkImageView view = new NetworkImageView(ApplicationManager.getInstance());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setImageUrl(url, new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));
        final String key = MD5Utils.stringToMD5(url);
        // Loading finishes asynchronously, so waitFor polls until the shared cache holds a bitmap
        // under the MD5 of the URL.
        AppDriver.waitFor("the saved image", () -> BitmapCache.getInstace().getBitmap(key) != null);
        Bitmap shown = BitmapCache.getInstace().getBitmap(key);
        assertEquals(3, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));
        assertNotNull(view.getDrawable());
    }

    @Test
    public void savedImageIsReadOffTheMainThread() throws Exception {
        final String url = "http://files.example/worker-" + System.nanoTime() + ".png";
        BitmapUtil.saveBitmap(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), FileUtil.createFileDir("/yikong/images"), url);
        NetworkImageView view = new NetworkImageView(ApplicationManager.getInstance());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs anything already queued on the main looper, so the next task seen there comes from
        // this load.
        main.idle();
        view.setImageUrl(url, new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));
        // The main looper stays idle while the file is read elsewhere; the loop ends once a task
        // is posted or after five seconds.
        for (long end = System.currentTimeMillis() + 5000; main.isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        main.runOneTask(); // the main thread's one task: showing what the worker read
        // The cache holds the bitmap after that one main-thread task, so the file was read before
        // it, on another thread.
        assertNotNull(BitmapCache.getInstace().getBitmap(MD5Utils.stringToMD5(url)));
    }

    @Test
    public void dumpOntoAFolderLogsInsteadOfThrowing() throws Exception {
        File src = tmp.newFile("a.txt");
        File dst = tmp.newFolder("a");
        // The destination is a folder holding a file; dumpFile must return without throwing and
        // leave it a folder.
        assertTrue(new File(dst, "b.txt").createNewFile());
        DumpUtils.dumpFile(src.getPath(), dst.getPath());
        assertTrue(dst.isDirectory());
    }

    @Test
    public void aesIsDeterministic() throws Exception {
        String a = AES256Cipher.AES_Encode("13800138000");
        // Equal inputs give equal output, so no random value is mixed in; a one-digit change gives
        // different text, and the result is not the input itself.
        assertEquals(a, AES256Cipher.AES_Encode("13800138000"));
        assertNotEquals(a, AES256Cipher.AES_Encode("13800138001"));
        assertNotEquals("13800138000", a);
        assertFalse(a.contains("\n"));
    }
}
