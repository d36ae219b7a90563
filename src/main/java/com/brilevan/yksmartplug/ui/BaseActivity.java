/*
 * Shared base for the app's activities. onCreate hides the title bar, applies the base theme,
 * registers the activity with Activitystack and makes the status bar translucent from KitKat on;
 * onDestroy unregisters it. startActivity, startActivityForResult and finish call the framework
 * first and then, if the matching flag is set, override the pending transition with the stored
 * animation ids, so a setter takes effect on the next such call. Both tint setters share one
 * lazily created SystemBarTintManager. Subclasses supply initViews, initEvents and the click
 * handler.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.utils.Activitystack;
import com.brilevan.yksmartplug.utils.Debugger;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Computed per instance from the runtime class, so each subclass reports its own simple name
	 * rather than BaseActivity.
	 */
	public String TAG = getClass().getSimpleName();
	private SystemBarTintManager mTintManager;
	private boolean hasStartAnim = true;
	private boolean hasFinishAnim = true;
	/**
	 * Animation resource ids for the start transition; finish uses the separate pair below, and
	 * all four can be replaced through the setters.
	 */
	private int startEnterAnim = R.anim.ui_enter_right_to_left;
	private int startExitAnim = R.anim.ui_exit_right_to_left;
	private int finishEnterAnim = R.anim.ui_enter_left_to_right;
	private int finishExitAnim = R.anim.ui_exit_left_to_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested and the theme set before super.onCreate, so both are in
		// place before any content is attached.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.AppBaseTheme);
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy, so the activity is listed from creation until
		// destruction.
		Activitystack.addActivity(this);

		// 设置沉浸式状态栏
		if (isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		Debugger.logD("Activity", "onCreate: " + getClass().getSimpleName());
	}

	/**
	 * 是否支持透明状态栏
	 * @return
	 */
	public boolean isTranslucentStatus() {
		return true;
	}

	/**
	 * 设置状态栏背景及导航栏背景
	 * 
	 * @param color
	 */
	public void setTitleBarBackgroud(int color) {
		// The manager is created on first use and reused afterwards; until one of these overloads
		// runs with tinting enabled, getSystemBarTintManager returns null.
		if (isSystemBarTintEnable()) {
			if (mTintManager == null) {
				mTintManager = new SystemBarTintManager(this);
			}
			mTintManager.setStatusBarTintEnabled(true);
			mTintManager.setNavigationBarTintEnabled(true);
			mTintManager.setTintColor(color);
		}
	}

	/**
	 * 设置状态栏背景及导航栏背景
	 * 
	 * @param bgImgDrawable
	 */
	public void setTitleBarBackgroud(Drawable bgImgDrawable) {
		if (isSystemBarTintEnable()) {
			if (mTintManager == null) {
				mTintManager = new SystemBarTintManager(this);
			}
			mTintManager.setStatusBarTintEnabled(true);
			mTintManager.setNavigationBarTintEnabled(true);
			mTintManager.setTintDrawable(bgImgDrawable);
		}
	}

	/**
	 * Hook read by both setTitleBarBackgroud overloads; an override returning false makes them do
	 * nothing.
	 */
	public boolean isSystemBarTintEnable() {
		return true;
	}

	public SystemBarTintManager getSystemBarTintManager() {
		return mTintManager;
	}

	/**
	 * @param hasStartAnim
	 *            设置启动时是否有动画，默认true
	 */
	public void setHasStartAnim(boolean hasStartAnim) {
		this.hasStartAnim = hasStartAnim;
	}

	/**
	 * @param startEnterAnim
	 *            设置启动时进入的的动画方案
	 */
	public void setStartEnterAnim(int startEnterAnim) {
		this.startEnterAnim = startEnterAnim;
	}

	/**
	 * @param startExitAnim
	 *            设置启动时退出时的动画方案
	 */
	public void setStartExitAnim(int startExitAnim) {
		this.startExitAnim = startExitAnim;
	}

	/**
	 * @param hasFinishAnim
	 *            设置关闭时是否有动画，默认true
	 */
	public void setHasFinishAnim(boolean hasFinishAnim) {
		this.hasFinishAnim = hasFinishAnim;
	}

	/**
	 * @param finishEnterAnim
	 *            设置关闭时进入的动画方案
	 */
	public void setFinishEnterAnim(int finishEnterAnim) {
		this.finishEnterAnim = finishEnterAnim;
	}

	/**
	 * @param finishExitAnim
	 *            设置关闭时退出的动画方案
	 */
	public void setFinishExitAnim(int finishExitAnim) {
		this.finishExitAnim = finishExitAnim;
	}

	@Override
	public void startActivity(Intent intent) {
		// overridePendingTransition has to follow the start call to apply to that transition, so
		// super runs first.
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
		Debugger.logD("Activity", "onDestroy: " + getClass().getSimpleName());
	}

	@Override
	public void finish() {
		// Same ordering as for starting: the finish transition is overridden right after
		// super.finish, and only when hasFinishAnim is true.
		super.finish();
		if (hasFinishAnim) {
			overridePendingTransition(finishEnterAnim, finishExitAnim);
		}
	}

	protected abstract void initViews();

	protected abstract void initEvents();

}
