/*
 * ActiveAndroid model for locally stored devices, keyed in queries by user id with the MAC or by
 * binding id. Static methods look up one row by uid and MAC, one row by dataId, a user's confirmed
 * bindings, or wipe the whole table. Each query binds its arguments to ? placeholders instead of
 * building them into the SQL text. Fields are filled through setters; access starts at 1 and bind
 * at 0 on a new instance.
 */
package com.brilevan.yksmartplug.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * 设备表. bind 2 = binding confirmed by the server; dataId is the binding record's id and deviceId
 * the server's device_id; access 0 = the user has no access to the device.
 */
@Table(name = "DeviceTable")
public class DeviceTable extends Model {

	@Column(name = "uid")
	private String uid;

	@Column(name = "mac")
	private String mac;

	@Column(name = "ip")
	private String ip;

	@Column(name = "deviceName")
	private String deviceName;

	/**
	 * getBindingDeviceByUid returns only rows with value 2; this class reads no other bind value.
	 */
	@Column(name = "bind")
	private int bind;

	@Column(name = "image")
	private String image;

	// 产品id
	@Column(name = "type")
	private int type;

	@Column(name = "deviceId")
	private String deviceId;

	@Column(name = "dataId")
	private String dataId;

	/**
	 * New rows start with access 1, so only an explicit setAccess(0) marks a device as having no
	 * access.
	 */
	@Column(name = "access")
	private int access = 1;

	/**
	 * ActiveAndroid needs this no-argument constructor to build the objects it loads from the
	 * table.
	 */
	public DeviceTable() {
		super();
	}

	public static void deleteAll() {
		// Deletes every row for every user, not just the current one.
		new Delete().from(DeviceTable.class).execute();
	}

	public static DeviceTable getDeviceByMac(String uid, String mac) {
		// executeSingle gives the first matching row, or null when none matches. If several rows
		// share the uid and MAC, only one comes back.
		return new Select().from(DeviceTable.class).where("uid = ? AND mac = ?", uid, mac).executeSingle();
	}

	/**
	 * 已绑定设备: the user's rows with bind 2.
	 */
	public static List<DeviceTable> getBindingDeviceByUid(String uid) {
		// The bind value 2 is bound as a query argument rather than written into the SQL.
		return new Select().from(DeviceTable.class).where("uid = ? AND bind = ?", uid, 2).execute();
	}

	/**
	 * Looks the row up by its binding id (dataId), which is what the callers hand in.
	 */
	public static DeviceTable getDeviceByDataId(String dataId) {
		// Matches on dataId alone, across all users, and gives null when no row has it.
		return new Select().from(DeviceTable.class).where("dataId = ?", dataId).executeSingle();
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getBind() {
		return bind;
	}

	public void setBind(int bind) {
		this.bind = bind;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}
}
