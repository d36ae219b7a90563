/*
 * Keeps the signed-in user's uid and token in static fields and sends account requests to the
 * cloud server. init loads the saved uid and token from DTPreferences. Each request method checks,
 * in order, that DtCloudManager was initialised, that the package check passed and that the
 * callback is non-null; it then builds a Post request, attaches error and response listeners and
 * executes it. Successful register and login replies overwrite the session in memory and in
 * preferences, and logoutUser clears both.
 */
package com.bradavan.dtcloud;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.net.http.PostOtherLogin;
import com.bradavan.dtcloud.net.http.PostResetPassword;
import com.bradavan.dtcloud.net.http.PostSendVcode;
import com.bradavan.dtcloud.net.http.PostUserLogin;
import com.bradavan.dtcloud.net.http.PostUserRegister;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.utils.DTPreferences;
import com.bradavan.dtcloud.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

	private static Context mContext;

	private static boolean isInit = false;

	private static String mUid = null;

	private static String mToken = null;

	/**
	 * Derived from the stored uid and token in init, and set by register, login and logout;
	 * checkLogin throws while it is false.
	 */
	private static boolean isLogin = false;
	
	/**
	 * Null before init and after logoutUser.
	 */
	public static String getUid() {
		return mUid;
	}

	public static String getToken() {
		return mToken;
	}

	protected synchronized static void init(Context context) {
		if (!isInit) {
			mContext = context.getApplicationContext();
			mUid = DTPreferences.uidGet(mContext);
			mToken = DTPreferences.tokenGet(mContext);
			// Counts as logged in only when both uid and token are non-empty. logoutUser saves
			// empty strings, so an init after it reads a logged-out state.
			if (StringUtils.isEmpty(mUid) || StringUtils.isEmpty(mToken)) {
				isLogin = false;
			} else {
				isLogin = true;
			}
		}
	}

	protected static void checkLogin() {
		if (!isLogin) {
			throw new RuntimeException("Not have been login!");
		}
	}

	/**
	 * 注册用户
	 * 
	 * @param userName
	 *            手机号或邮箱
	 * @param password
	 *            密码
	 * @param vcode
	 *            验证码
	 * @param callback
	 *            回调 {"errcode":0,"errmsg":"ok","data":{"uid":"100","token":"<token>"}}
	 */
	public static void registerUser(String userName, String password, String vcode, final DTIOperateCallback callback) {
		// All three checks throw before any request is built or sent.
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		PostUserRegister post = new PostUserRegister(userName, password, vcode);
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					// Transport failures report code 0, not an ErrorCode value.
					callback.onFail(error.toString(), 0, null);
				}
			}
		});
		post.setListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (callback != null) {
					try {
						int result = response.getInt("errcode");
						// On errcode 0 the new uid and token replace the session in memory and in
						// preferences, so the user is logged in after registering. Any other
						// errcode passes the whole reply as a string to onFail.
						if (result == 0) {
							JSONObject data = response.getJSONObject("data");
							String uid = data.getString("uid");
							String token = data.getString("token");
							mUid = uid;
							mToken = token;
							isLogin = true;
							DTPreferences.uidEdit(mContext, uid);
							DTPreferences.tokenEdit(mContext, token);
							callback.onSuccess(response, 0);
						} else {
							callback.onFail(response.toString(), 0, null);
						}
					} catch (Throwable e) {
						// Reached when data, uid or token is missing; the session is left
						// unchanged and the exception text goes to onFail.
						e.printStackTrace();
						callback.onFail(e.toString(), 0, null);
					}
				}
			}
		});
		post.execute();
	}

	/**
	 * 发送注册验证码
	 * 
	 * @param userName
	 * @param callback
	 */
	public static void getRegisterVcode(String userName, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		PostSendVcode post = new PostSendVcode(userName, PostSendVcode.TYPE_REGISTER);
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					callback.onFail(error.toString(), 0, null);
				}
			}
		});
		post.setListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (callback != null) {
					// The raw reply is passed on without reading errcode, so the caller must check
					// whether the server accepted the request.
					callback.onSuccess(response, 0);
				}
			}
		});
		post.execute();
	}
	
	/**
	 * 发送重置密码验证码
	 * 
	 * @param userName
	 * @param callback
	 */
	public static void getResetPasswordVcode(String userName, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		// Same flow as getRegisterVcode; only the request type sent to the server differs.
		PostSendVcode post = new PostSendVcode(userName, PostSendVcode.TYPE_RESET_PASSWORD);
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					callback.onFail(error.toString(), 0, null);
				}
			}
		});
		post.setListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (callback != null) {
					callback.onSuccess(response, 0);
				}
			}
		});
		post.execute();
	}

	/**
	 * 登录
	 * 
	 * @param userName
	 * @param password
	 * @param callback
	 */
	public static void loginUser(String userName, String password, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		PostUserLogin post = new PostUserLogin(userName, password);
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Passes the VolleyError object itself, whereas registerUser passes its string
				// form.
				callback.onFail(error, 0, null);
			}
		});
		post.setListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					int result = response.getInt("errcode");
					// errmsg here and time below are required fields. If either is missing, the
					// JSONException skips the session update, because time is read before the
					// assignments.
					String errmsg = response.getString("errmsg");
					if (result == 0) {
						JSONObject data = response.getJSONObject("data");
						String uid = data.getString("uid");
						String token = data.getString("token");
						String time = data.getString("time");
						mUid = uid;
						mToken = token;
						isLogin = true;
						DTPreferences.uidEdit(mContext, uid);
						DTPreferences.tokenEdit(mContext, token);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs for every parsed reply, including a non-zero errcode and a caught
				// JSONException, so callers must read errcode themselves to learn whether login
				// succeeded.
				callback.onSuccess(response, 0);
			}
		});
		post.execute();
	}
	
	/**
	 * 第三方登录
	 * @param openid 
	 * @param callback
	 */
	public static void loginOtherUser(String openid, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		// Same flow and session rules as loginUser, but the request carries only the third-party
		// openid.
		PostOtherLogin post = new PostOtherLogin(openid);
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Unlike loginUser, the failure is passed in its string form.
				callback.onFail(error.toString(), 0, null);
			}
		});
		post.setListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					int result = response.getInt("errcode");
					String errmsg = response.getString("errmsg");
					if (result == 0) {
						JSONObject data = response.getJSONObject("data");
						String uid = data.getString("uid");
						String token = data.getString("token");
						String time = data.getString("time");
						mUid = uid;
						mToken = token;
						isLogin = true;
						DTPreferences.uidEdit(mContext, uid);
						DTPreferences.tokenEdit(mContext, token);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onSuccess(response, 0);
			}
		});
		post.execute();
	}
	
	/**
	 * 退出登录
	 */
	public static void logoutUser() {
		// Needs no init check or network call. It clears memory and overwrites the saved values
		// with empty strings, so the next init starts logged out.
		mUid = null;
		mToken = null;
		isLogin = false;
		DTPreferences.uidEdit(mContext, "");
		DTPreferences.tokenEdit(mContext, "");
	}
	
	/**
	 * 重置密码
	 * @param userName 手机号或邮箱
	 * @param password 密码
	 * @param vcode 验证码
	 * @param callback
	 */
	public static void resetPassword(String userName, String password, String vcode, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		PostResetPassword post = new PostResetPassword(userName, password, vcode);
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					// Passes the VolleyError object; success passes the raw reply without checking
					// errcode.
					callback.onFail(error, 0, null);
				}
			}
		});
		post.setListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (callback != null) {
					callback.onSuccess(response, 0);
				}
			}
		});
		post.execute();
	}
}
