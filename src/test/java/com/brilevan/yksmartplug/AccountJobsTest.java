package com.brilevan.yksmartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.net.http.PostGetUserInfo;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.utils.AES256Cipher;
import com.bradavan.dtcloud.utils.DTPreferences;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.UpdateDialog;
import com.brilevan.yksmartplug.ui.AboutDtActivity;
import com.brilevan.yksmartplug.ui.BirthdayActivity_;
import com.brilevan.yksmartplug.ui.ClauseActivity;
import com.brilevan.yksmartplug.ui.ClipActivity;
import com.brilevan.yksmartplug.ui.CreateGesturePasswordActivity;
import com.brilevan.yksmartplug.ui.FeedbackActivity_;
import com.brilevan.yksmartplug.ui.HelpActivity_;
import com.brilevan.yksmartplug.ui.LoginActivity_;
import com.brilevan.yksmartplug.ui.MainActivity_;
import com.brilevan.yksmartplug.ui.NicknameActivity;
import com.brilevan.yksmartplug.ui.PatternPasswordSettingsActivity_;
import com.brilevan.yksmartplug.ui.PersonalInfoActivity_;
import com.brilevan.yksmartplug.ui.PhotoSingleSelectionActivity;
import com.brilevan.yksmartplug.ui.RegisterActivity_;
import com.brilevan.yksmartplug.ui.ResetPasswordActivity_;
import com.brilevan.yksmartplug.ui.SystemSettingsActivity_;
import com.brilevan.yksmartplug.ui.UnlockGesturePasswordActivity;
import com.brilevan.yksmartplug.ui.WeightActivity_;
import com.brilevan.yksmartplug.ui.WelcomeActivity;
import com.brilevan.yksmartplug.view.LockPatternUtils;

import antistatic.spinnerwheel.AbstractWheel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import standin.CloudStandIn;

