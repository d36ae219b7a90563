/*
 * Shows a gesture-pattern screen whose behaviour on a correct pattern depends on the EXTRA_TYPE
 * extra: clear the stored pattern, return RESULT_OK, or simply finish. The pattern listener checks
 * each drawn pattern with LockPatternUtils. A mismatch of four or more cells counts as a failure
 * and shows the remaining chances. After five counted failures the view is disabled and
 * attemptLockout runs through mHandler, starting a 30-second countdown that re-enables input. The
 * back button and back key close every activity in unlock mode but only this screen otherwise, and
 * the forget link, once confirmed, clears both passwords, saves the current user with type 2 and
 * returns to login.
 */
package com.brilevan.yksmartplug.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.ConfirmDialog;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.brilevan.yksmartplug.utils.Activitystack;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.SharedPreferencesUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.LockPatternUtils;
import com.brilevan.yksmartplug.view.LockPatternView;

import java.util.List;

public class UnlockGesturePasswordActivity extends BaseActivity {
	/**
	 * Any type other than VALUE_TYPE_CLEAR or VALUE_TYPE_VALIDATE just finishes on success, and
	 * only VALUE_TYPE_UNLOCK hides the back button and finishes all activities on back.
	 */
	public static final String EXTRA_TYPE = "extra_type";
	public static final int VALUE_TYPE_CLEAR = 1;
	public static final int VALUE_TYPE_UNLOCK = 2;
	public static final int VALUE_TYPE_VALIDATE = 3;
	/** 连续输错的次数 */
	private int mFailedPatternAttemptsSinceLastTimeout = 0;
	/**
	 * A new timer is made for each lockout by attemptLockout, and the field is kept so onDestroy
	 * can cancel a running countdown.
	 */
	private CountDownTimer mCountdownTimer = null;
	private Handler mHandler = new Handler();
	private TextView mHeadTextView;
	private Animation mShakeAnim;
	private LockPatternView mLockPatternView;
	private View mVBack, mVForget;
	private int mType = VALUE_TYPE_UNLOCK;

