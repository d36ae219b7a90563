/*
 * Lets the user rename a device and replace its picture, then uploads the new picture to the
 * cloud. The device id and name arrive as Intent extras in onCreate, and initActivity loads the
 * DeviceTable row and shows its name and image. A new picture goes from a bottom popup through a
 * permission check to the camera or the album picker, then to ClipActivity for cropping, and
 * onActivityResult hands the cropped file to uploadLogo. uploadLogo signs the request parameters
 * with getSign and sends the file through the shared UploadUtil. On success it stores the returned
 * image URL in the device row and shows the new bitmap.
 */
package com.brilevan.yksmartplug.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.UserInfoManager;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.utils.BitmapUtil;
import com.brilevan.yksmartplug.utils.FileUtil;
import com.bradavan.dtcloud.utils.MD5Utils;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.utils.UploadUtil;
import com.brilevan.yksmartplug.utils.UriUtil;
import com.bradavan.dtcloud.utils.VersionUtil;
import com.brilevan.yksmartplug.view.NetworkImageView;
import com.brilevan.yksmartplug.volley.DtVolley;
import com.bradavan.dtcloud.utils.WifiUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@EActivity(R.layout.activity_edit_device)
public class EditDeviceActivity extends BaseActivity implements UserInfoManager.OnUserInfoChangeListener, EasyPermissions.PermissionCallbacks {

    @ViewById(R.id.title_text)
    TextView mTitleView;
    @ViewById(R.id.nickNameTv)
    TextView nickNameTv;
    @ViewById(R.id.activity_edit_device)
    View parent_layout;
    @ViewById(R.id.iv_avatar)
    NetworkImageView mIcon;
    /**
     * Both are read from the Intent in onCreate and stay null when the "edit_id" extra is missing.
     * deviceName is refreshed after a rename, and deviceId is sent as the "id" upload parameter.
     */
    private String deviceName;
    private String deviceId;
    /**
     * The three activity request codes are 0x100, 0x101 and 0x102 (256, 257, 258), distinct from
     * the rename request code 16, so each result reaches exactly one branch.
     */
    private static final int REQUEST_CODE_CAMERA = 0x102;
    private static final int REQUEST_CODE_SELECT = 0x100;
    private static final int REQUEST_CODE_CROP = 0x101;
    private static final int REQUEST_CODE_CAMERA_PERMISSIONS = 1;
    private static final int REQUEST_CODE_SELECT_PERMISSIONS = 2;
    private File mCameraFile;//相机拍摄照片的文件
    private PopupWindow icon_pop;

    /**
     * Loaded once in initActivity; it stays null when the extras are missing, and then the rename
     * result is ignored.
     */
    private DeviceTable mEditDevice;
    private NetworkProgressDialog mProgressDialog;
    private int mUploadProgress;
    /**
     * mUploadBitmap is decoded from mUploadImage, the cropped file path, after a successful
     * upload. A non-null mUploadImage also tells onDestroy that an upload listener was set.
     */
    private Bitmap mUploadBitmap;
    private String mUploadImage;
    private long mUploadFileSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read only when "edit_id" is present; initActivity then needs both to be
        // non-null to load the device.
        if (getIntent().hasExtra("edit_id")) {
            deviceId = getIntent().getStringExtra("edit_id");
            deviceName = getIntent().getStringExtra("edit_name");
        }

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

