/*
 * Asks the network provider for one location and hands it to a Listener. Every outcome goes
 * through finish: a missing permission or disabled provider, a last known fix, an update, a
 * disabled provider, an exception or the timeout. finish removes the timeout and the updates, then
 * clears mListener, so a later event finds no listener and reports nothing.
 */
package com.brilevan.yksmartplug.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 定位: one location fix from a LocationManager provider, reported on the main thread. Reports
 * not-found when the location permission is missing, the provider is off, or no fix comes within
 * 30 s; a last known location is reported at once.
 */
public class Locator implements LocationListener {

	private static final long TIMEOUT_MS = 30 * 1000;

	public enum Method {
		NETWORK
	}

	public interface Listener {

		void onLocationFound(Location location);

		void onLocationNotFound();
	}

	private final Context mContext;
	/**
	 * This handler is bound to the main looper and posts the timeout there, so it runs on the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationManager mLocationManager;
	private Listener mListener;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			finish(null);
		}
	};

	public Locator(Context context) {
		// Only the application context is kept, so the locator does not hold on to the caller's
		// activity.
		mContext = context.getApplicationContext();
	}

	public void getLocation(Method method, Listener listener) {
		mListener = listener;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationManager.NETWORK_PROVIDER;
		// It fails when neither location permission is granted, when there is no LocationManager,
		// or when the network provider is off.
		if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| mLocationManager == null || !mLocationManager.isProviderEnabled(provider)) {
			finish(null);
			return;
		}
		try {
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null) {
				finish(last);
				return;
			}
			// Updates arrive on the main looper, and the 30 s timeout is posted only after the
			// request succeeds.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			mHandler.postDelayed(mTimeout, TIMEOUT_MS);
		} catch (Exception e) {
			e.printStackTrace();
			finish(null);
		}
	}

	/**
	 * Stops listening and reports once: the location, or not-found for null.
	 */
	private void finish(Location location) {
		mHandler.removeCallbacks(mTimeout);
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		// The listener is taken and cleared before it is called, so only the first of the
		// competing events reports.
		Listener listener = mListener;
		mListener = null;
		if (listener == null) {
			return;
		}
		if (location != null) {
			listener.onLocationFound(location);
		} else {
			listener.onLocationNotFound();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		finish(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		// A provider switched off while waiting ends the request as not found.
		finish(null);
	}
}