/** Accounts and profile: each job from the app's start or screens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void registerFromProfileTab() throws Exception {
        String phone = "13800000101";
        CloudStandIn.start().setUpdate(1, "3", "新版本"); // the app's own version
        Activity main = AppDriver.start();
        assertTrue("no update: the main screen", main instanceof MainActivity_);
        click(profile(main), R.id.tv_register);
        RegisterActivity_ reg = next(RegisterActivity_.class);
        click(reg, R.id.captchaBt);
        toast(s(R.string.input_phone_please));
        type(reg, R.id.username, phone);
        click(reg, R.id.captchaBt);
        toast("验证码获取成功");
        type(reg, R.id.captcha, code(phone) + "0");
        click(reg, R.id.register);
        toast(s(R.string.input_password_please));
        type(reg, R.id.password, "abc123");
        click(reg, R.id.register);
        toast(s(R.string.register_failed));
        type(reg, R.id.captcha, code(phone));
        click(reg, R.id.register);
        Activity home = next(MainActivity_.class);
        assertEquals(phone, UserTable.getCurrentUser().getUserName());
        assertEquals(View.VISIBLE, profile(home).findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void logInWithWrongThenRightPassword() throws Exception {
        String uid = loggedOut(AppDriver.loggedInUser("13800000102")).getUid();
        LoginActivity_ login = loginScreen();
        type(login, R.id.username, "13800000102");
        type(login, R.id.password, "abc124");
        click(login, R.id.login);
        toast("密码错误");
        assertNull(UserTable.getCurrentUser());
        type(login, R.id.password, "abc123");
        click(login, R.id.login);
        next(MainActivity_.class);
        assertEquals(uid, UserTable.getCurrentUser().getUid());
        AppDriver.waitFor("product list", () -> !ProductInfoTable.getAll().isEmpty());
    }

    @Test
    public void resetPasswordLogsInAndOldPasswordFails() throws Exception {
        String phone = "13800000103", uid = loggedOut(AppDriver.loggedInUser(phone)).getUid();
        LoginActivity_ login = loginScreen();
        click(login, R.id.tv_forget);
        ResetPasswordActivity_ reset = next(ResetPasswordActivity_.class);
        type(reset, R.id.username, phone);
        click(reset, R.id.captchaBt);
        toast("验证码获取成功");
        type(reset, R.id.captcha, code(phone));
        type(reset, R.id.password, "new456");
        click(reset, R.id.reset);
        toast(s(R.string.find_password_success));
        next(MainActivity_.class);
        assertEquals(uid, UserTable.getCurrentUser().getUid());
        final JSONObject[] reply = new JSONObject[1];
        UserManager.loginUser(phone, "abc123", callback(reply));
        AppDriver.waitFor("login reply", () -> reply[0] != null);
        assertEquals(400004, reply[0].getInt("errcode"));
    }

    @Test
    public void logOutFromSystemSettings() {
        UserTable user = AppDriver.loggedInUser("13800000104");
        click(profile(AppDriver.start()), R.id.rl_setting);
        click(next(SystemSettingsActivity_.class), R.id.tv_exit);
        Activity home = next(MainActivity_.class);
        assertNull(UserTable.getCurrentUser());
        assertNotNull(UserTable.getUserByUid(user.getUid()));
        assertNull(ApplicationManager.getInstance().getCurrentUser());
        assertNull(UserManager.getUid());
        assertEquals(View.VISIBLE, profile(home).findViewById(R.id.loginAndRegister).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.login_layout).getVisibility());
        click(home, R.id.tv_login);
        assertEquals("the last user offered", user.getUserName(), text(next(LoginActivity_.class), R.id.username));
    }

    @Test
    public void profileShowsAndSavesNicknameBirthdayWeightAvatar() throws Exception {
        UserTable user = AppDriver.loggedInUser("13800000105");
        Activity main = profile(AppDriver.start());
        String nick = "用户" + user.getUid();
        AppDriver.waitFor("nickname", () -> nick.equals(text(main, R.id.musernameTv)));
        click(main, R.id.iv_avatar);
        PersonalInfoActivity_ info = next(PersonalInfoActivity_.class);
        assertEquals("1990-01-01", text(info, R.id.tv_birthday));

        click(info, R.id.rl_nickname);
        NicknameActivity nickname = next(NicknameActivity.class);
        type(nickname, R.id.nickName, "小明");
        click(nickname, R.id.save);
        toast(s(R.string.save_successfully));
        assertEquals("小明", text(info, R.id.tv_nickname));

        click(info, R.id.rl_birthday);
        BirthdayActivity_ birthday = next(BirthdayActivity_.class);
        AbstractWheel year = (AbstractWheel) birthday.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() - 2);
        ((AbstractWheel) birthday.findViewById(R.id.month)).setCurrentItem(4);
        ((AbstractWheel) birthday.findViewById(R.id.day)).setCurrentItem(19);
        click(birthday, R.id.ok_bt);
        toast(s(R.string.save_successfully));
        assertEquals("1988-05-20", text(info, R.id.tv_birthday));

        click(info, R.id.rl_weight);
        WeightActivity_ weight = next(WeightActivity_.class);
        assertEquals("60", text(weight, R.id.weighttv));
        slideRuler(weight, 60, 10);
        assertEquals("65", text(weight, R.id.weighttv));
        click(weight, R.id.right_button_ok);
        toast(s(R.string.save_successfully));
        assertEquals("65kg", text(info, R.id.tv_weight));

        JSONObject cloud = userInfo(user);
        assertEquals("小明|1988-05-20|65", cloud.getString("nickname") + "|" + cloud.getString("birth") + "|" + cloud.getString("weight"));
        UserTable saved = UserTable.getUserByUid(user.getUid());
        assertEquals("小明|1988-05-20|65", saved.getNick() + "|" + saved.getBirth() + "|" + saved.getWeight());

        shadowOf(ApplicationManager.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        uploadAvatar(info, 0x0000ff);
        String url = "http://files.example/avatar_" + user.getUid() + ".jpg";
        assertEquals(url, UserTable.getUserByUid(user.getUid()).getIcon());
        assertEquals(url, userInfo(user).getString("image"));
        AppDriver.waitFor("avatar shown", () -> shows(info, Color.BLUE) && shows(main, Color.BLUE));
        // a second picture: the cloud answers with the same URL
        uploadAvatar(info, 0xff0000);
        AppDriver.waitFor("second avatar shown", () -> shows(info, Color.RED) && shows(main, Color.RED));
    }

    /** Avatar → album → a picture of this colour → clip → upload. */
    private static void uploadAvatar(PersonalInfoActivity_ info, int rgb) throws Exception {
        click(info, R.id.rl_avatar);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(PhotoSingleSelectionActivity.class.getName(), album.getComponent().getClassName());
        drain();
        File photo = new File(info.getCacheDir(), "photo.png");
        BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                picture.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(picture, "png", photo);
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ClipActivity clip = next(ClipActivity.class);
        AppDriver.waitFor("picture to clip", () -> clip.findViewById(R.id.id_clipImageLayout).getVisibility() == View.VISIBLE);
        click(clip, R.id.use);
        shadowOf(info).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        toast("上传成功");
    }

    /** The screen's avatar shows a picture of about this colour. */
    private static boolean shows(Activity activity, int color) {
        Drawable d = ((ImageView) activity.findViewById(R.id.iv_avatar)).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    @Test
    public void gestureLockCreateUnlockLockoutChangeOffForget() {
        UserTable user = AppDriver.loggedInUser("13800000106");
        PatternPasswordSettingsActivity_ settings = patternSettings(AppDriver.start());
        click(settings, R.id.check_pattern_password_switch);
        CreateGesturePasswordActivity create = next(CreateGesturePasswordActivity.class);
        draw(create, R.id.gesturepwd_create_lockview, 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", text(create, R.id.gesturepwd_create_text));
        draw(create, R.id.gesturepwd_create_lockview, 0, 1, 2, 5);
        draw(create, R.id.gesturepwd_create_lockview, 0, 1, 2, 5);
        toast("手势密码设置成功");
        assertTrue(create.isFinishing());

        drain();
        AppDriver.start();
        UnlockGesturePasswordActivity unlock = next(UnlockGesturePasswordActivity.class);
        for (int i = 0; i < 5; i++) {
            draw(unlock, R.id.gesturepwd_unlock_lockview, 6, 7, 8, 5);
        }
        toast("您已5次输错密码，请30秒后再试");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        draw(unlock, R.id.gesturepwd_unlock_lockview, 0, 1, 2, 5);
        assertFalse("input locked", unlock.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        draw(unlock, R.id.gesturepwd_unlock_lockview, 0, 1, 2, 5);
        assertTrue("unlocked", unlock.isFinishing());

        drain();
        click(settings, R.id.ll_pattern_password_change);
        unlock = next(UnlockGesturePasswordActivity.class);
        draw(unlock, R.id.gesturepwd_unlock_lockview, 0, 1, 2, 5);
        shadowOf(settings).receiveResult(unlock.getIntent(), shadowOf(unlock).getResultCode(), null);
        create = next(CreateGesturePasswordActivity.class);
        draw(create, R.id.gesturepwd_create_lockview, 0, 3, 6, 7);
        draw(create, R.id.gesturepwd_create_lockview, 0, 3, 6, 7);
        toast("手势密码设置成功");

        click(settings, R.id.check_pattern_password_switch);
        unlock = next(UnlockGesturePasswordActivity.class);
        draw(unlock, R.id.gesturepwd_unlock_lockview, 0, 1, 2, 5);
        assertFalse("old pattern no longer opens", unlock.isFinishing());
        draw(unlock, R.id.gesturepwd_unlock_lockview, 0, 3, 6, 7);
        assertFalse("turned off", LockPatternUtils.getInstance(unlock).savedPatternExists());

        click(settings, R.id.check_pattern_password_switch);
        create = next(CreateGesturePasswordActivity.class);
        draw(create, R.id.gesturepwd_create_lockview, 4, 5, 8, 7);
        draw(create, R.id.gesturepwd_create_lockview, 4, 5, 8, 7);
        toast("手势密码设置成功");
        drain();
        AppDriver.start();
        unlock = next(UnlockGesturePasswordActivity.class);
        click(unlock, R.id.gesturepwd_unlock_forget);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("the last user offered", user.getUserName(), text(next(LoginActivity_.class), R.id.username));
        assertFalse(LockPatternUtils.getInstance(unlock).savedPatternExists());
        assertNull(UserTable.getCurrentUser());
        assertNotNull(UserTable.getUserByUid(user.getUid()));
    }

    @Test
    public void optionalUpdateOkInstallsThenGoesOn() throws Exception {
        updateFromWelcome("2", R.string.update_tip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(LoginActivity_.class);
    }

    @Test
    public void forcedUpdateStaysOnDialogAndOkInstalls() throws Exception {
        Activity welcome = updateFromWelcome("3", R.string.update_tip_need);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(ApplicationManager.getInstance()).peekNextStartedActivity());
    }

    @Test
    public void weatherOnMainScreenFromNetworkLocation() {
        shadowOf(ApplicationManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) ApplicationManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppDriver.loggedInUser("13800000108");
        Activity main = AppDriver.start();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(121.47);
        fix.setLatitude(31.23);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        AppDriver.waitFor("weather", () -> "上海".equals(text(main, R.id.citytv)));
        assertTrue(text(main, R.id.tv_temperature).endsWith("℃"));
        assertFalse(text(main, R.id.weathertv).isEmpty());
    }

    @Test
    public void aboutHelpClauseAndFeedback() {
        Activity main = profile(AppDriver.start());
        click(main, R.id.rl_about);
        AboutDtActivity about = next(AboutDtActivity.class);
        assertTrue(text(about, R.id.tv_version).startsWith(s(R.string.app_name) + " V"));
        click(main, R.id.rl_help);
        next(HelpActivity_.class);
        click(main, R.id.tv_register);
        click(next(RegisterActivity_.class), R.id.agree);
        next(ClauseActivity.class);
        click(main, R.id.rl_feedback);
        toast(s(R.string.please_login));

        AppDriver.loggedInUser("13800000109");
        click(main, R.id.rl_feedback);
        FeedbackActivity_ feedback = next(FeedbackActivity_.class);
        click(feedback, R.id.submit);
        toast("请输入反馈内容");
        type(feedback, R.id.et_content, "插座定时偶尔不准");
        click(feedback, R.id.submit);
        toast("提交成功，感谢您的反馈");
        assertTrue(CloudStandIn.start().feedback().contains("插座定时偶尔不准"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void loginOtherUserThroughTheSdk() throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        UserManager.loginOtherUser("qq-openid-110", callback(reply));
        AppDriver.waitFor("third-party login", () -> reply[0] != null);
        assertEquals(0, reply[0].getInt("errcode"));
        String uid = reply[0].getJSONObject("data").getString("uid");
        assertEquals(uid, UserManager.getUid());
        assertEquals(reply[0].getJSONObject("data").getString("token"), UserManager.getToken());
        reply[0] = null;
        UserManager.loginOtherUser("qq-openid-110", callback(reply));
        AppDriver.waitFor("second login", () -> reply[0] != null);
        assertEquals("the cloud knows the same user", uid, reply[0].getJSONObject("data").getString("uid"));
    }

    /** The weight keeps its tenth, and a save the cloud refused is sent again with the same value. */
    @Test
    public void weightKeepsItsTenthAndARefusedSaveIsSentAgain() throws Exception {
        UserTable user = AppDriver.loggedInUser("13800001501");
        WeightActivity_ weight = AppDriver.open(WeightActivity_.class, new Intent(ApplicationManager.getInstance(), WeightActivity_.class));
        slideRuler(weight, 10, 7);
        assertEquals("10.3", text(weight, R.id.weighttv));
        String token = user.getToken();
        user.setToken("expired");
        click(weight, R.id.right_button_ok);
        toast("token error");
        user.setToken(token);
        click(weight, R.id.right_button_ok);
        toast(s(R.string.save_successfully));
        assertEquals("10.3", userInfo(user).getString("weight"));
    }

    @Test
    public void loginOtherUserIsKeptForTheNextStart() throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        UserManager.loginOtherUser("qq-openid-111", callback(reply));
        AppDriver.waitFor("third-party login", () -> reply[0] != null);
        JSONObject data = reply[0].getJSONObject("data");
        Context app = DtCloudManager.getApplicationContex(); // the SDK's preferences
        assertEquals(data.getString("uid"), DTPreferences.uidGet(app));
        assertEquals(data.getString("token"), DTPreferences.tokenGet(app));
    }

    // --- helpers ---

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String s(int id) {
        return ApplicationManager.getInstance().getString(id);
    }

    /** Waits for the toast, then forgets it, so that the next wait needs a new one. */
    private static void toast(String text) {
        AppDriver.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The screen the app starts next, shown. */
    private static <T extends Activity> T next(Class<T> type) {
        AppDriver.waitFor("a screen", () -> {
            Intent i = shadowOf(ApplicationManager.getInstance()).peekNextStartedActivity();
            if (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                shadowOf(ApplicationManager.getInstance()).getNextStartedActivity();
                return false;
            }
            return i != null;
        });
        assertEquals(type.getName(), shadowOf(ApplicationManager.getInstance()).peekNextStartedActivity().getComponent().getClassName());
        return AppDriver.follow(type);
    }

    private static void drain() {
        while (shadowOf(ApplicationManager.getInstance()).getNextStartedActivity() != null) {
        }
    }

    /** The profile tab of the main screen, shown (Robolectric's TabHost has no tab views to click). */
    private static Activity profile(Activity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idle();
        return main;
    }

    private static LoginActivity_ loginScreen() {
        click(profile(AppDriver.start()), R.id.tv_login);
        return next(LoginActivity_.class);
    }

    private static PatternPasswordSettingsActivity_ patternSettings(Activity main) {
        click(profile(main), R.id.rl_setting);
        SystemSettingsActivity_ system = next(SystemSettingsActivity_.class);
        assertEquals(s(R.string.not_set), text(system, R.id.tv_pattern_set_state));
        click(system, R.id.ll_pattern_password);
        return next(PatternPasswordSettingsActivity_.class);
    }

    /** The user of an earlier session that ended with an exit: in the cloud, stored, logged out. */
    private static UserTable loggedOut(UserTable user) {
        user.setType(2);
        user.save();
        ApplicationManager.getInstance().setCurrentUser(null);
        UserManager.logoutUser();
        return user;
    }

    /**
     * The welcome screen with the cloud offering the update: its dialog (with the given text) stays up
     * past the splash; OK downloads the apk and hands it to the installer.
     */
    private static Activity updateFromWelcome(String update, int tip) throws Exception {
        CloudStandIn.start().setUpdate(2, update, "新版本");
        try {
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            AppDriver.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(s(tip), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(dialog.isShowing());
            assertNull("stays on the dialog", shadowOf(ApplicationManager.getInstance()).peekNextStartedActivity());
            dialog.findViewById(R.id.ok).performClick();
            AppDriver.waitFor("installer", () -> shadowOf(ApplicationManager.getInstance()).peekNextStartedActivity() != null);
            Intent install = shadowOf(ApplicationManager.getInstance()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            String apk = new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "ISO-8859-1");
            assertTrue("the cloud's apk", apk.startsWith("PK") && apk.contains("update.txt"));
            return welcome;
        } finally {
            CloudStandIn.start().setUpdate(0, "1", "");
        }
    }

    private static String code(String phone) throws Exception {
        return CloudStandIn.start().lastCode(AES256Cipher.AES_Encode(phone));
    }

    private static DTIOperateCallback callback(final JSONObject[] reply) {
        return new DTIOperateCallback() {
            public void onSuccess(Object body, int code) {
                reply[0] = (JSONObject) body;
            }

            public void onFail(Object body, int code, String msg) {
                throw new AssertionError("failed: " + body);
            }
        };
    }

    private static JSONObject userInfo(UserTable user) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        PostGetUserInfo post = new PostGetUserInfo(user.getUid(), user.getToken());
        post.setListener(r -> reply[0] = r);
        post.execute();
        AppDriver.waitFor("user info", () -> reply[0] != null);
        return reply[0].getJSONObject("data");
    }

    /** Drags the weight ruler from one tick to another, a tick being 10dp. */
    private static void slideRuler(WeightActivity_ weight, int fromTick, int toTick) {
        View ruler = weight.findViewById(R.id.ruler_view);
        float tick = 10 * weight.getResources().getDisplayMetrics().density;
        touch(ruler, MotionEvent.ACTION_DOWN, fromTick * tick, 0, 0);
        touch(ruler, MotionEvent.ACTION_MOVE, toTick * tick, 0, 1000);
        touch(ruler, MotionEvent.ACTION_UP, toTick * tick, 0, 2000);
    }

    private static void touch(View view, int action, float x, float y, long at) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, x, y, 0));
    }

    /** Draws the pattern through the given cells (row * 3 + column) on the screen's lock view. */
    private static void draw(Activity activity, int id, int... cells) {
        View v = activity.findViewById(id);
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        assertTrue("lock view laid out", w > 0 && h > 0);
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = v.getPaddingLeft() + (cells[i] % 3 + 0.5f) * w;
            y = v.getPaddingTop() + (cells[i] / 3 + 0.5f) * h;
            touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, i * 50);
        }
        touch(v, MotionEvent.ACTION_UP, x, y, cells.length * 50);
        idle();
    }
}
