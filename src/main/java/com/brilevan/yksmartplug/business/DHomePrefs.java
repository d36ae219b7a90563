/*
 * Declares three boolean shared preferences, each false until written, scoped to this interface
 * through AndroidAnnotations.
 */
package com.brilevan.yksmartplug.business;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface DHomePrefs {

	@DefaultBoolean(false)
	boolean recieveMsg();

	@DefaultBoolean(false)
	boolean vibrationMsg();

	@DefaultBoolean(false)
	boolean ringMsg();

}
