/*
 * Holds the SDK's process-wide configuration in static fields and runs its start-up. init stores
 * the application context, initialises UserManager and DeviceControlCenter, and fills the app id
 * and key from manifest meta-data when none were set. It then either starts MQTTService and
 * reports success, or asks the server to check the package name. The context, id, key and sign
 * getters throw until init has run, and UserManager calls checkInit, checkPackageValid and
 * checkNullCallBack before each request. Server URLs, the test/formal switch, the service IP and
 * the LAN broadcast address are plain settable values.
 */
package com.bradavan.dtcloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.net.NetWorkBroadcast;
import com.bradavan.dtcloud.net.NetworkStateObserver;
import com.bradavan.dtcloud.net.http.PostCheckPackage;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.MQTTService;
import com.bradavan.dtcloud.utils.DTPreferences;
import com.bradavan.dtcloud.utils.StringUtils;

import org.json.JSONObject;

public class DtCloudManager {

	private static final String TAG = DtCloudManager.class.getSimpleName();

	/**
	 * Private constructor: the class is used through its static members.
	 */
	private DtCloudManager() {
	}

	/** 上下文 */
	private static Context mContext;

	/** 是否已执行init()方法 */
	private static boolean isInit = false;

	/** 应用唯一标识 */
	private static String mAppId = "";

	/** 与appId匹配的密钥 */
	private static String mAppKey = "";

	/** 预留 */
	private static String mAppSign = "";

	/* 测试服务器地址 */
	private static String mUrlTest = "http://203.0.113.10:8083/index.php/";

	/* 正式服务器地址 */
	private static String mUrlFormal = "http://api.cloud-service.example/index.php/";

	/** 云IP 用户设备连接用 */
	private static String mServiceIp = "";

	/**
	 * Picks which default getServiceIp falls back to; it is read only while mServiceIp is empty.
	 */
	private static boolean isTestEnvironment = true;

	/**
	 * Package check state. When it is false, init asks the server through validPackageIfNeed, and
	 * checkPackageValid makes UserManager requests throw. A success is saved with DTPreferences
	 * and read back by init.
	 */
	private static boolean isValidPackage = true;

	private static boolean isDebug = true;

	public static boolean isInit() {
		return isInit;
	}

	/**
	 * 设置AppId 和 AppKey 如果没有设置，会去查询AndroidManifest中的配置
	 * 
	 * @param appId
	 * @param appKey
	 * @param appSign
	 */
	public static void setAppInfo(String appId, String appKey, String appSign) {
		// Values set here before init take precedence, because initAppIdAndKey reads the manifest
		// only while mAppId is empty; the sign is never read from the manifest.
		DtCloudManager.mAppId = appId;
		DtCloudManager.mAppKey = appKey;
		DtCloudManager.mAppSign = appSign;
	}

	/**
	 * 设置测试服务器地址
	 * 
	 * @param urlTest
	 */
	public static void setUrlTest(String urlTest) {
		DtCloudManager.mUrlTest = urlTest;
	}

	/**
	 * 获取当前测试服务器地址
	 * 
	 * @return 服务器地址
	 */
	public static String getUrlTest() {
		return mUrlTest;
	}

	/**
	 * 设置正式服务地址
	 * 
	 * @param UrlFormal
	 */
	public static void setUrlFormal(String UrlFormal) {
		DtCloudManager.mUrlFormal = UrlFormal;
	}

	/**
	 * 获取当前正式服务器地址
	 * 
	 * @return 服务器地址
	 */
	public static String getUrlFormal() {
		return mUrlFormal;
	}

	public static boolean isDebug() {
		return isDebug;
	}

	public static void setDebug(boolean isDebug) {
		DtCloudManager.isDebug = isDebug;
	}

	public static String getServiceIp() {
		// The default is cached in mServiceIp on the first call. Calling setTestEnvironment
		// afterwards does not change the result unless setServiceIp first sets an empty value.
		if (TextUtils.isEmpty(mServiceIp)) {
			if (isTestEnvironment) {
				mServiceIp = "203.0.113.10";
			} else {
				mServiceIp = "203.0.113.20";	
			}
		}
		return mServiceIp;
	}

	public static void setServiceIp(String mServiceIp) {
		DtCloudManager.mServiceIp = mServiceIp;
	}

	/** 局域网广播地址，null 时连接/搜索用 255.255.255.255，扫描用 Wifi 的广播地址 */
	private static String mLanBroadcastAddress = null;

	public static String getLanBroadcastAddress() {
		return mLanBroadcastAddress;
	}

