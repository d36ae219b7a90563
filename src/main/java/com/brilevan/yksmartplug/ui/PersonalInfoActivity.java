/*
 * Shows the current user's profile from ApplicationManager and keeps it current: refresh fills the
 * views once they are bound, and again whenever UserInfoManager reports an icon or name change.
 * The activity registers for those reports in onCreate and unregisters in onDestroy. Changing the
 * avatar runs as a chain of activity results: a two-item dialog, a permission check, then the
 * camera or PhotoSingleSelectionActivity, then ClipActivity for cropping, then uploadAvatar.
 * mCameraFile carries the captured photo's file across these steps. A successful upload saves the
 * user and notifies UserInfoManager, which leads back to refresh.
 */
package com.brilevan.yksmartplug.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.UserInfoManager;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.utils.BitmapUtil;
import com.brilevan.yksmartplug.utils.FileUtil;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.utils.UploadUtil;
import com.brilevan.yksmartplug.utils.UriUtil;
import com.brilevan.yksmartplug.view.NetworkImageView;
import com.brilevan.yksmartplug.volley.DtVolley;
import com.bradavan.dtcloud.utils.MD5Utils;
import com.bradavan.dtcloud.utils.VersionUtil;
import com.bradavan.dtcloud.utils.WifiUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Shows the current user's profile. Each row opens its editor; the avatar is taken with the camera
 * or picked from the album, cropped and uploaded, as EditDeviceActivity does for device icons.
 */
@EActivity(R.layout.activity_personal_info)
public class PersonalInfoActivity extends BaseActivity implements UserInfoManager.OnUserInfoChangeListener {
    /**
     * The upload request posts the cropped file to this endpoint with the signed parameters built
     * in uploadAvatar.
     */
    private static final String UPLOAD_URL = "https://api.plugcloud.example/index.php/new/user/set_user_image";
    /**
     * onActivityResult uses these three codes to tell the picker, crop and camera results apart.
     */
    private static final int REQUEST_CODE_SELECT = 0x100;
    private static final int REQUEST_CODE_CROP = 0x101;
    private static final int REQUEST_CODE_CAMERA = 0x102;
    private static final int REQUEST_CODE_CAMERA_PERMISSIONS = 1;
    private static final int REQUEST_CODE_SELECT_PERMISSIONS = 2;

    @ViewById(R.id.iv_avatar)
    NetworkImageView mAvatarIv;
    @ViewById(R.id.tv_nickname)
    TextView mNickTv;
    @ViewById(R.id.tv_sex)
    TextView mSexTv;
    @ViewById(R.id.tv_birthday)
    TextView mBirthdayTv;
    @ViewById(R.id.tv_height)
    TextView mHeightTv;
    @ViewById(R.id.tv_weight)
    TextView mWeightTv;

