/*
 * Shows an app update prompt that the user cannot dismiss, with text that depends on whether
 * ApplicationManager reports a required update. OK closes it and opens the APK download dialog.
 * Cancel closes it and, for a required update, calls Activitystack.finishAll. Otherwise it waits
 * one second on the main thread and sends the welcome activity on to login when nobody is logged
 * in, or to the main screen when a user is. The constructor builds the views before initData,
 * because initData writes into the content view.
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
import android.widget.TextView;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.ui.WelcomeActivity;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.brilevan.yksmartplug.utils.Activitystack;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private TextView mVContent;
    private Button mBtOk;
    private Button mBtCancel;

    private String mText;

    /**
     * Set in initData; the message is chosen from it only once, so a later setNeedUpdate changes
     * only what cancel does.
     */
    boolean isNeedUpdate = false;

    public UpdateDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(contentView);

        initViews(contentView);
        initEvents();

        initData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                downloadApk();
                break;
            case R.id.cancel:
                cancel();
                // A required update cannot be skipped, so declining it ends in
                // Activitystack.finishAll instead of going on with startup.
                if (isNeedUpdate) {
                    Activitystack.finishAll();

                } else {
                    final WelcomeActivity welcome = (WelcomeActivity)Activitystack
                            .getWelcomeActivity();
                    // If no welcome activity is on the stack, cancel only closes the dialog.
                    if (welcome != null) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The user is read when the delayed task runs, not when cancel is
                                // pressed; the welcome activity is finished only on the login
                                // path.
                                UserTable user = ApplicationManager.getInstance().getCurrentUser();
                                if (user == null) {
                                    welcome.finish();
                                    ActivityShowUtils.showLoginActivity(welcome);
                                } else {
                                    ActivityShowUtils.showMainActivity(welcome);
                                }

                            }
                        }, 1000);
                    }
                }
                break;

            default:
                break;
        }
    }

    protected void initViews(View view) {
        mVContent = (TextView)view.findViewById(R.id.content);
        mBtOk = (Button)view.findViewById(R.id.ok);
        mBtCancel = (Button)view.findViewById(R.id.cancel);
    }

    protected void initEvents() {
        mBtOk.setOnClickListener(this);
        mBtCancel.setOnClickListener(this);
    }

    private void initData() {
        mText = ApplicationManager.getInstance().getUpdateContent();
        isNeedUpdate = ApplicationManager.getInstance().isNeedUpdate();

        // The shown text depends only on isNeedUpdate: update_tip_need for a required update,
        // update_tip otherwise.
        if (isNeedUpdate) {
            mText = getContext().getString(R.string.update_tip_need);
        } else {
            mText = getContext().getString(R.string.update_tip);
        }

        if (mText != null) {
            mVContent.setText(mText);
        }
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }

    /**
     * Closes this prompt before opening the APK download dialog with the same context.
     */
    private void downloadApk() {
        cancel();
        ActivityShowUtils.showDownloadApkDialog(getContext());
    }
}
