/*
 * Maps each timer row to the DeviceTimerTable table through ActiveAndroid, whose inherited save()
 * and delete() persist a row built with the setters. The static helpers query either by the
 * server's timing id, for one timer, or by the pair of user name and device MAC, for every timer
 * of one device under one user. The two delete helpers mirror the two lookups, so one timer can be
 * removed alone or a device's stored timers cleared as a set.
 */
package com.brilevan.yksmartplug.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * 设备定时表: the cloud's timers of one user and device. Times are in ms.
 */
@Table(name = "DeviceTimerTable")
public class DeviceTimerTable extends Model {

	// 服务器上的定时id
	@Column(name = "timingId")
	private String timingId;

	/**
	 * Matched together with deviceMac by the list and bulk-delete helpers; a row under another
	 * user name is not found for that device.
	 */
	@Column(name = "userName")
	private String userName;

	@Column(name = "deviceMac")
	private String deviceMac;

	@Column(name = "deviceType")
	private int deviceType;

	// 重复的星期
	@Column(name = "timingDate")
	private String timingDate;

	/**
	 * Open and close times are kept as strings, stored as given with no parsing or checking here.
	 */
	@Column(name = "timingOpenTime")
	private String timingOpenTime;

	@Column(name = "timingCloseTime")
	private String timingCloseTime;

	@Column(name = "timingOpenSwitch")
	private int timingOpenSwitch;

	@Column(name = "timingCloseSwitch")
	private int timingCloseSwitch;

	// 总开关
	@Column(name = "timingSwitch")
	private int timingSwitch;

	@Column(name = "updateTime")
	private long updateTime;

	@Column(name = "createTime")
	private long createTime;

	/**
	 * ActiveAndroid builds query results through this no-argument constructor.
	 */
	public DeviceTimerTable() {
		super();
	}

	/**
	 * executeSingle yields the first matching row, or null when no row has this id; if several
	 * rows share the id, only one comes back.
	 */
	public static DeviceTimerTable getDeviceTimerByTimingId(String timingId) {
		return new Select().from(DeviceTimerTable.class).where("timingId = ?", timingId).executeSingle();
	}

	/**
	 * Removes every row with this id; an unknown id deletes nothing.
	 */
	public static void deleteDeviceTimerByTimingId(String timingId) {
		new Delete().from(DeviceTimerTable.class).where("timingId = ?", timingId).execute();
	}

	/**
	 * Both conditions must match, so rows with the same MAC under another user name are left out.
	 */
	public static List<DeviceTimerTable> getDeviceTimerByUserAndMac(String userName, String mac) {
		return new Select().from(DeviceTimerTable.class).where("userName = ? AND deviceMac = ?", userName, mac)
				.execute();
	}

	/**
	 * Deletes the same set of rows that getDeviceTimerByUserAndMac returns for these arguments.
	 */
	public static void deleteDeviceTimerByUserAndMac(String userName, String mac) {
		new Delete().from(DeviceTimerTable.class).where("userName = ? AND deviceMac = ?", userName, mac).execute();
	}

	public String getTimingId() {
		return timingId;
	}

	public void setTimingId(String timingId) {
		this.timingId = timingId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getTimingDate() {
		return timingDate;
	}

	public void setTimingDate(String timingDate) {
		this.timingDate = timingDate;
	}

	public String getTimingOpenTime() {
		return timingOpenTime;
	}

	public void setTimingOpenTime(String timingOpenTime) {
		this.timingOpenTime = timingOpenTime;
	}

	public String getTimingCloseTime() {
		return timingCloseTime;
	}

	public void setTimingCloseTime(String timingCloseTime) {
		this.timingCloseTime = timingCloseTime;
	}

	public int getTimingOpenSwitch() {
		return timingOpenSwitch;
	}

	public void setTimingOpenSwitch(int timingOpenSwitch) {
		this.timingOpenSwitch = timingOpenSwitch;
	}

	public int getTimingCloseSwitch() {
		return timingCloseSwitch;
	}

	public void setTimingCloseSwitch(int timingCloseSwitch) {
		this.timingCloseSwitch = timingCloseSwitch;
	}

	public int getTimingSwitch() {
		return timingSwitch;
	}

	public void setTimingSwitch(int timingSwitch) {
		this.timingSwitch = timingSwitch;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
