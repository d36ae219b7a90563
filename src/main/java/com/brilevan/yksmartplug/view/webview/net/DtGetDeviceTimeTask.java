/*
 * Fetches the current control device's timer list from the server, copies it into the local timer
 * table, and then answers the web page from that table. execute starts a PostGetTimer request. The
 * reply listener replaces the stored rows for the user and device MAC when errcode is 0, and
 * deletes them when errcode is 400011. Both the reply listener and the error listener end in
 * initData, so the page gets SUCCESS_OK with whatever rows are stored locally, even when the
 * request failed or the reply could not be parsed. mDevice is set before the request is sent and
 * is read again in the callbacks.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.DeviceTimerTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.net.http.PostGetTimer;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtGetDeviceTimeTask {
	String mTaskId;
	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	/**
	 * Captured when the request is made, so the reply handling and initData work on the same
	 * device the request was for.
	 */
	DeviceTable mDevice;

	public DtGetDeviceTimeTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
	}

	public void execute() {
		postGetTimer();
	}

	private void postGetTimer() {
		mDevice = ApplicationManager.getInstance().getCurrentControlDevice();
		UserTable user = ApplicationManager.getInstance().getCurrentUser();
		PostGetTimer post = new PostGetTimer(user.getUid(), user.getToken(), mDevice.getMac());
		post.setErrorListener(mGetTimerErrorListener);
		post.setListener(mGetTimerListener);
		post.execute();
	}

	private Response.Listener<JSONObject> mGetTimerListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (null == response) {
				initData();
			} else {
				UserTable user = ApplicationManager.getInstance().getCurrentUser();
				String username = user.getUserName();
				String mac = mDevice.getMac();
				try {
					// Old rows are deleted before the new ones are inserted, so timers removed on
					// the server also disappear locally. If a record throws, the loop stops and
					// only the rows saved so far remain, because the outer catch swallows the
					// error.
					if (response.getInt("errcode") == 0) {
						// 删除旧数据，保存新数据
						DeviceTimerTable.deleteDeviceTimerByUserAndMac(username, mac);
						JSONArray data = response.getJSONArray("data");
						int iLen = data.length();
						for (int i = 0; i < iLen; i++) {
							JSONObject json = data.getJSONObject(i);
							// "type" arrives as a string and is parsed. A non-numeric value throws
							// and ends the whole loop through the outer catch.
							int deviceType = Integer.valueOf(json.getString("type"));
							String openTime = "";
							// The time and switch fields are optional: a missing or mistyped one
							// falls back to "" or 0 instead of aborting the record.
							try {
								openTime = json.getString("openTime");
							} catch (Exception e) {
								openTime = "";
							}
							int openSwitch = 0;
							try {
								openSwitch = json.getInt("openSwitch");
							} catch (Exception e) {
								openSwitch = 0;
							}
							String closeTime = "";
							try {
								closeTime = json.getString("closeTime");
							} catch (Exception e) {
								closeTime = "";
							}
							int closeSwitch = 0;
							try {
								closeSwitch = json.getInt("closeSwitch");
							} catch (Exception e) {
								closeSwitch = 0;
							}
							int mainSwitch = 0;
							try {
								mainSwitch = json.getInt("mainSwitch");
							} catch (Exception e) {
								mainSwitch = 0;
							}
							// days, utime, ctime and id have no fallback, so a record missing any
							// of them stops the rest of the list from being stored.
							String timingDate = json.getString("days");
							Long updateTime = Long.valueOf(json.getString("utime"));
							// The server sends seconds, and rows keep milliseconds: for example,
							// 1500000000 becomes 1500000000000.
							updateTime = updateTime * 1000; // 转化为ms单位
							Long createTime = Long.valueOf(json.getString("ctime"));
							createTime = createTime * 1000; // 转化为ms单位
							String timingId = json.getString("id");
							DeviceTimerTable deviceTimer = new DeviceTimerTable();
							deviceTimer.setTimingId(timingId);
							deviceTimer.setUserName(username);
							deviceTimer.setDeviceMac(mac);
							deviceTimer.setDeviceType(deviceType);
							deviceTimer.setTimingDate(timingDate);
							deviceTimer.setTimingOpenTime(openTime);
							deviceTimer.setTimingCloseTime(closeTime);
							deviceTimer.setTimingOpenSwitch(openSwitch);
							deviceTimer.setTimingCloseSwitch(closeSwitch);
							deviceTimer.setTimingSwitch(mainSwitch);
							deviceTimer.setUpdateTime(updateTime);
							deviceTimer.setCreateTime(createTime);
							deviceTimer.save();
						}
					} else if (response.getInt("errcode") == 400011) {
						DeviceTimerTable.deleteDeviceTimerByUserAndMac(username, mac);
					}
				} catch (Throwable e) {
				}
				// Runs after every branch, including a swallowed parse error, so the page is
				// always answered from the local table.
				initData();
			}
		}
	};

	private Response.ErrorListener mGetTimerErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (error instanceof NoConnectionError) {

			} else if (error instanceof TimeoutError) {

			}
			// Both branches are empty, so every kind of request error falls back to the cached
			// rows.
			initData();
		}
	};

	private void initData() {
		UserTable user = ApplicationManager.getInstance().getCurrentUser();
		// The rows of the device the request was made for, even if the current device changed
		// meanwhile.
		List<DeviceTimerTable> deviceTimingList = DeviceTimerTable.getDeviceTimerByUserAndMac(user.getUserName(),
				mDevice.getMac());

		// Stays empty when the table has no rows for this user and MAC, or returns null; the page
		// then gets an empty list.
		JSONArray jSONArray = new JSONArray();
		if (null != deviceTimingList) {
			for (DeviceTimerTable timingTable : deviceTimingList) {
				try {
					JSONObject jSONObject = new JSONObject();
					// Every value is sent as a string, for example "1" for a switch. utime and
					// ctime go back in milliseconds, not the seconds the server sent.
					jSONObject.put("closeSwitch", "" + timingTable.getTimingCloseSwitch());
					jSONObject.put("id", "" + timingTable.getTimingId());
					jSONObject.put("utime", "" + timingTable.getUpdateTime());
					jSONObject.put("closeTime", "" + timingTable.getTimingCloseTime());
					jSONObject.put("days", "" + timingTable.getTimingDate());
					jSONObject.put("mainSwitch", "" + timingTable.getTimingSwitch());
					jSONObject.put("openSwitch", "" + timingTable.getTimingOpenSwitch());
					jSONObject.put("openTime", "" + timingTable.getTimingOpenTime());
					jSONObject.put("type", "" + timingTable.getDeviceType());
					jSONObject.put("ctime", "" + timingTable.getCreateTime());
					jSONArray.put(jSONObject);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		mDtJsCallNativeExecutor.onTaskFinished(mTaskId, DtWebViewState.SUCCESS.SUCCESS_OK, jSONArray);
	}
}
