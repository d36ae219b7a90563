/*
 * Shows whether a user is signed in, with avatar and nickname when one is, and routes taps to
 * login, register, personal info, settings, help, feedback and about pages. The fragment registers
 * with UserInfoManager in onCreate and leaves in onDestroy; an icon change redraws the header
 * through updateUserInfo. On resume, while the manager reports no update yet, it requests the
 * profile from the server with the user's uid and token. A successful reply is saved into the
 * current UserTable, and the manager is told that the icon and nickname changed. Settings,
 * feedback and personal info require login; help and about do not.
 */
package com.brilevan.yksmartplug.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.UserInfoManager;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.db.UserTable;
import com.bradavan.dtcloud.net.http.PostGetUserInfo;
import com.brilevan.yksmartplug.ui.AboutDtActivity;
import com.brilevan.yksmartplug.ui.FeedbackActivity_;
import com.brilevan.yksmartplug.ui.HelpActivity_;
import com.brilevan.yksmartplug.ui.LoginActivity_;
import com.brilevan.yksmartplug.ui.PersonalInfoActivity_;
import com.brilevan.yksmartplug.ui.RegisterActivity_;
import com.brilevan.yksmartplug.ui.SystemSettingsActivity_;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.FitSystemWindowsHelper;
import com.brilevan.yksmartplug.view.NetworkImageView;
import com.brilevan.yksmartplug.volley.DtVolley;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Profile fragment.
 * 
 */
