package com.brilevan.yksmartplug.utils;

import android.app.Activity;

import com.brilevan.yksmartplug.ui.WelcomeActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 界面栈: the open activities in the order they were created (the last is on top).
 */
public class Activitystack {

	/**
	 * Iteration uses a snapshot, so removals made while finishAll loops do not disturb the loop.
	 */
	private static CopyOnWriteArrayList<Activity> mActivityList = new CopyOnWriteArrayList<Activity>();

	public static void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public static void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/**
	 * 关闭所有界面
	 */
	public static void finishAll() {
		for (Activity activity : mActivityList) {
			activity.finish();
		}
		// The list is emptied even if some activities never remove themselves.
		mActivityList.clear();
	}

	/**
	 * @return the top (last added) activity, or null
	 */
	public static Activity getFirstActivity() {
		int size = mActivityList.size();
		// The last element is the most recently added activity.
		return size == 0 ? null : mActivityList.get(size - 1);
	}

	/**
	 * @return the open WelcomeActivity, or null
	 */
	public static Activity getWelcomeActivity() {
		for (Activity activity : mActivityList) {
			if (activity instanceof WelcomeActivity) {
				return activity;
			}
		}
		return null;
	}

	public static CopyOnWriteArrayList<Activity> getActivityList() {
		return mActivityList;
	}
}