	public static void setLanBroadcastAddress(String lanBroadcastAddress) {
		DtCloudManager.mLanBroadcastAddress = lanBroadcastAddress;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param callback
	 */
	public static synchronized void init(final Context context, final DTIOperateCallback callback) {
		// Checked before any state changes, so a null callback throws and leaves the SDK
		// uninitialised.
		checkNullCallBack(callback);

		// The application context is stored so the static field does not hold on to an Activity.
		final Context appContext = context.getApplicationContext();
		// A repeat call neither reinitialises nor replaces the context; it only reports the
		// current package state again.
		if (isInit) {
			if (isValidPackage) {
				callback.onSuccess(null, 0);
			} else {
				validPackageIfNeed(callback);
			}
		} else {
			mContext = appContext;
			// Set before the steps below, so startMQTTService, which goes through
			// getApplicationContex and checkInit, does not throw.
			isInit = true;
			UserManager.init(appContext);
			DeviceControlCenter.init(appContext);
			// Uses mContext, so it must come after the assignment above.
			initAppIdAndKey();
			if (!isValidPackage) {
				// A successful server check saved in preferences by an earlier run lets this start
				// skip the network request.
				isValidPackage = DTPreferences.validPackageGet(mContext);
			}
			if (isValidPackage) {
				// 启动长连接Service
				startMQTTService();
				callback.onSuccess(null, 0);
			} else {
				validPackageIfNeed(callback);
			}
		}
	}

	/**
	 * Reads DTCLOUD_APPID and DTCLOUD_APPKEY from the application's manifest meta-data when no id
	 * was set. Each value becomes a string through "" + value, so a numeric entry such as 12345
	 * becomes "12345"; a missing entry becomes an empty string.
	 */
	private static void initAppIdAndKey() {
		if (StringUtils.isEmpty(mAppId)) {
			PackageManager packageManager = mContext.getPackageManager();
			ApplicationInfo appInfo;
			try {
				appInfo = packageManager.getApplicationInfo(mContext.getPackageName(),
						PackageManager.GET_META_DATA);
				// Bundle.EMPTY keeps the lookups below working when the application declares no
				// meta-data.
				Bundle metaData = appInfo.metaData == null ? Bundle.EMPTY : appInfo.metaData;
				mAppId = metaData.get("DTCLOUD_APPID") == null ? "" : "" + metaData.get("DTCLOUD_APPID");
				mAppKey = metaData.get("DTCLOUD_APPKEY") == null ? "" : "" + metaData.get("DTCLOUD_APPKEY");
			} catch (PackageManager.NameNotFoundException e) {
				// If the package is not found, the id and key keep their previous values.
				e.printStackTrace();
			}
			// Strips one pair of surrounding single quotes, so a manifest value 'abc' becomes abc;
			// the key gets the same treatment below.
			if(mAppId.startsWith("'")&&mAppId.endsWith("'")){
				mAppId = mAppId.substring(1, mAppId.length()-1);
			}
			if(mAppKey.startsWith("'")&&mAppKey.endsWith("'")){
				mAppKey = mAppKey.substring(1, mAppKey.length()-1);
			}

		}
	}

	/**
	 * Posts the package name to the server. An errcode of 0 marks the package valid, saves that,
	 * starts MQTTService and reports success; any other errcode reports PACKAGE_FAILED with the
	 * server's errmsg. When the package is already valid it sends nothing and calls no callback.
	 */
	private static void validPackageIfNeed(final DTIOperateCallback callback) {
		if (isValidPackage) {
			System.out.println(TAG + ": valid true");
			// need nothing
		} else {
			PostCheckPackage post = new PostCheckPackage(mContext.getPackageName());
			post.setErrorListener(new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// A network failure leaves the package invalid, so the next init call asks
					// again.
					isValidPackage = false;
					callback.onFail(error.toString(), ErrorCode.NET_ERROR, null);
				}
			});
			post.setListener(new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					try {
						int result = response.getInt("errcode");
						// Read before the errcode test, so a reply without errmsg lands in the
						// catch and reports OTHER_ERROR even when errcode is 0.
						String errmsg = response.getString("errmsg");
						if (result == 0) {
							isValidPackage = true;
							// Persisted so later process starts read it in init and skip this
							// request.
							DTPreferences.validPackageEdit(mContext, isValidPackage);
							// 启动长连接Service
							startMQTTService();
							callback.onSuccess(null, 0);
						} else {
							callback.onFail(errmsg, ErrorCode.PACKAGE_FAILED, null);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						callback.onFail("", ErrorCode.OTHER_ERROR, null);
					}
				}
			});
			post.execute();
		}
	}

	/**
	 * Goes through getApplicationContex, which throws if init has not set isInit.
	 */
	private static void startMQTTService() {
		// 启动长连接Service
		Intent intent = new Intent(getApplicationContex(), MQTTService.class);
		getApplicationContex().startService(intent);
	}

	/**
	 * 获取Application Context Or发生异常
	 * 
	 * @return
	 */
	public static Context getApplicationContex() {
		checkInit();
		return mContext;
	}

	/**
	 * 获取AppId
	 * 
	 * @return
	 */
	public static String getAppId() {
		checkInit();
		return mAppId;
	}

	/**
	 * 获取AppKey
	 * 
	 * @return
	 */
	public static String getAppKey() {
		checkInit();
		return mAppKey;
	}

	public static String getAppSign() {
		checkInit();
		return mAppSign;
	}

	public static boolean isTestEnvironment() {
		return isTestEnvironment;
	}

	/**
	 * 是否是测试环境
	 * 
	 * @param isTestEnvironment
	 */
	public static void setTestEnvironment(boolean isTestEnvironment) {
		DtCloudManager.isTestEnvironment = isTestEnvironment;
	}

	/**
	 * 注册网络状态监听器
	 * 
	 * @param observer 监听器
	 */
	public static void addNetworkStateObserver(NetworkStateObserver observer) {
		checkInit();
		NetWorkBroadcast.getInstance(mContext).addNetworkStateObserver(observer);
	}

	/**
	 * 移除网络状态监听器
	 * 
	 * @param observer 监听器
	 */
	public static void removeNetworkStateObserver(NetworkStateObserver observer) {
		NetWorkBroadcast.getInstance(mContext).removeNetworkStateObserver(observer);
	}

	/**
	 * Throws an unchecked exception until init has run; used by the getters here and before each
	 * UserManager request.
	 */
	protected static void checkInit() {
		if (!isInit) {
			throw new RuntimeException("Not have been init!");
		}
	}

	protected static void checkNullCallBack(DTIOperateCallback callback) {
		if (callback == null) {
			throw new RuntimeException("callback can not been null!");
		}
	}

	/**
	 * Throws while the package check has not succeeded; UserManager calls it before each server
	 * request.
	 */
	protected static void checkPackageValid() {
		if (!isValidPackage) {
			throw new RuntimeException("SDK valid error!");
		}
	}
}