    @AfterViews
    void initActivity() {
        mTitleView.setText(R.string.edit);
        // Without both extras nothing is loaded, and the title is the only text set on this
        // screen.
        if (deviceId != null && deviceName != null) {
            mEditDevice = DeviceTable.getDeviceByDataId(deviceId);
            nickNameTv.setText(mEditDevice.getDeviceName());
            mIcon.setDefaultImageResId(R.drawable.default_smart_plus);
            mIcon.setErrorImageResId(R.drawable.default_smart_plus);
            mIcon.setNeedRound(NetworkImageView.NEED_ROUND_ONLY_NOT_NULL);
            // Falls back to the default plug image while loading or on error. NEED_ROUND_ONLY_NOT_NULL
            // is replaced by NEED_ROUND_ALL_YES once a newly uploaded bitmap is shown.
            mIcon.setImageUrl(mEditDevice.getImage(), new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));
        }
    }

    @Click(R.id.ib_back)
    void back() {
        finish();
    }

    @Click(R.id.device_more_icon_rl)
    void changeIcon() {
        showPhotoPopwindow();
    }

    @Click(R.id.editname_rl)
    void editname() {
        Intent nameIntent = new Intent(this, DeviceNameActivity.class);
        nameIntent.putExtra("edit_name", deviceName);
        nameIntent.putExtra("edit_id", deviceId);
        // Request code 16 matches the @OnActivityResult(16) handler namechangeBack below.
        startActivityForResult(nameIntent, 16);
    }

    @OnActivityResult(16)
    void namechangeBack(int resultCode, Intent data, @OnActivityResult.Extra String value) {
        if (resultCode == RESULT_OK && mEditDevice != null) {
            // The name is read back from the mEditDevice object held by this screen, not from the
            // result Intent. deviceName is updated so that a second rename starts from the new
            // name.
            deviceName = mEditDevice.getDeviceName();
            nickNameTv.setText(mEditDevice.getDeviceName());
        }
    }

    /**
     * A new full-screen popup is built on each call and shown at the bottom of parent_layout. The
     * camera and album buttons each start a permission check and then dismiss the popup.
     */
    private void showPhotoPopwindow() {
        View mView = LayoutInflater.from(this).inflate(R.layout.layout_avatar_menus,
                null);
        icon_pop = new PopupWindow(mView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mView.findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermissions();
                icon_pop.dismiss();
            }
        });
        mView.findViewById(R.id.album).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCodeSelectPermission();
                icon_pop.dismiss();
            }
        });
        mView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                icon_pop.dismiss();
            }
        });
        mView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touches above the top of the menu block count as taps on the backdrop: on
                // ACTION_UP with y less than that top, the popup closes. Returning true consumes
                // the touch.
                int height = mView.findViewById(R.id.iconMenus).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        icon_pop.dismiss();
                    }
                }
                return true;
            }
        });
        icon_pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The popup is focusable, accepts outside touches and gets a pop_bg colored background,
        // which fills the screen behind the menu.
        icon_pop.setFocusable(true);
        icon_pop.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.pop_bg)));
        icon_pop.setOutsideTouchable(true);
        // 显示窗口
        icon_pop.showAtLocation(
                parent_layout,
                Gravity.CENTER_HORIZONTAL
                        | Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 将结果转发给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs both directly and again through the annotation once the CAMERA and VIBRATE permissions
     * are granted.
     */
    @AfterPermissionGranted(REQUEST_CODE_CAMERA_PERMISSIONS)
    private void requestCameraPermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.VIBRATE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(
                    this, "拍照需要打开相机和闪光灯的权限",
                    REQUEST_CODE_CAMERA_PERMISSIONS, perms);
        } else {
            camera();
        }
    }

    /**
     * Album selection needs storage permission. On a grant, the annotation leads to select().
     */
    @AfterPermissionGranted(REQUEST_CODE_SELECT_PERMISSIONS)
    private void requestCodeSelectPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(
                    this, getString(R.string.select_permission), REQUEST_CODE_SELECT_PERMISSIONS, perms);
        } else {
            select();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    /**
     * 拍照获取图片
     */
    private void camera() {
        // 跳转到系统照相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定照相保存地址
        if (FileUtil.existExternalStorage()) {
            // The capture is written to a file under "/yikong/images" that is passed as
            // EXTRA_OUTPUT, so the camera result branch can crop that file directly.
            mCameraFile = FileUtil.cameraImageFile("/yikong/images");
            Uri uri = Uri.fromFile(mCameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            // Without external storage no output file is set. The camera result then falls back to
            // the returned Intent or to the newest file in the camera directory.
            mCameraFile = null;
        }
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * 从相册获取图片
     */
    private void select() {
        // PhotoSingleSelectionActivity returns the chosen picture as the result Intent's data URI,
        // whose path the REQUEST_CODE_SELECT branch passes to crop.
        Intent intent = new Intent(this, PhotoSingleSelectionActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    /**
     * 裁剪
     */
    private void crop(String picPath) {
        Intent intent = new Intent(this, ClipActivity.class);
        intent.putExtra("extra_key_pic_path", picPath);
        // ClipActivity receives the source path under "extra_key_pic_path". Its result, the
        // cropped file's URI, is read in the REQUEST_CODE_CROP branch.
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored and
        // leaves mCameraFile as it was.
        if (resultCode == RESULT_OK) {
            // 获取相册图片
            if (requestCode == REQUEST_CODE_SELECT) {
                // The URI path is used directly as a file path, so the picker has to return a
                // file-style URI.
                String path = data.getData().getPath();
                crop(path);
            } else if (requestCode == REQUEST_CODE_CROP) {
                String path = null;
                // A missing or empty crop result shows an error toast and uploads nothing.
                if (data != null && data.getData() != null) {
                    path = data.getData().getPath();
                }
                if (StringUtils.isEmpty(path)) {
                    ToastUtils.showToast("亲，内存不足，请重启应用再尝试");
                }else {
                    mUploadImage = path;
                    uploadLogo(new File(path));
                    // After the upload starts from the cropped file, the original camera capture,
                    // if there is one, is deleted and the field is cleared.
                    if (mCameraFile != null && mCameraFile.exists() && mCameraFile.isFile()) {
                        mCameraFile.delete();
                        mCameraFile = null;
                    }
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                // mCameraFile is null here only when camera() found no external storage. The
                // picture is then taken from the returned Intent via UriUtil, or failing that from
                // the newest file in the camera directory.
                if (mCameraFile == null) {
                    String url = "";
                    if (data != null) {
                        url = UriUtil.selectImage(this, data);
                    } else {
                        try {
                            String cameraPath = FileUtil.getCameraDir();
                            File cameraFile = new File(cameraPath);
                            // A missing directory makes listFiles return null, and an empty one
                            // makes cameraFiles[0] throw; both cases land in the catch below with
                            // url still empty.
                            File[] cameraFiles = cameraFile.listFiles();
                            File lastModifyPic = cameraFiles[0];
                            // Linear scan that keeps the file with the greatest lastModified. On
                            // ties the earlier entry wins, because only a strictly newer time
                            // replaces it: times 5, 9, 9 pick the second file.
                            for (int i = 0; i < cameraFiles.length; i++) {
                                if (lastModifyPic.lastModified() < cameraFiles[i].lastModified()) {
                                    lastModifyPic = cameraFiles[i];
                                }
                            }
                            url = lastModifyPic.getAbsolutePath();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // If both lookups fail, url stays "", and no crop is started.
                    mCameraFile = StringUtils.isEmpty(url) ? null : new File(url);
                }
                // 在ClipActivity裁剪头像
                if (mCameraFile != null) {
                    crop(mCameraFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Orders parameter names by String.compareTo. For uploadLogo the signed order is id, mac,
     * platform, productId, rtime, token, uid, version.
     */
    protected Comparator<String> myComparator = new Comparator<String>() {
        public int compare(String cmp1, String cmp2) {
            return cmp1.compareTo(cmp2);
        }
    };

    /**
     * No-connection and timeout errors each get their own toast; any other Volley error shows
     * change_failed.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else {
                ToastUtils.showToast(R.string.change_failed);
            }
        }
    };

    /**
     * Joins name=value pairs with "&" in sorted-name order, appends the "key" pair and returns the
     * MD5 of that text. For {b=2, a=1} the hashed text begins "a=1&b=2&key=". It must be called
     * before a "sign" entry is put in the map, or the signature would include itself.
     */
    protected String getSign(Map<String, String> paramsMap) {
        StringBuilder sign = new StringBuilder();
        // toArray copies the keys into a new array, so sorting them leaves the map untouched.
        String[] params = paramsMap.keySet().toArray(new String[0]);
        Arrays.sort(params, myComparator);
        // number counts the pairs already appended, so "&" goes only between pairs and never
        // before the first one.
        int number = 0;
        for (String str : params) {
            if (number > 0) {
                sign.append("&");
            }
            sign.append(str + "=" + paramsMap.get(str));
            number++;
        }
        sign.append("&key=YOUR_SIGN_KEY");
        return MD5Utils.stringToMD5(sign.toString());
    }

    /**
     * Called on the UI thread from onActivityResult. It shows the progress dialog, builds the
     * signed parameters and starts the upload; all follow-up happens in the listener callbacks.
     */
    private void uploadLogo(final File iconFile){
        showDialog("正在上传...");
        UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
        String requestUrl = "https://api.plugcloud.example/index.php/device/set_device_image";
        String uid = currentUser.getUid();
        String token = currentUser.getToken();
        // rtime is the current time in milliseconds as text, so the signature differs from one
        // upload to the next.
        String rtime = "" + System.currentTimeMillis();
        Map<String, String> param = new HashMap<String, String>();
        param.put("productId", "50029");
        param.put("mac", WifiUtils.getMacAddress(ApplicationManager.getInstance()));
        param.put("version", VersionUtil.getVersionCode() + "");
        param.put("rtime", rtime);
        param.put("platform", "1");
        param.put("uid", uid);
        param.put("token", token);
        param.put("id", deviceId);
        // "sign" is computed over the eight other entries and only then added, so it is not part
        // of its own hash.
        param.put("sign", getSign(param));
        // The cropped file is sent as the "image" field together with the entries of param.
        UploadUtil.getInstance().uploadFile(iconFile, "image", requestUrl, param);
        // The listener is set on the shared UploadUtil instance after uploadFile is called and
        // replaces any earlier listener; onDestroy clears it.
        UploadUtil.getInstance().setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {

            @Override
            public void onUploadProcess(long uploadSize) {
            }

            @Override
            public void onUploadDone(final int responseCode, final String message) {
                // Response code 1 means the transfer finished and message holds the server's JSON.
                // Any other code is a transfer failure, which is reported by a toast.
                if (1 != responseCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            // The checks run in a fixed order: code 2 first, then whether the
                            // device is offline, then code 4, with a generic busy message for
                            // everything else.
                            if (responseCode == 2) {
                                ToastUtils.showToast("上传失败，文件不存在");
                            } else if (!WifiUtils.isOnline(EditDeviceActivity.this.getApplicationContext())) {
                                ToastUtils.showToast("网络异常，请检查网络是否可用");
                            } else if (responseCode == 4) {
                                ToastUtils.showToast("上传失败，请换个好的网络环境试试");
                            } else {
                                ToastUtils.showToast("网络繁忙，请稍后再试");
                            }
                        }
                    });
                } else {
                    // Every branch ends with closeDialog on the UI thread, so the dialog goes away
                    // whether the server accepts the picture, refuses it or sends text that cannot
                    // be parsed.
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(message);
                        final int errcode = jsonObject.getInt("errcode");
                        final String errmsg = jsonObject.getString("errmsg");
                        // errcode 0 means the server accepted the picture; for any other code the
                        // server's errmsg is shown as it is.
                        if (errcode == 0) {
                            // The device row stores the image URL the cloud answers with, and the
                            // new picture goes into the memory and disk caches under it, since the
                            // cloud may answer with the URL already shown.
                            final String image = jsonObject.getJSONObject("data").getString("image").trim();
                            DeviceTable deviceTable = DeviceTable.getDeviceByDataId(deviceId);
                            deviceTable.setImage(image);
                            deviceTable.save();
                            try {
                                // Decoding, saving and caching run on the callback thread before
                                // the switch to the UI thread. A throw here is only logged, and
                                // the device row already holds the new URL.
                                mUploadBitmap = BitmapUtil.decode(mUploadImage, 0, 0);
                                BitmapUtil.saveBitmap(mUploadBitmap, FileUtil.createFileDir("/yikong/images"), image.trim());
                                // The cropped temporary file is deleted once its bitmap has been
                                // saved under the image URL.
                                new File(mUploadImage).delete();
                                BitmapCache.getInstace().putBitmap(MD5Utils.stringToMD5(image), mUploadBitmap);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeDialog();
                                    ToastUtils.showToast("上传成功");
                                    try {
                                        if (mUploadBitmap != null) {
                                            // NEED_ROUND_ALL_YES is set before the bitmap so that
                                            // the local picture is drawn rounded. The null check
                                            // skips this step when decoding failed.
                                            mIcon.setNeedRound(NetworkImageView.NEED_ROUND_ALL_YES);
                                            mIcon.setLocalImageBitmap(mUploadBitmap);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeDialog();
                                    ToastUtils.showToast(errmsg);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Text that is not JSON, or JSON without errcode, errmsg, data or image,
                        // lands here and shows the busy message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeDialog();
                                ToastUtils.showToast("网络繁忙，请稍后再试");
                            }
                        });
                    }
                }
            }

            @Override
            public void initUpload(long fileSize) {
                // Keeps the file size that UploadUtil reports before the transfer; progress
                // callbacks are ignored.
                mUploadFileSize = fileSize;
            }
        });
    }


    /**
     * Cancels and drops the dialog so that the next showDialog creates a new one. Calling it when
     * no dialog exists does nothing.
     */
    private void closeDialog(){
        if (mProgressDialog != null){
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Reuses an existing dialog and only changes its text, so repeated calls never stack dialogs.
     */
    private void showDialog(String text){
        if (mProgressDialog == null){
            mProgressDialog = new NetworkProgressDialog(this, false, false);
        }
        mProgressDialog.setProgressText(text);
        mProgressDialog.show();
    }

    @Override
    public void onIconChange() {

    }

    @Override
    public void onNameChange() {

    }

    /**
     * Cancels a dialog that is still showing when the activity is destroyed mid-upload, and takes
     * this screen's listener off the shared uploader.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null){
            mProgressDialog.cancel();
        }
        // mUploadImage is set only after a crop result has started uploadLogo. Screens that never
        // uploaded therefore leave the shared listener alone.
        if (mUploadImage != null) {
            UploadUtil.getInstance().setOnUploadProcessListener(null);
        }
    }
}