@EFragment(value = R.layout.fragment_profile)
public class ProfileFragment extends BaseFragment implements View.OnClickListener,
		UserInfoManager.OnUserInfoChangeListener {
	public static final String KEY_IS_REGISTER = "is_register_mode";
	@ViewById(R.id.top_layout)
	View mToplayout;
	@ViewById(R.id.iv_avatar)
	NetworkImageView mAvatarIv;

	@ViewById(R.id.musernameTv)
	TextView mUserNameTv;
	@ViewById(R.id.loginAndRegister)
	View mLoginAndRegister;// 未登录时 显示登录和注册
	@ViewById(R.id.login_layout)
	View mUserLayout;
	@ViewById(R.id.tv_login)
	TextView mLoginTv;
	@ViewById(R.id.tv_register)
	TextView mRegisterTv;
	/**
	 * 是否更新过用户数据
	 */
	private boolean isGetUserInfo = false;
	private View contentView;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// The listener lives from onCreate to onDestroy, across view recreation, so updateUserInfo
		// may run without injected views and checks them for null.
		UserInfoManager.getInstance().addUserInfoChangeListener(this);
	}

	@Override
	public void onDestroy() {
		UserInfoManager.getInstance().removeUserInfoChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 尚未更新过用户信息时 向服务器请求
		if (!UserInfoManager.getInstance().isHasUpdateUserInfo()) {
			postGetUserInfo();
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same view reuse as the device tab: inflate once, then detach from the old parent before
		// returning it.
		if (mContent != null) {
			ViewGroup parent = (ViewGroup) mContent.getParent();
			if (parent != null) {
				parent.removeView(mContent);
			}
		} else {
			mContent = inflater.inflate(R.layout.fragment_profile, container,
					false);
		}

		int height = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
		onUpdateTitleBarEmptyView(height);
		return mContent;
	}

	@AfterViews
	public void init() {
		// Only the avatar and the login/register texts go through onClick; the settings, help,
		// feedback and about rows are bound by @Click methods.
		mAvatarIv.setOnClickListener(this);
		mRegisterTv.setOnClickListener(this);
		mLoginTv.setOnClickListener(this);
		updateUserInfo();
	}

	/**
	 * 根据登录状态 刷新用户信息显示
	 */
	private void updateUserInfo() {
		// Signed out shows the login/register row; signed in shows the user layout with nickname
		// and avatar. The mLoginAndRegister check also covers mUserLayout, and the mAvatarIv check
		// covers mUserNameTv.
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		if (userTable == null) {
			if (mLoginAndRegister != null) {
				mLoginAndRegister.setVisibility(View.VISIBLE);
				mUserLayout.setVisibility(View.GONE);
			}
		} else {
			if (mLoginAndRegister != null) {
				mLoginAndRegister.setVisibility(View.GONE);
				mUserLayout.setVisibility(View.VISIBLE);
			}
			if (mAvatarIv != null) {
				mUserNameTv.setText(userTable.getNick());
				// The head drawable is shown while loading and on error; a new ImageLoader is
				// built on each call over the shared request queue and BitmapCache.
				mAvatarIv.setDefaultImageResId(R.drawable.mine_ic_head);
				mAvatarIv.setErrorImageResId(R.drawable.mine_ic_head);
				mAvatarIv.setNeedRound(2);
				mAvatarIv.setImageUrl(userTable.getIcon(),
						new ImageLoader(DtVolley.getInstance().getRequestQueue(),
								BitmapCache.getInstace()));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The avatar needs a signed-in user; login and register open without a check.
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_avatar:
			// 未登录时 不允许进入个人信息页面
			if (userTable == null) {
				ToastUtils.showToast(R.string.please_login);
				break;
			}
			intent.setClass(getContext(), PersonalInfoActivity_.class);
			startActivity(intent);
			break;
		case R.id.tv_login:
			LoginActivity_.intent(getActivity()).start();
			break;
		case R.id.tv_register:
			RegisterActivity_.intent(getActivity()).start();
			break;
		default:
			break;
		}
	}

	/**
	 * One redraw covers the nickname too, since updateUserInfo sets it along with the avatar.
	 */
	@Override
	public void onIconChange() {
		updateUserInfo();
	}

	@Override
	public void onNameChange() {
	}

	/**
	 * postGetUserInfo 获取当前用户的个人信息
	 */
	private void postGetUserInfo() {
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		if (userTable == null) {
			return;
		}
		PostGetUserInfo postTask = new PostGetUserInfo(userTable.getUid(),
				userTable.getToken());
		postTask.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject msgRsp) {
				// A null reply shows the save-failed toast and changes nothing.
				if (msgRsp == null) {
					ToastUtils.showToast(R.string.save_failed);
					return;
				}
				try {
					// errcode is read as a string and compared with "0". Every data field must
					// exist, or getString throws. Sex is parsed before any setter runs, so "1"
					// becomes 1, while "abc" throws and leaves the user untouched. Both errors are
					// swallowed by the catch below.
					String result = msgRsp.getString("errcode");
					Debugger.logD("postGetUserInfo",
							"result = " + msgRsp.toString());
					if (result.equals("0")) {
						JSONObject data = msgRsp.getJSONObject("data");
						String image = data.getString("image");
						String name = data.getString("nickname");
						String sex = data.getString("sex");
						String birthday = data.getString("birth");
						String weight = data.getString("weight");
						String height = data.getString("height");
						int intSex = Integer.valueOf(sex);
						UserTable currentUser = ApplicationManager
								.getInstance().getCurrentUser();
						// The current user is overwritten and saved, then UserInfoManager, with
						// which this fragment is registered, is told the icon and the nickname
						// changed.
						currentUser.setIcon(image);
						currentUser.setNick(name);
						currentUser.setSex(intSex);
						currentUser.setBirth(birthday);
						currentUser.setHeight(height);
						currentUser.setWeight(weight);
						currentUser.save();
						// 通知头像和昵称已更新
						UserInfoManager.getInstance().changeUserIcon();
						UserInfoManager.getInstance().changeNickName();
					} else {
						msgRsp.getString("errmsg");
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		// Only connection and timeout errors show a toast; any other VolleyError is silent.
		postTask.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof NoConnectionError) {
					ToastUtils.showToast("网络异常，请检查网络是否可用");
				} else if (error instanceof TimeoutError) {
					ToastUtils.showToast("请求超时，请检查网络是否可用");
				}
			}
		});
		postTask.execute();
	}

	@Click(R.id.rl_setting)
	void set() {
		// Settings needs a signed-in user; otherwise only a please-login toast is shown.
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		if (userTable == null) {
			ToastUtils.showToast(R.string.please_login);
		} else {
			SystemSettingsActivity_.intent(getActivity()).start();
		}
	}

	@Click(R.id.rl_help)
	void help() {
		HelpActivity_.intent(getActivity()).start();
	}

	@Click(R.id.rl_feedback)
	void feedback() {
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		if (userTable == null) {
			ToastUtils.showToast(R.string.please_login);
		} else {
			FeedbackActivity_.intent(getActivity()).start();
		}
	}

	@Click(R.id.rl_about)
	void about() {
		Intent intent = new Intent(getActivity(), AboutDtActivity.class);
		startActivity(intent);
	}
}
