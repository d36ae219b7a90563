/*
 * Shows a settings screen with the pattern-lock status, a link to pattern setup and a logout
 * action. The status is read in init and again on each onResume, so it reflects changes made on
 * the pattern screen. Logout marks the current user with type 2, clears the pattern lock and the
 * gesture flag, then opens the main screen before telling UserManager to log out.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.SharedPreferencesUtils;
import com.brilevan.yksmartplug.view.LockPatternUtils;
import com.bradavan.dtcloud.UserManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_system_settings)
public class SystemSettingsActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewById(R.id.iv_back)
	ImageView mBackIv;
	@ViewById(R.id.ll_pattern_password)
	View mPatternPwdV;
	@ViewById(R.id.tv_pattern_set_state)
	TextView mPatternStateTv;
	@ViewById(R.id.tv_exit)
	View mExitTv;

	@AfterViews
	public void init() {
		mBackIv.setOnClickListener(this);
		mPatternPwdV.setOnClickListener(this);
		mExitTv.setOnClickListener(this);
		initGestureView();

	}

	/**
	 * Shows opened when a saved pattern exists, otherwise not set.
	 */
	private void initGestureView() {
		if (LockPatternUtils.getInstance(this).savedPatternExists()) {
			mPatternStateTv.setText(R.string.opened);
		} else {
			mPatternStateTv.setText(R.string.not_set);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initGestureView();
	}

	@Override
	public void onClick(View v) {
		// Only the pattern branch uses this intent.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_pattern_password:
			intent.setClass(this, PatternPasswordSettingsActivity_.class);
			startActivity(intent);
			break;
		case R.id.tv_exit:
			quit();
			break;

		default:
			break;
		}

	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	/**
	 * 退出当前登录状态
	 */
	private void quit() {
		// Requires a current user; type 2 replaces the 1 set at login and is saved before the
		// current user is cleared.
		UserTable currentUser = ApplicationManager.getInstance()
				.getCurrentUser();
		currentUser.setType(2);
		currentUser.save();
		Debugger.logD("quit", "quit update id is 2131165528");
		SharedPreferencesUtils.editExitUserName(this, currentUser.getUserName());
		// Both the stored lock and the gesture flag are reset, so the next login starts without
		// this pattern.
		LockPatternUtils.getInstance(this).clearLock();
		SharedPreferencesUtils.editBoolean(this,
				"key_gesture_password", false);
		// The current user is cleared before the main screen opens, and the UserManager logout
		// runs last.
		ApplicationManager.getInstance().setCurrentUser(null);
		ActivityShowUtils.showMainActivity(this);
		UserManager.logoutUser();
	}

}
