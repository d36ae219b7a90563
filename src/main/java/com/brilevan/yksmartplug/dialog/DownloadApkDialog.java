/*
 * Shows a progress dialog that cannot be dismissed by the user and that starts downloading the
 * update APK as soon as it is constructed. The download task reports progress into the progress
 * view. On success it starts the install, and on failure it shows a toast; either way it then
 * closes through the same exit path as the cancel button. That exit reads the update-required
 * flag: when it is set, every activity is finished; otherwise the user is sent on from the welcome
 * screen.
 */
package com.brilevan.yksmartplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.net.DownloadFileTask;
import com.brilevan.yksmartplug.ui.WelcomeActivity;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.brilevan.yksmartplug.utils.Activitystack;
import com.brilevan.yksmartplug.utils.AppUtils;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.FileUtil;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.ProgressView;

import java.io.File;

/**
 * @desc 下载Apk文件过程中的Dialog
 */
public class DownloadApkDialog extends Dialog implements View.OnClickListener, DownloadFileTask.OnDownListener {

    private static final String TAG = DownloadApkDialog.class.getSimpleName();

    private ProgressView mVProgressView;
    private Button mBtCancel;
    private DownloadFileTask downloadApkTask;
    private boolean isNeedUpdate = false; //是否需要更新

    public DownloadApkDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.dialog_download, null);

        //点击dialog外部和返回按钮不消失
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setContentView(v);

        initViews(v);
        initEvents();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Stops the task before leaving, then takes the same exit as a finished download.
                downloadApkTask.cancel();
                cancleDownload();
                break;
            default:
                break;
        }
    }

    /**
     * 取消下载，如果需要更新，直接退出，否则转到主页面或登录页面
     */
    private void cancleDownload() {
        // cancel() still closes the dialog, although setCancelable(false) blocks the back press
        // and outside taps.
        cancel();
        if (isNeedUpdate) { //如果需要更新，直接退出
            Activitystack.finishAll();
        } else {//如果不需要更新，转到主页面或登录页面
            // If no welcome activity is on the stack, the dialog just closes and no screen change
            // happens.
            final WelcomeActivity welcome = (WelcomeActivity) Activitystack.getWelcomeActivity();
            if (welcome!= null) {
                startHomeActivity(welcome);
            }
        }
    }

    /**
     * 开始跳转到main或者Login页面
     *
     * @param welcome
     */
    private void startHomeActivity(final WelcomeActivity welcome) {
        // The work is posted to the main looper with a 1000 ms delay, so the screen change happens
        // on the UI thread whichever thread called this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
                // With no logged-in user, the welcome screen is finished and login is opened;
                // otherwise main is opened and welcome is left running.
                if (currentUser == null) {
                    welcome.finish();
                    ActivityShowUtils.showLoginActivity(welcome);
                } else {
                    ActivityShowUtils.showMainActivity(welcome);
                }
            }
        }, 1000);
    }

    protected void initViews(View v) {
        mVProgressView = (ProgressView) v.findViewById(R.id.progress);
        mBtCancel = (Button) v.findViewById(R.id.cancel);
    }

    protected void initEvents() {
        mBtCancel.setOnClickListener(this);
    }

    private void initData() {
        // The flag is read once here; later changes in ApplicationManager are not seen, and only
        // setNeedUpdate() changes it afterwards.
        isNeedUpdate = ApplicationManager.getInstance().isNeedUpdate();
        downloadApk();
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }

    private void downloadApk() {
        downloadApkTask = new DownloadFileTask();
        String apkUrl = ApplicationManager.getInstance().getUpdateUrlDirect();
        // Every download targets the same path, yikong.apk under /yikong/download, so each run
        // writes where the previous file was saved.
        final File downDir = FileUtil.createFileDir("/yikong/download");
        final File apkFile = new File(downDir, "yikong.apk");
        downloadApkTask.execute(apkUrl, apkFile.getAbsolutePath());
        downloadApkTask.setListener(this);
    }

    @Override
    public void onResult(String saveFilePath) {
        // The install is started with the saved path before the dialog closes and navigation is
        // scheduled.
        AppUtils.installApk(getContext(),saveFilePath);
        Debugger.logD(TAG, "success");
        cancleDownload();
    }

    @Override
    public void onError(int code) {
        Debugger.logD(TAG, "failed");
        ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
        // A failed download takes the same exit as cancel, so an update-required session still
        // finishes all activities.
        cancleDownload();
    }

    @Override
    public void onProgress(int progress) {
        // Each progress report from the task is passed straight to the progress view.
        mVProgressView.setProgress(progress);
    }
}