    /**
     * This is set when a capture starts with an output file, and read when the camera returns. It
     * is deleted and cleared once a crop result is handed to the upload.
     */
    private File mCameraFile;
    /**
     * showDialog creates this lazily and reuses it; closeDialog cancels it and sets it back to
     * null.
     */
    private NetworkProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After this call, icon and name changes reach onIconChange and onNameChange for as long
        // as the activity lives.
        UserInfoManager.getInstance().addUserInfoChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the dialog closed before super, so no callback or open
        // dialog outlives the activity.
        UserInfoManager.getInstance().removeUserInfoChangeListener(this);
        closeDialog();
        super.onDestroy();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * AndroidAnnotations calls this after the views are bound. With no current user it returns and
     * leaves the views as they are.
     */
    @AfterViews
    void refresh() {
        UserTable user = ApplicationManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        mNickTv.setText(user.getNick());
        // Only the codes 1 and 2 get a label; any other value shows an empty text.
        mSexTv.setText(user.getSex() == 1 ? "男" : user.getSex() == 2 ? "女" : "");
        mBirthdayTv.setText(user.getBirth());
        // Units are added only to non-empty values, e.g. a height of "170" shows as "170cm" and an
        // empty height shows nothing.
        mHeightTv.setText(TextUtils.isEmpty(user.getHeight()) ? "" : user.getHeight() + "cm");
        mWeightTv.setText(TextUtils.isEmpty(user.getWeight()) ? "" : user.getWeight() + "kg");
        mAvatarIv.setDefaultImageResId(R.drawable.mine_ic_head);
        mAvatarIv.setErrorImageResId(R.drawable.mine_ic_head);
        // The default and error resources show the stock head while the image loads or if it
        // fails. The ImageLoader shares the Volley queue and the BitmapCache singleton, which
        // uploadAvatar fills under the new URL.
        mAvatarIv.setNeedRound(NetworkImageView.NEED_ROUND_ONLY_NOT_NULL);
        mAvatarIv.setImageUrl(user.getIcon(), new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));
    }

    /**
     * A new icon rereads every field, not just the avatar.
     */
    @Override
    public void onIconChange() {
        refresh();
    }

    @Override
    public void onNameChange() {
        refresh();
    }

    @Click(R.id.iv_back)
    void back() {
        finish();
    }

    @Click(R.id.rl_nickname)
    void nickname() {
        startActivity(new Intent(this, NicknameActivity.class));
    }

    @Click(R.id.rl_birthday)
    void birthday() {
        BirthdayActivity_.intent(this).start();
    }

    @Click(R.id.rl_weight)
    void weight() {
        WeightActivity_.intent(this).start();
    }

    @Click(R.id.rl_avatar)
    void avatar() {
        // Item 0 goes to the camera path and any other item goes to the album path.
        new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.take_photo), getString(R.string.select_from_album)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            requestCameraPermission();
                        } else {
                            requestSelectPermission();
                        }
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions needs these results to call the matching @AfterPermissionGranted method
        // after the user grants a permission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Called directly and, once the permission is granted, again through the annotation.
     */
    @AfterPermissionGranted(REQUEST_CODE_CAMERA_PERMISSIONS)
    private void requestCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA};
        // Without the permission this asks for it and stops. The annotated method runs again after
        // a grant and then reaches the capture.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "拍照需要打开相机的权限", REQUEST_CODE_CAMERA_PERMISSIONS, perms);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // It is cleared first, so a file left from an earlier capture is not mistaken for this
        // one.
        mCameraFile = null;
        // An output file is given only when external storage is mounted. Otherwise the picture
        // comes back in the result intent.
        if (FileUtil.existExternalStorage()) {
            mCameraFile = FileUtil.cameraImageFile("/yikong/images");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        }
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    @AfterPermissionGranted(REQUEST_CODE_SELECT_PERMISSIONS)
    private void requestSelectPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.select_permission), REQUEST_CODE_SELECT_PERMISSIONS, perms);
            return;
        }
        // The picker answers with a file Uri, whose path onActivityResult passes to crop.
        startActivityForResult(new Intent(this, PhotoSingleSelectionActivity.class), REQUEST_CODE_SELECT);
    }

    /**
     * ClipActivity receives the source path and answers with REQUEST_CODE_CROP, whose data Uri
     * path is the cropped file.
     */
    private void crop(String picPath) {
        Intent intent = new Intent(this, ClipActivity.class);
        intent.putExtra(ClipActivity.EXTRA_KEY_PIC_PATH, picPath);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed steps end the chain here, and mCameraFile is left as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_SELECT) {
            // getPath gives a usable file path because the picker returns Uri.fromFile.
            crop(data.getData().getPath());
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            // Without an output file the camera hands the picture back in the intent.
            String path = mCameraFile != null ? mCameraFile.getAbsolutePath() : data != null ? UriUtil.selectImage(this, data) : null;
            if (!TextUtils.isEmpty(path)) {
                crop(path);
            }
        } else if (requestCode == REQUEST_CODE_CROP) {
            // An empty path is reported to the user instead of starting an upload.
            String path = (data != null && data.getData() != null) ? data.getData().getPath() : null;
            if (TextUtils.isEmpty(path)) {
                ToastUtils.showToast("亲，内存不足，请重启应用再尝试");
            } else {
                uploadAvatar(new File(path));
                // Once the cropped file goes to the upload, the camera original is deleted. The
                // cropped file itself is deleted only after a successful upload.
                if (mCameraFile != null && mCameraFile.isFile()) {
                    mCameraFile.delete();
                }
                mCameraFile = null;
            }
        }
    }

    /**
     * Same signature as EditDeviceActivity.getSign: sorted name=value pairs, "&key=..." appended,
     * MD5. "sign" must not be in the map yet.
     */
    private String getSign(Map<String, String> paramsMap) {
        // The TreeMap sorts the keys, so the string does not depend on HashMap order. For example,
        // {b=2, a=1} becomes "a=1&b=2&key=..." before the MD5 is taken.
        StringBuilder sign = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(paramsMap).entrySet()) {
            sign.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        sign.append("key=YOUR_SIGN_KEY");
        return MD5Utils.stringToMD5(sign.toString());
    }

    private void uploadAvatar(final File iconFile) {
        showDialog("正在上传...");
        // uid and token come from this user, and the success handler later writes the new icon
        // back to the same object.
        final UserTable user = ApplicationManager.getInstance().getCurrentUser();
        Map<String, String> param = new HashMap<String, String>();
        param.put("productId", "50029");
        param.put("mac", WifiUtils.getMacAddress(ApplicationManager.getInstance()));
        param.put("version", VersionUtil.getVersionCode() + "");
        param.put("rtime", "" + System.currentTimeMillis());
        param.put("platform", "1");
        param.put("uid", user.getUid());
        param.put("token", user.getToken());
        // getSign runs before put, so the signature covers every other parameter but not "sign"
        // itself.
        param.put("sign", getSign(param));
        // The listener goes on before the upload starts, so even a quick result is heard.
        UploadUtil.getInstance().setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {
            @Override
            public void onUploadDone(final int responseCode, final String message) {
                // The result is posted to the UI thread because it closes the dialog and shows
                // toasts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                        // Only code 1 counts as a finished upload. Code 2 reports a missing file.
                        // Any other code is first checked against connectivity, so an offline
                        // device gets the network message even for code 4.
                        if (responseCode != 1) {
                            if (responseCode == 2) {
                                ToastUtils.showToast("上传失败，文件不存在");
                            } else if (!WifiUtils.isOnline(getApplicationContext())) {
                                ToastUtils.showToast("网络异常，请检查网络是否可用");
                            } else if (responseCode == 4) {
                                ToastUtils.showToast("上传失败，请换个好的网络环境试试");
                            } else {
                                ToastUtils.showToast("网络繁忙，请稍后再试");
                            }
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(message);
                            // An errcode of 0 means the server accepted the image, and data.image
                            // holds its URL, trimmed of spaces.
                            if (json.getInt("errcode") == 0) {
                                String image = json.getJSONObject("data").getString("image").trim();
                                // The cloud may answer with the URL already shown, so the new picture
                                // goes into the memory and disk caches under it before it is shown.
                                Bitmap bitmap = BitmapUtil.decode(iconFile.getAbsolutePath(), 0, 0);
                                if (bitmap != null) {
                                    // The cache key is the MD5 of the URL, the same name
                                    // saveBitmap uses for the file, so the view finds the new
                                    // picture even if the URL is unchanged.
                                    BitmapCache.getInstace().putBitmap(MD5Utils.stringToMD5(image), bitmap);
                                    BitmapUtil.saveBitmap(bitmap, FileUtil.createFileDir("/yikong/images"), image);
                                }
                                user.setIcon(image);
                                user.save();
                                iconFile.delete();
                                ToastUtils.showToast("上传成功");
                                // changeUserIcon makes UserInfoManager call onIconChange, which
                                // reruns refresh with the saved icon.
                                UserInfoManager.getInstance().changeUserIcon();
                            } else {
                                ToastUtils.showToast(json.getString("errmsg"));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastUtils.showToast("网络繁忙，请稍后再试");
                        }
                    }
                });
            }

            @Override
            public void onUploadProcess(long uploadSize) {
            }

            @Override
            public void initUpload(long fileSize) {
            }
        });
        // The file goes under the form field "image". This call comes only after the listener is
        // set.
        UploadUtil.getInstance().uploadFile(iconFile, "image", UPLOAD_URL, param);
    }

    /**
     * It does nothing when no dialog is open, so onDestroy can call it at any time.
     */
    private void closeDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * One dialog instance is reused; only its text changes between calls.
     */
    private void showDialog(String text) {
        if (mProgressDialog == null) {
            mProgressDialog = new NetworkProgressDialog(this, false, false);
        }
        mProgressDialog.setProgressText(text);
        mProgressDialog.show();
    }
}
