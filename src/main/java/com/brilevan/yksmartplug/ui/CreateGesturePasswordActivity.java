/*
 * Runs a two-step gesture setup: the pattern view reports each finished drawing to
 * mPatternListener, which keeps the first valid drawing, compares the second with it, and on a
 * match saves the pattern and sets the key_gesture_password preference before closing. Drawings
 * under 4 cells and mismatches go through showWrong, which marks the view wrong and posts
 * mClearPatternRunnable to wipe it after 2 seconds. The start and clear callbacks cancel that
 * pending wipe so it does not erase a drawing the user has begun.
 */
package com.brilevan.yksmartplug.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.utils.SharedPreferencesUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.LockPatternUtils;
import com.brilevan.yksmartplug.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the gesture lock: the pattern (at least 4 cells) is drawn twice and saved when both
 * drawings match.
 */
public class CreateGesturePasswordActivity extends BaseActivity {
	private TextView mHeadTextView;
	private LockPatternView mLockPatternView;
	/** The first drawing, or null while it is still awaited. */
	private List<LockPatternView.Cell> mFirstPattern;

	/**
	 * Posted by showWrong and removed on pattern start, on clear and in onDestroy, so it runs only
	 * when a wrong pattern is left untouched for the whole delay.
	 */
	private Runnable mClearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	private LockPatternView.OnPatternListener mPatternListener = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		@Override
		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern == null) {
				return;
			}
			// A 3-cell drawing fails here whether it is the first or the second attempt, and a
			// short second drawing leaves mFirstPattern in place.
			if (pattern.size() < 4) {
				showWrong("至少连接4个点，请重新绘制");
			} else if (mFirstPattern == null) {
				// The view reuses its list, so a copy is kept.
				mFirstPattern = new ArrayList<LockPatternView.Cell>(pattern);
				mHeadTextView.setText("请再次绘制手势密码");
				mLockPatternView.clearPattern();
			} else if (mFirstPattern.equals(pattern)) {
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				// The pattern is saved before the preference flag is set, so the flag becomes true
				// only after saveLockPattern has been called.
				LockPatternUtils.getInstance(CreateGesturePasswordActivity.this).saveLockPattern(pattern);
				SharedPreferencesUtils.editBoolean(CreateGesturePasswordActivity.this, "key_gesture_password", true);
				ToastUtils.showToast("手势密码设置成功");
				finish();
			} else {
				// A mismatch starts over from the first drawing.
				mFirstPattern = null;
				showWrong("与上次绘制不一致，请重新绘制");
			}
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}
	};

	/**
	 * The 2000 ms delay keeps the red pattern visible long enough to read the message before the
	 * view clears.
	 */
	private void showWrong(String text) {
		mHeadTextView.setText(text);
		mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_gesture_password);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(mPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
	}

	@Override
	protected void initEvents() {
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending wipe so it cannot run against the view after the screen is gone.
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
	}
}
