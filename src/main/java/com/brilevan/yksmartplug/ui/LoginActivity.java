/*
 * Logs a user in with a phone number and password. postLogin checks the input, shows a progress
 * dialog and calls UserManager.loginUser; errcode 0 leads to loginSuccess, which stores or updates
 * the local UserTable row, makes it the current user, refreshes the product list and opens the
 * main screen. Other results show a message and leave the screen open. The register and
 * forgot-password links open their screens, and the name field starts with
 * SharedPreferencesUtils.getExitUserName.
 */
package com.brilevan.yksmartplug.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.brilevan.yksmartplug.utils.PatternUtils;
import com.brilevan.yksmartplug.utils.SharedPreferencesUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.utils.AES256Cipher;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Login screen: phone number and password are sent to the cloud; on success the user is stored
 * locally and the main screen opens.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

	@ViewById(R.id.username)
	EditText mVUserName;

	@ViewById(R.id.password)
	EditText mVPassword;

	private NetworkProgressDialog mVProgressDialog;

	/**
	 * Runs once the views are injected and prefills only the name, never the password.
	 */
	@AfterViews
	void showExitUserName() {
		mVUserName.setText(SharedPreferencesUtils.getExitUserName(this));
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onClick(View v) {

	}

	@Click(R.id.back_iv)
	void back() {
		finish();
	}

	@Click(R.id.tv_register)
	void register() {
		RegisterActivity_.intent(this).start();
	}

	@Click(R.id.tv_forget)
	void forget() {
		ResetPasswordActivity_.intent(this).start();
	}

	/**
	 * Cancels the dialog only while it is showing but always clears the field, so calling this
	 * twice or with no dialog does nothing harmful.
	 */
	private void closeProgressDialog() {
		if (mVProgressDialog != null && mVProgressDialog.isShowing()) {
			mVProgressDialog.cancel();
		}
		mVProgressDialog = null;
	}

	@Click(R.id.login)
	void postLogin() {
		// The phone number is trimmed but the password is not, so leading or trailing spaces count
		// as part of the password.
		final String userName = mVUserName.getText().toString().trim();
		final String password = mVPassword.getText().toString();
		// The checks run in order: empty phone, bad phone format, empty password; the first
		// failure shows its message and stops.
		if (TextUtils.isEmpty(userName)) {
			ToastUtils.showToast(R.string.input_phone_please);
			return;
		} else if (!PatternUtils.isPhone(userName)) {
			ToastUtils.showToast(R.string.input_correct_phone);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtils.showToast(R.string.input_password_please);
			return;
		}
		// Drops any earlier dialog, so repeated taps do not leave an old one behind.
		closeProgressDialog();
		mVProgressDialog = new NetworkProgressDialog(this, true, false);
		mVProgressDialog.setProgressText("正在登录...");
		mVProgressDialog.show();
		UserManager.loginUser(userName, password, new DTIOperateCallback() {
			@Override
			public void onSuccess(Object body, int code) {
				closeProgressDialog();
				try {
					JSONObject response = (JSONObject) body;
					// Errcode 0 must carry data with uid and token; if either is missing, the
					// catch shows login_failed.
					if (response.getInt("errcode") == 0) {
						JSONObject data = response.getJSONObject("data");
						loginSuccess(userName, password, data.getString("uid"), data.getString("token"));
					} else {
						// A wrong password or an unknown user comes back here with the server's text.
						ToastUtils.showToast(response.getString("errmsg"));
					}
				} catch (Throwable e) {
					e.printStackTrace();
					ToastUtils.showToast(R.string.login_failed);
				}
			}

			@Override
			public void onFail(Object error, int code, String message) {
				closeProgressDialog();
				// Volley's connection and timeout errors get network hints; others show
				// login_failed.
				if (error instanceof NoConnectionError) {
					ToastUtils.showToast("网络异常，请检查网络是否可用");
				} else if (error instanceof TimeoutError) {
					ToastUtils.showToast("请求超时，请检查网络是否可用");
				} else {
					ToastUtils.showToast(R.string.login_failed);
				}
			}
		});
	}

	/**
	 * Same steps as ResetPasswordActivity.loginSuccess: reuse or create the row for this uid.
	 */
	private void loginSuccess(String userName, String password, String uid, String token) {
		// Reusing the row for this uid keeps one row per account across logins.
		UserTable currentUser = UserTable.getUserByUid(uid);
		if (currentUser == null) {
			currentUser = new UserTable();
		}
		currentUser.setUid(uid);
		currentUser.setUserName(userName);
		currentUser.setType(1);
		try {
			// When encoding succeeds, setPassword receives the AES_Encode result instead of the
			// typed text.
			password = AES256Cipher.AES_Encode(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		currentUser.setPassword(password);
		currentUser.setToken(token);
		currentUser.save();
		// The current user is set before the product list refresh and the main screen open, which
		// come after it.
		ApplicationManager.getInstance().setCurrentUser(currentUser);
		ProductInfoBusiness.getInstance().updateProductList();
		ActivityShowUtils.showMainActivity(this);
	}
}
