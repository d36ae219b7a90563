/*
 * Drives a password reset for a phone-number account: the user asks for a verification code,
 * enters it with a new password, and the screen then logs in with those credentials. Clicks route
 * through onClick to postCaptcha or postComplete. A successful code request starts a 60-tick
 * countdown that mHandler drives by re-posting its own message each second. A successful reset
 * leads to postLogin, whose callback mLoginCallback passes uid, token and time to loginSuccess,
 * which stores the user, makes it current and opens the main screen.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.bradavan.dtcloud.net.http.PostSendVcode;
import com.brilevan.yksmartplug.utils.AppUtils;
import com.brilevan.yksmartplug.utils.PatternUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.utils.AES256Cipher;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_reset_password)
public class ResetPasswordActivity extends BaseActivity implements View.OnFocusChangeListener {
	/**
	 * Delay in milliseconds between countdown ticks.
	 */
	private static final int DELAY_CAPTCHA_TIME = 1000;
	/**
	 * Message code for countdown ticks, so handleMessage and onDestroy act only on these messages.
	 */
	private static final int WHAT_CAPTCHA_TIME = 256;

	@ViewById(R.id.back_iv)
	ImageView mVBack;

	@ViewById(R.id.username)
	EditText mVUserName;

	@ViewById(R.id.captcha)
	EditText mVCaptcha;

	@ViewById(R.id.captchaBt)
	TextView mVGetCaptcha;

	@ViewById(R.id.password)
	EditText mVPassword;

	@ViewById(R.id.reset)
	TextView mVComplete;

	@ViewById(R.id.captcha_layout)
	View captchalayout;

	@ViewById(R.id.passwordlayout)
	View passwordlayout;

	@ViewById(R.id.seeIv)
	ImageView seeIv;

	/**
	 * Seconds left on the resend countdown; set to 60 on a successful code request and decremented
	 * once per tick.
	 */
	private int mCaptchaTime;

	/**
	 * True while a code request is in flight, so further taps on the code button send nothing;
	 * both code listeners clear it.
	 */
	private boolean captchaGetting = false;
	/**
	 * Whether the password is currently shown as plain text; flipped by the eye icon.
	 */
	private boolean isSee = false;

	private NetworkProgressDialog mVProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	/**
	 * Runs after view injection, so the injected fields are non-null here; the activity itself is
	 * the click and focus listener for every field.
	 */
	@AfterViews
	public void init() {
		mVBack.setOnClickListener(this);
		mVGetCaptcha.setOnClickListener(this);
		mVComplete.setOnClickListener(this);
		seeIv.setOnClickListener(this);

		mVUserName.setOnFocusChangeListener(this);
		mVCaptcha.setOnFocusChangeListener(this);
		mVPassword.setOnFocusChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.seeIv:
			// The branch is chosen by the state before the tap, and isSee flips afterwards, so the
			// icon and input type always match the new state.
			if (isSee) {
				seeIv.setImageResource(R.drawable.add_ic_nosee);
				mVPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AppUtils.move2Last(mVPassword);
			} else {
				seeIv.setImageResource(R.drawable.add_ic_see);
				mVPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				AppUtils.move2Last(mVPassword);
			}
			isSee = !isSee;
			break;
		case R.id.captchaBt:
			postCaptcha();
			break;
		case R.id.reset:
			postComplete();
			break;
		default:
			break;
		}
	}

	/**
	 * Closes any earlier dialog first, so only one dialog is referenced and shown at a time.
	 */
	private void showProgressDialog(String text) {
		closeProgressDialog();
		mVProgressDialog = new NetworkProgressDialog(this, true, false);
		mVProgressDialog.setProgressText(text);
		mVProgressDialog.show();
	}

	/**
	 * Accepts a null dialog and always clears the reference, so every result path can call it.
	 */
	private void closeProgressDialog() {
		if (mVProgressDialog != null) {
			if (mVProgressDialog.isShowing()) {
				mVProgressDialog.cancel();
			}
		}
		mVProgressDialog = null;
	}

	/**
	 * The trimmed username must be non-empty and match the phone pattern; a failure shows a toast
	 * and leaves captchaGetting false, so the user can retry.
	 */
	private void postCaptcha() {
		if (!captchaGetting) {
			String userName = mVUserName.getText().toString().trim();
			if (TextUtils.isEmpty(userName)) {
				ToastUtils.showToast(R.string.input_phone_please);
			} else {
				boolean isPhone = PatternUtils.isPhone(userName);
				if (!isPhone) {
					ToastUtils.showToast(R.string.input_correct_phone);
				} else {
					captchaGetting = true;
					showProgressDialog("正在获取验证码...");
					// The type 2 (reset) is passed to PostSendVcode together with the trimmed phone
					// number.
					PostSendVcode postGetResetVCode = new PostSendVcode(userName, PostSendVcode.TYPE_RESET_PASSWORD);
					postGetResetVCode.setErrorListener(mCaptchaErrorListener);
					postGetResetVCode.setListener(mCaptchaListener);
					postGetResetVCode.execute();
				}
			}
		}
	}

	/**
	 * errcode 0 means success: the button is disabled and shows the get_again text with "(60)",
	 * and the first tick is queued one second later. Any other errcode shows errmsg, while a null
	 * response or a parse failure shows a generic busy message.
	 */
	private Response.Listener<JSONObject> mCaptchaListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			captchaGetting = false;
			closeProgressDialog();
			if (response == null) {
				ToastUtils.showToast("网络繁忙，请稍后再试");
			} else {
				try {
					int result = response.getInt("errcode");
					if (result == 0) {
						mVGetCaptcha.setEnabled(false);
						mCaptchaTime = 60;
						mVGetCaptcha.setText(getCaptchaTimeText(mCaptchaTime));
						mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
						ToastUtils.showToast("验证码获取成功");
					} else {
						ToastUtils.showToast(response.getString("errmsg"));
					}
				} catch (Throwable e) {
					ToastUtils.showToast("网络繁忙，请稍后再试");
				}
			}
		}
	};

	/**
	 * Each tick decrements the count; while it stays above zero the text updates and another tick
	 * is queued, so a count starting at 60 re-enables the button after 60 ticks, about 60 seconds.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_CAPTCHA_TIME) {
				--mCaptchaTime;
				if (mCaptchaTime > 0) {
					mVGetCaptcha.setText(getCaptchaTimeText(mCaptchaTime));
					mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
				} else {
					mVGetCaptcha.setEnabled(true);
					mVGetCaptcha.setText(getString(R.string.get_captcha));
				}
			}
		}
	};

	/**
	 * Connection errors and timeouts get their own messages and other non-null errors a generic
	 * one; a null error shows nothing, but the flag and dialog are still cleared.
	 */
	private Response.ErrorListener mCaptchaErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			captchaGetting = false;
			closeProgressDialog();
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast("网络异常，请检查网络是否可用");
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast("请求超时，请检查网络是否可用");
			} else if (error != null) {
				ToastUtils.showToast("网络繁忙，请稍后再试");
			}
		}
	};

	/**
	 * For example, time 42 yields the get_again string followed by "(42)".
	 */
	private String getCaptchaTimeText(int time) {
		return getString(R.string.get_again) + "(" + time + ")";
	}

	/**
	 * Checks run in order phone, code, password, stopping at the first failure with its own toast;
	 * the password and code are not trimmed, so surrounding spaces are sent as typed.
	 */
	private void postComplete() {
		String userName = mVUserName.getText().toString().trim();
		String password = mVPassword.getText().toString();
		String vcode = mVCaptcha.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			ToastUtils.showToast(R.string.input_phone_please);
			return;
		} else {
			boolean isPhone = PatternUtils.isPhone(userName);
			if (!isPhone) {
				ToastUtils.showToast(R.string.input_correct_phone);
				return;
			}
		}
		if (TextUtils.isEmpty(vcode)) {
			ToastUtils.showToast(R.string.input_captcha_please);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtils.showToast(R.string.input_password_please);
			return;
		} else if (!PatternUtils.isCharacterByLetterOrNumber(password)) {
			ToastUtils.showToast(R.string.password_format_incorrect);
			return;
		}
		showProgressDialog("正在提交...");
		// On errcode 0 the dialog is closed and postLogin logs in with the same field values, so
		// the new password takes effect at once.
		UserManager.resetPassword(userName, password, vcode, new DTIOperateCallback() {
			@Override
			public void onSuccess(Object body, int code) {
				closeProgressDialog();
				JSONObject response = (JSONObject) body;
				if (response == null) {
					ToastUtils.showToast("网络繁忙，请稍后再试");
				} else {
					try {
						int result = response.getInt("errcode");
						if (result == 0) {
							postLogin();
						} else {
							ToastUtils.showToast(response.getString("errmsg"));
						}
					} catch (JSONException e) {
						ToastUtils.showToast("网络繁忙，请稍后再试");
					}

				}
			}

			@Override
			public void onFail(Object error, int code, String message) {
				closeProgressDialog();
				ToastUtils.showToast("网络繁忙，请稍后再试");
			}
		});
	}

	/**
	 * A success needs errcode, errmsg and a data object holding uid, token and time; errmsg is
	 * read before errcode is tested, so a response without errmsg falls to the catch and shows
	 * login failed.
	 */
	private DTIOperateCallback mLoginCallback = new DTIOperateCallback() {
		@Override
		public void onSuccess(Object body, int code) {
			closeProgressDialog();
			JSONObject response = (JSONObject) body;
			if (response == null) {
				ToastUtils.showToast(R.string.login_failed);
			} else {
				try {
					int result = response.getInt("errcode");
					String errmsg = response.getString("errmsg");
					if (result == 0) {
						JSONObject data = response.getJSONObject("data");
						String uid = data.getString("uid");
						String token = data.getString("token");
						long time = data.getLong("time");
						loginSuccess(uid, token, time);
					} else {
						ToastUtils.showToast(errmsg);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					ToastUtils.showToast(R.string.login_failed);
				}
			}
		}

		@Override
		public void onFail(Object error, int code, String message) {
			closeProgressDialog();
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast("网络异常，请检查网络是否可用");
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast("请求超时，请检查网络是否可用");
			} else {
				ToastUtils.showToast(R.string.login_failed);
			}
		}
	};

	/**
	 * Re-reads and re-validates the fields instead of taking values from postComplete; no progress
	 * dialog is shown for this request.
	 */
	private void postLogin() {
		String userName = mVUserName.getText().toString().trim();
		String password = mVPassword.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			ToastUtils.showToast(R.string.input_phone_please);
			return;
		} else {
			boolean isPhone = PatternUtils.isPhone(userName);
			if (!isPhone) {
				ToastUtils.showToast(R.string.input_correct_phone);
				return;
			}
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtils.showToast(R.string.input_password_please);
			return;
		}
		UserManager.loginUser(userName, password, mLoginCallback);
	}

	/**
	 * Reuses the stored row for this uid when one is found, otherwise fills a new one; type 1 is
	 * set here, while logout sets type 2.
	 */
	private void loginSuccess(String uid, String token, long time) {
		String userName = mVUserName.getText().toString().trim();
		String password = mVPassword.getText().toString();
		UserTable currentUser = UserTable.getUserByUid(uid);
		if (currentUser == null) {
			currentUser = new UserTable();
		}
		currentUser.setUid(uid);
		currentUser.setUserName(userName);
		currentUser.setType(1);
		// If encryption throws, the exception is only printed and the plain password is what gets
		// saved.
		try {
			password = AES256Cipher.AES_Encode(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		currentUser.setPassword(password);
		currentUser.setToken(token);
		currentUser.save();
		closeProgressDialog();
		ToastUtils.showToast(R.string.find_password_success);
		// finish removes this screen, so going back from the main screen does not return here.
		ApplicationManager.getInstance().setCurrentUser(currentUser);
		Intent deviceIntent = new Intent(this, MainActivity_.class);
		startActivity(deviceIntent);
		finish();
	}

	/**
	 * Drops pending ticks so the handler does not touch views after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(WHAT_CAPTCHA_TIME);
	}

	/**
	 * The focused field's frame gets the selected background; for captcha and password the
	 * enclosing layout changes, for username the EditText itself.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.username: {
			if (hasFocus) {
				mVUserName.setBackgroundResource(R.drawable.login_background_sel);
			} else {
				mVUserName.setBackgroundResource(R.drawable.login_background_nor);
			}
			break;
		}
		case R.id.captcha: {
			if (hasFocus) {
				captchalayout.setBackgroundResource(R.drawable.login_background_sel);
			} else {
				captchalayout.setBackgroundResource(R.drawable.login_background_nor);
			}
			break;
		}
		case R.id.password: {
			if (hasFocus) {
				passwordlayout.setBackgroundResource(R.drawable.login_background_sel);
			} else {
				passwordlayout.setBackgroundResource(R.drawable.login_background_nor);
			}
			break;
		}
		default:
			break;
		}
	}
}
