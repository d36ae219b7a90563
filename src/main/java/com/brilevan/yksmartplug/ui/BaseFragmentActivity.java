/*
 * Base for FragmentActivity screens with the same lifecycle and transition handling as
 * BaseActivity, but without theme, tint manager or logging. onCreate hides the title, registers
 * with Activitystack and makes the status bar translucent from KitKat on, and onDestroy
 * unregisters. The start and finish methods apply the stored animation pair after the framework
 * call when the matching flag is set. Unlike BaseActivity it is concrete and declares no abstract
 * init methods or click handler.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.utils.Activitystack;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Both flags default to true; setting one to false leaves the system's default transition for
     * that direction.
     */
    private boolean hasStartAnim = true;
    private boolean hasFinishAnim = true;
    private int startEnterAnim = R.anim.ui_enter_right_to_left;
    private int startExitAnim = R.anim.ui_exit_right_to_left;
    private int finishEnterAnim = R.anim.ui_enter_left_to_right;
    private int finishExitAnim = R.anim.ui_exit_left_to_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the feature is in place before any content is
        // attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy.
        Activitystack.addActivity(this);

        // 设置沉浸式状态栏
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 是否支持透明状态栏
     *
     * @return
     */
    public boolean isTranslucentStatus() {
        return true;
    }

    public boolean isSystemBarTintEnable() {
        return true;
    }


    /**
     * @param hasStartAnim 设置启动时是否有动画，默认true
     */
    public void setHasStartAnim(boolean hasStartAnim) {
        this.hasStartAnim = hasStartAnim;
    }

    /**
     * @param startEnterAnim 设置启动时进入的的动画方案
     */
    public void setStartEnterAnim(int startEnterAnim) {
        this.startEnterAnim = startEnterAnim;
    }

    /**
     * @param startExitAnim 设置启动时退出时的动画方案
     */
    public void setStartExitAnim(int startExitAnim) {
        this.startExitAnim = startExitAnim;
    }

    /**
     * @param hasFinishAnim 设置关闭时是否有动画，默认true
     */
    public void setHasFinishAnim(boolean hasFinishAnim) {
        this.hasFinishAnim = hasFinishAnim;
    }

    /**
     * @param finishEnterAnim 设置关闭时进入的动画方案
     */
    public void setFinishEnterAnim(int finishEnterAnim) {
        this.finishEnterAnim = finishEnterAnim;
    }

    /**
     * @param finishExitAnim 设置关闭时退出的动画方案
     */
    public void setFinishExitAnim(int finishExitAnim) {
        this.finishExitAnim = finishExitAnim;
    }

    @Override
    public void startActivity(Intent intent) {
        // The override follows super so it applies to this start; startActivityForResult below
        // does the same.
        super.startActivity(intent);
        if (hasStartAnim) {
            overridePendingTransition(startEnterAnim, startExitAnim);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (hasStartAnim) {
            overridePendingTransition(startEnterAnim, startExitAnim);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Activitystack.removeActivity(this);
    }

    @Override
    public void finish() {
        // Override comes after super.finish so it applies to this closing transition.
        super.finish();
        if (hasFinishAnim) {
            overridePendingTransition(finishEnterAnim, finishExitAnim);
        }
    }
}
