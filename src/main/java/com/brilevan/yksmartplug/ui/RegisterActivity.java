/*
 * Registers an account from a phone number, an SMS verification code and a password, then signs
 * the new user in. Tapping the code button runs postCaptcha, which sends a PostSendVcode request;
 * its two listeners close the shared progress dialog and, on success, start a countdown that
 * mHandler advances once a second until the button is re-enabled. Tapping register runs
 * postRegister, which validates the fields, calls UserManager.registerUser and, on success, passes
 * the returned uid and token to registerSuccess. registerSuccess stores the user locally, makes it
 * current and opens the main screen. onDestroy drops any pending countdown tick.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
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
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.bradavan.dtcloud.net.http.PostSendVcode;
import com.brilevan.yksmartplug.utils.Activitystack;
import com.brilevan.yksmartplug.utils.AppUtils;
import com.brilevan.yksmartplug.utils.PatternUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.utils.AES256Cipher;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_register)
public class RegisterActivity extends BaseActivity implements View.OnFocusChangeListener {
    private static final String LOAD_URL = "loadUrl";
    /**
     * Message code for each countdown tick; with the 1000 ms delay below, each tick is one second.
     */
    private static final int WHAT_CAPTCHA_TIME = 0x100;
    private static final int DELAY_CAPTCHA_TIME = 1000;
    @ViewById(R.id.username)
    EditText mUserName;
    @ViewById(R.id.password)
    EditText mPassword;
    @ViewById(R.id.captcha)
    EditText mCaptcha;
    @ViewById(R.id.back_iv)
    ImageView mback;
    @ViewById(R.id.register)
    TextView mRegister;
    @ViewById(R.id.seeIv)
    ImageView seeIv;
    @ViewById(R.id.passwordlayout)
    View passwordlayout;
    @ViewById(R.id.captcha_layout)
    View captchalayout;
    @ViewById(R.id.captchaBt)
    TextView mCaptchaBt;
    /**
     * Seconds left before a new code can be requested. It is reset to 60 on each successful
     * request and decremented by mHandler.
     */
    private int mCaptchaTime = 60;
    /**
     * Set while a code request is in flight so that repeated taps send nothing; both captcha
     * listeners clear it.
     */
    private boolean captchaGetting = false;
    /**
     * At most one progress dialog exists, because showProgressDialog closes the previous one
     * before creating a new one.
     */
    private NetworkProgressDialog mVProgressDialog;

    /**
     * True while the password is shown in plain text; the seeIv branch in onClick flips it.
     */
    private boolean isSee = false;

    @AfterViews
    public void init() {

        mback.setOnClickListener(this);
        mCaptchaBt.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        seeIv.setOnClickListener(this);
        mUserName.setOnFocusChangeListener(this);
        mPassword.setOnFocusChangeListener(this);
        mCaptcha.setOnFocusChangeListener(this);
    }

    @Override
    public boolean isSystemBarTintEnable() {
        return false;
    }

    @Override
    protected void initViews() {


    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the views registered in init; the agree link is handled
        // separately by agreet.
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.seeIv:
                // When the password is visible, this switches back to the masked type and the
                // closed-eye icon; otherwise it does the reverse.
                if (isSee) {
                    seeIv.setImageResource(R.drawable.add_ic_nosee);
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    AppUtils.move2Last(mPassword);
                } else {
                    seeIv.setImageResource(R.drawable.add_ic_see);
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    AppUtils.move2Last(mPassword);
                }
                // The flag flips after the change, so the next tap takes the other branch.
                isSee = !isSee;
                break;
            case R.id.captchaBt:
                postCaptcha();
                break;
            case R.id.register:
                postRegister();
                break;
            default:
                break;
        }
    }

    @Click(R.id.agree)
    void agreet() {
        Intent mIntent = new Intent(this,ClauseActivity.class);
        startActivity(mIntent);
    }

    private void showProgressDialog(String text) {
        closeProgressDialog();
        mVProgressDialog = new NetworkProgressDialog(this, true, false);
        mVProgressDialog.setProgressText(text);
        mVProgressDialog.show();
    }

    /**
     * This may be called when no dialog exists. The reference is always cleared, so a later show
     * starts fresh.
     */
    private void closeProgressDialog() {
        if (mVProgressDialog != null && mVProgressDialog.isShowing()) {
            mVProgressDialog.cancel();
        }
        mVProgressDialog = null;
    }

    /**
     * The checks run in order: an empty trimmed number, then the phone pattern. Only when both
     * pass is the flag set, before the request is sent.
     */
    private void postCaptcha() {
        if (!captchaGetting) {
            String userName = mUserName.getText().toString().trim();
            if (TextUtils.isEmpty(userName)) {
                ToastUtils.showToast(R.string.input_phone_please);
            } else {
                boolean isPhone = PatternUtils.isPhone(userName);
                if (!isPhone) {
                    ToastUtils.showToast(R.string.input_correct_phone);
                } else {
                    captchaGetting = true;
                    showProgressDialog("正在获取验证码...");
                    PostSendVcode mPostGetVCode = new PostSendVcode(userName, PostSendVcode.TYPE_REGISTER);
                    // Both listeners are attached before execute, so either outcome clears
                    // captchaGetting and closes the dialog.
                    mPostGetVCode.setErrorListener(mCaptchaErrorListener);
                    mPostGetVCode.setListener(mCaptchaListener);
                    mPostGetVCode.execute();
                }
            }
        }
    }
 
    /**
     * Handles a code request that reached the server. The flag and dialog are cleared first,
     * whatever the result.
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
                    // If errcode is missing or not an Integer, the exception falls to the catch
                    // below and the busy message is shown.
                    int result = (Integer) response.get("errcode");
                    if (result == 0) {
                        // On errcode 0, the button is disabled and labelled with 60, and the first
                        // tick is posted one second later. Any other code shows the server's
                        // errmsg instead.
                        mCaptchaBt.setEnabled(false);
                        mCaptchaTime = 60;
                        mCaptchaBt.setText(getCaptchaTimeText(mCaptchaTime));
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
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick counts down by one. For example, 60 becomes 59 and the label shows 59.
            // When the count reaches 0 after about 60 seconds, the button is re-enabled and no
            // further tick is posted.
            if (msg.what == WHAT_CAPTCHA_TIME) {
                mCaptchaTime--;
                if (mCaptchaTime > 0) {
                    mCaptchaBt.setText(getCaptchaTimeText(mCaptchaTime));
                    mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
                } else {
                    mCaptchaBt.setEnabled(true);
                    mCaptchaBt.setText(getString(R.string.get_captcha));
                }
            }
        }
    };
     /**
      * Builds the countdown label, e.g. the get_again string followed by "(59)".
      */
     private String getCaptchaTimeText(int time) {
        return getString(R.string.get_again) + "(" + time + ")";
    }

