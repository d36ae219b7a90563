/*
 * Single shared manager that tells registered listeners when the user's icon or nickname changes,
 * and holds a flag that is only set and read here. changeUserIcon and changeNickName call the
 * matching method on each listener. Adding ignores a listener already present, and the
 * copy-on-write list lets a listener remove itself during a broadcast.
 */
package com.brilevan.yksmartplug.business;

import com.tencent.connect.UserInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UserInfoManager: 用户信息管理类
 */
public class UserInfoManager {

	private CopyOnWriteArrayList<OnUserInfoChangeListener> mListeners = new CopyOnWriteArrayList<OnUserInfoChangeListener>();

	/**
	 * Volatile so the instance made inside the lock is seen by threads reading it outside the
	 * lock.
	 */
	private static volatile UserInfoManager mInstance;

	private boolean hasUpdateUserInfo = false;

	private UserInfoManager() {
	}

	public static UserInfoManager getInstance() {
		if (mInstance == null) {
			synchronized (UserInfo.class) {
				if (mInstance == null) {
					mInstance = new UserInfoManager();
				}
			}
		}
		return mInstance;
	}

	public boolean isHasUpdateUserInfo() {
		return hasUpdateUserInfo;
	}

	public void setHasUpdateUserInfo(boolean hasUpdateUserInfo) {
		this.hasUpdateUserInfo = hasUpdateUserInfo;
	}

	public void changeUserIcon() {
		for (OnUserInfoChangeListener listener : mListeners) {
			listener.onIconChange();
		}
	}

	public void changeNickName() {
		for (OnUserInfoChangeListener listener : mListeners) {
			listener.onNameChange();
		}
	}

	public void addUserInfoChangeListener(OnUserInfoChangeListener listener) {
		// The contains check stops a listener from being called twice per change.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeUserInfoChangeListener(OnUserInfoChangeListener listener) {
		mListeners.remove(listener);
	}

	//用户信息修改回调
	public interface OnUserInfoChangeListener {
		//昵称修改
		public void onNameChange();

		//头像修改
		public void onIconChange();
	}

}
