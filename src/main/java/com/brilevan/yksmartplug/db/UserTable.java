/*
 * Keeps the users who have signed in on this device, with profile fields and a type that marks
 * whether a row is logged in. getCurrentUser picks among rows with type 1, while getUserByUid
 * finds a row by uid whatever its type. A row leaves the logged-in set only when a caller sets
 * another type and saves it.
 */
package com.brilevan.yksmartplug.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * 用户表. type 1 = logged in, 2 = logged out; password is stored AES-encoded.
 */
@Table(name = "UserTable")
public class UserTable extends Model {

	/**
	 * getCmdUser returns this same field, so both getters give the same value.
	 */
	@Column(name = "uid")
	private String uid;

	@Column(name = "userName")
	private String userName;

	@Column(name = "type")
	private int type;

	@Column(name = "password")
	private String password;

	@Column(name = "token")
	private String token;

	@Column(name = "nick")
	private String nick;

	@Column(name = "icon")
	private String icon;

	@Column(name = "sex")
	private int sex;

	// "yyyy-MM-dd"
	@Column(name = "birth")
	private String birth;

	@Column(name = "height")
	private String height;

	@Column(name = "weight")
	private String weight;

	public UserTable() {
		super();
	}

	/**
	 * 当前登录用户: the newest row with type 1, or null.
	 */
	public static UserTable getCurrentUser() {
		// Ordering by the auto-increment Id descending makes the most recently inserted logged-in
		// row win when more than one has type 1.
		return new Select().from(UserTable.class).where("type = ?", 1).orderBy("Id DESC").executeSingle();
	}

	public static UserTable getUserByUid(String uid) {
		// Ignores type, so a logged-out row is found too; null when the uid is unknown.
		return new Select().from(UserTable.class).where("uid = ?", uid).executeSingle();
	}

	/**
	 * 控制用户: the uid, which the SDK sends to the device as cmdUser.
	 */
	public String getCmdUser() {
		return uid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * There is no getter; the value is read only through the where clause of getCurrentUser.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}
}