	/**
	 * Posted on the view 2 seconds after a wrong pattern below the lockout threshold, and removed
	 * when a new pattern starts or is cleared so a fresh drawing is not wiped.
	 */
	private Runnable mClearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	protected LockPatternView.OnPatternListener mUnlockPatternListener = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		@Override
		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern == null)
				return;

			if (LockPatternUtils.getInstance(UnlockGesturePasswordActivity.this).checkPattern(pattern)) {
				// 判断与设置的手势密码是否一致
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				if (mType == VALUE_TYPE_CLEAR) {
					LockPatternUtils.getInstance(UnlockGesturePasswordActivity.this).clearLock();
				} else if (mType == VALUE_TYPE_VALIDATE) {
					setResult(RESULT_OK);
				}
				finish();
			} else {
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				// Patterns of fewer than 4 cells only get a toast and do not count toward the
				// lockout.
				if (pattern.size() >= 4) {
					mFailedPatternAttemptsSinceLastTimeout++;

					// Example: the third counted failure gives 5 - 3 = 2 chances, and the fifth
					// gives 0 and also shows the 30-second toast.
					int remainingChances = 5 - mFailedPatternAttemptsSinceLastTimeout;

					// Once the count passes 5 the message is skipped, leaving only the lockout
					// scheduling below.
					if (remainingChances >= 0) {

						if (remainingChances == 0) {
							ToastUtils.showToast("您已5次输错密码，请30秒后再试");
						}
						mHeadTextView.setText("密码错误，还可以再输入" + remainingChances + "次");
						mHeadTextView.setTextColor(0xffff0000);
						mHeadTextView.startAnimation(mShakeAnim);
					}
				} else {
					ToastUtils.showToast("输入长度不够，请重试");
				}

				// After 5 counted failures the lockout starts after 2 seconds instead of clearing
				// the pattern. The view is disabled in that gap, so no further pattern counts or
				// unlocks before the lockout.
				if (mFailedPatternAttemptsSinceLastTimeout >= 5) {

					mLockPatternView.setEnabled(false);
					mHandler.postDelayed(attemptLockout, 2000);

				} else {
					mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
				}
			}

		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}

		private void patternInProgress() {
		}
	};

	/**
	 * Runs 2 seconds after the fifth counted failure. It clears the drawing, keeps input disabled
	 * and starts a 30-second countdown in the header text.
	 */
	Runnable attemptLockout = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);

			// 锁定30秒后才能再次输入
			mCountdownTimer = new CountDownTimer(30001L, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Example: a tick at about 30001 ms left gives 30 - 1 = 29 seconds. When the
					// value reaches 0 the prompt and white text come back before onFinish.
					int secondsCountdown = (int) (millisUntilFinished / 1000) - 1;

					if (secondsCountdown > 0) {
						mHeadTextView.setText(secondsCountdown + " 秒后重试");
					} else {
						mHeadTextView.setText("请绘制手势密码");
						mHeadTextView.setTextColor(0xffffffff);
					}
				}

				@Override
				public void onFinish() {
					// Input is re-enabled and the failure count reset only here, so the next wrong
					// pattern again has five chances.
					mLockPatternView.setEnabled(true);
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			}.start();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasStartAnim(false);
		setHasFinishAnim(false);
		setContentView(R.layout.gesturepassword_unlock);

		// initViews must run before initData, which sets the visibility of mVBack found there.
		initViews();
		initData();
		initEvents();
	}

	@Override
	protected void initViews() {
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
		mLockPatternView.setOnPatternListener(mUnlockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

		mVBack = findViewById(R.id.iv_back);
		mVForget = findViewById(R.id.gesturepwd_unlock_forget);

	}

	@Override
	protected void initEvents() {
		mVBack.setOnClickListener(this);
		mVForget.setOnClickListener(this);
	}

	private void initData() {
		// With no extra the screen runs in unlock mode.
		mType = getIntent().getIntExtra(EXTRA_TYPE, VALUE_TYPE_UNLOCK);
		if (mType == VALUE_TYPE_UNLOCK) {
			mVBack.setVisibility(View.GONE);
		} else {
			mVBack.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending lockout, a pending clear and a running lockout timer so their callbacks
		// never touch views after the activity is destroyed.
		mHandler.removeCallbacks(attemptLockout);
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			if (mType == VALUE_TYPE_UNLOCK) {
				Activitystack.finishAll();
			} else {
				finish();
			}
			break;
		case R.id.gesturepwd_unlock_forget:
			forget();
			break;
		default:
			break;
		}
	}

	private void forget() {
		String message = getString(R.string.forget_password_need_to_relogin);
		ConfirmDialog confirmDialog = new ConfirmDialog(this, 0, 0,
				message, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button acts, and any other button leaves both passwords and
				// the user unchanged.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// 确定
					LockPatternUtils.getInstance(UnlockGesturePasswordActivity.this).clearLock();

					// Besides the gesture lock, the digital password is set to an empty string and
					// the "key_gesture_password" flag to false.
					SharedPreferencesUtils.editDigitalPassword(UnlockGesturePasswordActivity.this, "");
					SharedPreferencesUtils.editBoolean(UnlockGesturePasswordActivity.this, "key_gesture_password", false);

					// With no current user only the login screen is shown. Otherwise the record is
					// saved with type 2, its user name stored with editExitUserName and the
					// current user cleared first.
					UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
					if (userTable != null) {

						userTable.setType(2);
						userTable.save();
						Debugger.logD("quit", "update id is " + userTable.getId());

						//将当前用户名保存到sp中
						SharedPreferencesUtils.editExitUserName(UnlockGesturePasswordActivity.this, userTable.getUserName());
						ApplicationManager.getInstance().setCurrentUser(null);
					}
					ActivityShowUtils.returnLogin(UnlockGesturePasswordActivity.this);
				}
			}
		});
		confirmDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		// The back key is consumed here and mirrors the back button, so in unlock mode it finishes
		// all activities through Activitystack instead of returning to the screen beneath.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDown = true;
			if (mType == VALUE_TYPE_UNLOCK) {
				Activitystack.finishAll();
			} else {
				finish();
			}
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}
}