/**
 * Chooses a message by error type: no connection, timeout, or any other non-null error. A null
 * error only clears the flag and the dialog.
 */
private Response.ErrorListener mCaptchaErrorListener = new Response.ErrorListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
        captchaGetting = false;
        closeProgressDialog();
        if (error instanceof NoConnectionError) {
            ToastUtils.showToast(ApplicationManager.getInstance().getString(R.string.net_exception));
        } else if (error instanceof TimeoutError) {
            ToastUtils.showToast(ApplicationManager.getInstance().getString(R.string.net_connecttime));
        } else if (error != null) {
            ToastUtils.showToast(ApplicationManager.getInstance().getString(R.string.net_busy));
        }
    }

};

    //注册
    private void postRegister() {
        // Only the user name is trimmed; the code and the password are sent exactly as typed.
        String userName = mUserName.getText().toString().trim();
        String password = mPassword.getText().toString();
        String vcode  = mCaptcha.getText().toString();
        // Checks run in order (number present, phone pattern, code, password present, letters and
        // digits only), and the first failure shows its toast and stops.
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.input_phone_please);
        } else {
            boolean isPhone = PatternUtils.isPhone(userName);
            if (!isPhone) {
                ToastUtils.showToast(R.string.input_correct_phone);
            } else if (TextUtils.isEmpty(vcode)) {
                ToastUtils.showToast(R.string.input_captcha_please);
            } else if(TextUtils.isEmpty(password)) {
                ToastUtils.showToast(R.string.input_password_please);
            } else if(!PatternUtils.isCharacterByLetterOrNumber(password)) {
                ToastUtils.showToast(R.string.password_format_incorrect);
            } else {
                showProgressDialog("正在注册...");
                UserManager.registerUser(userName, password, vcode, new DTIOperateCallback(){

                    @Override
                    public void onSuccess(Object response, int postId) {
                        closeProgressDialog();
                        try {
                            // The response must be a JSONObject whose "data" object holds uid,
                            // token and time. If any key is missing, the exception is printed and
                            // the user stays on this screen.
                            JSONObject data = ((JSONObject) response).getJSONObject("data");
                            String uid = data.getString("uid");
                            String token = data.getString("token");
                            Long time = data.getLong("time");
                            registerSuccess(uid,token,time);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(Object result, int postId, String errMsg) {
                        closeProgressDialog();
                        // Every failure shows the same register_failed text; errMsg is not shown.
                        ToastUtils.showToast(R.string.register_failed);
                    }

                });
            }
        }
    }
    
    /**
     * The name and password are read again from the fields rather than taken from the request.
     */
    private void registerSuccess(String uid, String token, long time) {
    	String userName = mUserName.getText().toString().trim();
        String password = mPassword.getText().toString();
        // If a local row already exists for this uid, it is updated; otherwise a new row is
        // created.
        UserTable currentUser = UserTable.getUserByUid(uid);
        if (currentUser == null) {
            currentUser = new UserTable();
        }
        currentUser.setUid(uid);
        currentUser.setUserName(userName);
        currentUser.setType(1);
        String encodedPassword = null;
        try {
            // The password is stored through AES256Cipher.AES_Encode rather than as typed.
            encodedPassword = AES256Cipher.AES_Encode(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentUser.setPassword(encodedPassword);
        currentUser.setToken(token);
        // The row is saved before it becomes the current user, then the product list is refreshed
        // for that user.
        currentUser.save();
        ApplicationManager.getInstance().setCurrentUser(currentUser);
        ProductInfoBusiness.getInstance().updateProductList();
        // Activitystack.finishAll runs before MainActivity_ starts.
        Activitystack.finishAll();
        Intent deviceIntent = new Intent(RegisterActivity.this, MainActivity_.class);
        startActivity(deviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued tick so that mHandler stops updating the button after this activity
        // is destroyed.
        mHandler.removeMessages(WHAT_CAPTCHA_TIME);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The focused input gets the selected background and loses it on blur. For the code and
        // password inputs, the background goes on their enclosing layouts; for the user name, it
        // goes on the field itself.
        switch (v.getId()) {
            case R.id.username:
                if (hasFocus) {
                    mUserName.setBackgroundResource(R.drawable.login_background_sel);
                } else {

                    mUserName.setBackgroundResource(R.drawable.login_background_nor);
                }
                break;

            case R.id.captcha:
                if (hasFocus) {
                    captchalayout.setBackgroundResource(R.drawable.login_background_sel);
                } else {

                    captchalayout.setBackgroundResource(R.drawable.login_background_nor);
                }
                break;

            case R.id.password:
                if (hasFocus) {
                    passwordlayout.setBackgroundResource(R.drawable.login_background_sel);
                } else {

                    passwordlayout.setBackgroundResource(R.drawable.login_background_nor);
                }
                break;
            default:
                break;
        }
    }

}
