/*
 * Shows a splash screen that opens the main activity after 3 seconds unless an update must be
 * shown first. onCreate resets ApplicationManager's show-update flag. It then either opens the
 * update dialog at once (check done, update found and required) or starts an update check if none
 * was done, and in every case except the first it posts a delayed message. When that message
 * arrives the main activity starts only if the show-update flag is still false. createFileDir
 * builds a directory under external storage or the app's files area, asking for write permission
 * when it is missing.
 */
package com.brilevan.yksmartplug.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.brilevan.yksmartplug.utils.CheckUpdateUtils;

import java.io.File;

public class WelcomeActivity extends BaseActivity{
    /**
     * Delay in milliseconds before MSG_WHAT_MAIN is handled.
     */
    private static final int MSG_DELAYED=3000;
    private static final int MSG_WHAT_MAIN=101;
    /**
     * 请求外置存储器写入权限的请求码
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Created during field setup on the main thread, so it uses the main looper. onDestroy removes
     * the pending message so the main activity is not started after this screen is gone.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(MSG_WHAT_MAIN==msg.what){
                boolean isShowUpdate = ApplicationManager.getInstance().isShowUpdate();
                if(!isShowUpdate){
                    startHomeActivity();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasFinishAnim(false);
        setHasStartAnim(false);
        setContentView(R.layout.activity_welcome);
        // Reset first so that only a show-update set after this point can stop the delayed start.
        ApplicationManager.getInstance().setShowUpdate(false);
        // 已检查过更新且必须更新时直接弹出更新对话框
        if (ApplicationManager.getInstance().isCheckedUpdate()) {
            if(ApplicationManager.getInstance().isHasUpdate()){
                if(ApplicationManager.getInstance().isNeedUpdate()){
                    showUpdateDialog();
                    // Returns before initDate, so no delayed start is queued and the user stays on
                    // this screen with the update dialog.
                    return;
                }
            }
        } else {
            // After the check is started, initDate still queues the delayed start, which then
            // depends on the show-update flag.
            checkUpdate();
        }
        initDate();
    }

    /**
     * 申请写入外置存储器权限
     */
    private void requestPermission(final Context context) {
        // context must be an Activity because it is cast. When the system says a rationale is due,
        // a dialog explains it before asking again; otherwise the request is made directly, and
        // the answer goes to the activity's onRequestPermissionsResult with
        // REQUEST_WRITE_EXTERNAL_STORAGE.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 提示用户开启权限
            new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.permission_storage))
                    .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 申请权限
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    })
                    .show();
        } else {
            // This is the initial check, before permission was requested, or for a denied permission with device policy restrictions.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 创建目录，如果当前的手机sd卡没有就放到应用的数据区
     */
    public File createFileDir(String dirPath) {
        // Stays null when permission is missing: this call only starts the request and creates no
        // directory.
        File dirFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 检查写SD卡权限
            if (ActivityCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                dirFile = new File(Environment.getExternalStorageDirectory(), dirPath);
            } else {
                // 申请写SD卡权限
                requestPermission(this);
            }
        } else {
            // 写入手机存储空间
            if (ActivityCompat.checkSelfPermission(ApplicationManager.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // When external storage is not mounted the directory goes under the app's files
                // directory, still only if write permission is granted.
                dirFile = new File(ApplicationManager.getInstance().getApplicationContext().getFilesDir(), dirPath);
            } else {
                // 申请写SD卡权限
                requestPermission(this);
            }
        }
        // The File is returned whether or not mkdirs succeeds.
        if (dirFile != null && !dirFile.exists()) {
            dirFile.mkdirs();
        }
        return dirFile;
    }

    private void initDate(){
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_MAIN,MSG_DELAYED);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MSG_WHAT_MAIN);
    }

    private void startHomeActivity() {
        ActivityShowUtils.showMainActivity(this);
        // Finishing takes the splash off the back stack so back from the main activity does not
        // return here.
        this.finish();
    }
    public void checkUpdate(){
        new CheckUpdateUtils().checkUpdate();

    }
    private void showUpdateDialog(){
        ActivityShowUtils.showUpdateDialog();
    }
}
