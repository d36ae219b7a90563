/*
 * A lazily created process-wide singleton that finds and closes web view screens through the app's
 * activity stack. It also keeps a list of web views, added on resume and removed on destroy.
 * getCurrentWebView and finishCurrentWebView act only when the first activity from Activitystack
 * is a DeviceWebViewActivity. returnPage closes the activities met while walking the list
 * backwards, stopping at a given page.
 */
package com.brilevan.yksmartplug.view.webview;

import android.app.Activity;

import com.brilevan.yksmartplug.ui.DeviceWebViewActivity;
import com.brilevan.yksmartplug.utils.Activitystack;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DtWebViewManager {

	private static DtWebViewManager mInstance;
	/**
	 * Copy-on-write, so the list can be iterated while views are added or removed. The contains
	 * check keeps each web view in it at most once.
	 */
	private CopyOnWriteArrayList<DtWebView> mWebViewList = new CopyOnWriteArrayList<DtWebView>();

	private DtWebViewManager() {

	}

	public static DtWebViewManager getInstance() {
		if (mInstance == null) {
			synchronized (DtWebViewManager.class) {
				if (mInstance == null) {
					mInstance = new DtWebViewManager();
				}
			}

		}
		return mInstance;
	}

	/**
	 * Returns null when there is no first activity or it is not a web view screen.
	 */
	public DtWebView getCurrentWebView() {
		Activity activity = Activitystack.getFirstActivity();
		if (activity != null) {
			if (activity instanceof DeviceWebViewActivity) {
				DeviceWebViewActivity webViewActivity = (DeviceWebViewActivity) activity;
				return webViewActivity.getDtWebPage().getWebView();
			}
		}
		return null;
	}

	public void onWebViewResume(DtWebView webview) {
		if (webview != null && !mWebViewList.contains(webview)) {
			mWebViewList.add(webview);
		}
	}

	public void onWebViewDestroy(DtWebView webview) {
		if (webview != null) {
			mWebViewList.remove(webview);
		}
	}

	/**
	 * Walks the list from the last entry to the first and collects every activity until it reaches
	 * a DeviceWebViewActivity whose path equals pagePath. It finishes the collected ones only if
	 * that page was found. Example: with [A, Web(p1), B, Web(p2)] and pagePath p1, it collects
	 * Web(p2) and B, stops at Web(p1) and finishes those two. With an unknown path it finishes
	 * nothing.
	 */
	public void returnPage(String pagePath) {

		CopyOnWriteArrayList<Activity> activitys = Activitystack.getActivityList();
		ArrayList<Activity> finishActivities = new ArrayList<Activity>();
		// 记录当前是否存在要查找的界面，如果存在，才关闭这界面上的所有界面
		boolean exist = false;
		for (int i = activitys.size() - 1; i >= 0; i--) {
			Activity activity = activitys.get(i);
			if (activity instanceof DeviceWebViewActivity) {
				DeviceWebViewActivity webViewActivity = (DeviceWebViewActivity) activity;
				String currentPath = webViewActivity.getPagePath();
				exist = currentPath.equals(pagePath);
				if (exist) {
					break;
				} else {
					finishActivities.add(activity);
				}

			} else {
				finishActivities.add(activity);
			}
		}

		if (exist) {
			for (int i = 0; i < finishActivities.size(); i++) {
				finishActivities.get(i).finish();
			}
		}
	}

	public void finishCurrentWebView() {
		Activity activity = Activitystack.getFirstActivity();
		if (activity != null) {
			if (activity instanceof DeviceWebViewActivity) {
				activity.finish();
			}
		}
	}
}
