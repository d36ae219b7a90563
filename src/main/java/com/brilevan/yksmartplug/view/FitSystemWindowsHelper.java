/*
 * Holds a single process-wide record of the blank strip height under the system bar and passes
 * each new value on to registered listeners. A listener is registered at most once, and null is
 * ignored. The copy-on-write list lets listeners be added or removed while a notification loop is
 * running.
 */
package com.brilevan.yksmartplug.view;

import android.os.Build;

import java.util.concurrent.CopyOnWriteArrayList;

public class FitSystemWindowsHelper {
	/**
	 * 单例
	 */
	private static FitSystemWindowsHelper mInstance;

	/**
	 * 监听列表
	 */
	private CopyOnWriteArrayList<OnSystemWindowsListener> mListeners = null;
	/**
	 * 系统栏空白部分的高度
	 */
	private int mEmptyViewHeight = 0;

	/**
	 * 单例私有构造.
	 */
	private FitSystemWindowsHelper() {
		mListeners = new CopyOnWriteArrayList<>();
	}

	/**
	 * 双重校验锁单例模式.
	 */
	public static FitSystemWindowsHelper getInstance() {
		// The outer check skips locking once the instance exists. The inner check stops two racing
		// threads from each creating one.
		if (null == mInstance) {
			synchronized (FitSystemWindowsHelper.class) {
				if (null == mInstance) {
					mInstance = new FitSystemWindowsHelper();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 获取系统栏空白部分的高度
	 */
	public int getEmptyViewHeight() {
		return mEmptyViewHeight;
	}

	/**
	 * 添加监听
	 * 
	 * @param listener
	 */
	public void addListener(OnSystemWindowsListener listener) {
		if (null == listener || mListeners.contains(listener)) {
			return;
		}
		mListeners.add(listener);
	}

	/**
	 * 删除监听
	 * 
	 * @param listener
	 */
	public void removeListener(OnSystemWindowsListener listener) {
		if (null == listener || !mListeners.contains(listener)) {
			return;
		}
		mListeners.remove(listener);
	}

	/**
	 * 调用所有监听，updateTitleBarEmptyView
	 */
	public void onUpdateTitleBarEmptyView(int emptyViewHeight) {
		// The height is stored before the version check, so getEmptyViewHeight returns the latest
		// value even where listeners are not called.
		mEmptyViewHeight = emptyViewHeight;
		// 只有在Android API≥19时才更新
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The loop walks a snapshot of the list, so a listener that removes itself in its
			// callback does not disturb the rest of the loop.
			for (OnSystemWindowsListener listener : mListeners) {
				listener.onUpdateTitleBarEmptyView(emptyViewHeight);
			}
		}
	}

	/**
	 * 实现此监听，并将它添加到监听者列表里，便可以在需要的时候收到系统栏空白部分高度的通知
	 */
	public interface OnSystemWindowsListener {
		/**
		 * 标题栏顶部空白条的高度改变时回调，用于更新空白条的高度.
		 * 
		 * @param height
		 */
		void onUpdateTitleBarEmptyView(int height);
	}
}
