/*
 * Settings screen that turns the gesture lock on or off and changes the pattern. The switch and
 * the label reflect whether a pattern is saved, and are refreshed on every resume, since the
 * unlock and create screens change that state. Tapping the switch opens the unlock screen in clear
 * mode when a pattern exists, otherwise the create screen. The change row first confirms the
 * current pattern through the unlock screen for a result, and opens the create screen only when
 * that returns RESULT_OK; with no pattern it goes straight to create.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.view.LockPatternUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_pattern_password_settings)
public class PatternPasswordSettingsActivity extends BaseActivity
        implements View.OnClickListener {

    @ViewById(R.id.iv_back) ImageView mBackIv;

    @ViewById(R.id.check_pattern_password_switch) CheckedTextView mPatternPwdCheck;

    @ViewById(R.id.setting_or_change) TextView mPatternSetOrChange;

    @ViewById(R.id.ll_pattern_password_change) View mPatternPwdChageV;

    /**
     * Matched in onActivityResult to tell the validation result apart from other returns.
     */
    private int REQUEST_CODE_UNLOCK = 100;

    /**
     * Runs once views are injected; initGestureView is called again in onResume.
     */
    @AfterViews public void init() {
        mBackIv.setOnClickListener(this);
        mPatternPwdCheck.setOnClickListener(this);
        mPatternPwdChageV.setOnClickListener(this);
        initGestureView();
    }

    /**
     * 根据是否设置了手势密码，进行视图刷新
     */
    private void initGestureView() {
        if (LockPatternUtils.getInstance(this).savedPatternExists()) {
            mPatternPwdCheck.setChecked(true);
            mPatternSetOrChange.setText(R.string.modify_gesture_lock);
        } else {
            mPatternPwdCheck.setChecked(false);
            mPatternSetOrChange.setText(R.string.set_gesture_password);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The switch is never toggled in the click handler, so its checked state comes only from
        // this re-read after returning from the unlock or create screen.
        initGestureView();
    }

    @Override protected void initViews() {

    }

    @Override protected void initEvents() {

    }

    @Override public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.check_pattern_password_switch:
                changeSwitch();
                break;
            case R.id.ll_pattern_password_change:
                setOrChangePwd();
                break;
            default:
                break;
        }
    }

    /**
     * 如果Check被点击之前已经设置密码了，在点击的时候提示用户需要输入密码，然后才能取消，
     * 即进入到UnlockGesturePasswordActivity；如果没有设置密码，那么进入到
     * CreateGesturePasswordActivity
     */
    private void changeSwitch() {
        Intent intent = new Intent();
        // Clearing passes through the unlock screen with the clear type, so the pattern has to be
        // entered before the lock is switched off.
        if (LockPatternUtils.getInstance(this).savedPatternExists()) {
            intent.setClass(this, UnlockGesturePasswordActivity.class);
            intent.putExtra("extra_type", UnlockGesturePasswordActivity.VALUE_TYPE_CLEAR);
            startActivity(intent);
        } else {
            intent.setClass(this, CreateGesturePasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 如果设置状态下点击是为了修改密码，那么跳转到unlock界面，把跳转之后的结果返回，然后启动Create界面
     * 如果发现没有设置密码，那么直接跳转到Create界面
     */
    private void setOrChangePwd() {
        if (LockPatternUtils.getInstance(this).savedPatternExists()) {
            Intent intent = new Intent();
            intent.setClass(this, UnlockGesturePasswordActivity.class);
            intent.putExtra("extra_type", UnlockGesturePasswordActivity.VALUE_TYPE_VALIDATE);
            // Started for a result so a successful validation can go straight on to creating the
            // new pattern.
            startActivityForResult(intent, REQUEST_CODE_UNLOCK);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, CreateGesturePasswordActivity.class);
            startActivity(intent);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled unlock, leaves the saved pattern as it is and
        // opens nothing.
        if (requestCode == REQUEST_CODE_UNLOCK && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.setClass(this, CreateGesturePasswordActivity.class);
            startActivity(intent);
        }
    }
}
