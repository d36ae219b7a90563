/*
 * Keeps one process-wide receiver for Wi-Fi and connectivity broadcasts and passes each received
 * intent to the registered observers. The constructor registers the receiver, and the constructor
 * runs only on the first getInstance call, so any context passed to later calls is ignored.
 * Observers can be added or removed at any time. Each broadcast goes unchanged to every observer
 * present when dispatch starts, and observers must check the intent action themselves.
 */
package com.bradavan.dtcloud.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetWorkBroadcast {

    /**
     * volatile so that a thread passing the unlocked null test in getInstance sees a fully
     * constructed instance.
     */
    private static volatile NetWorkBroadcast mInstance = null;
    private CopyOnWriteArrayList<NetworkStateObserver> mNetworkStateObservers = new CopyOnWriteArrayList<>();


    private NetWorkBroadcast(Context applicationContext) {
        injectNetWorkBroadcast(applicationContext);
    }

    public static NetWorkBroadcast getInstance(Context applicationContext) {
        if (mInstance == null) {
            synchronized (NetWorkBroadcast.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from building two instances and registering two receivers.
                if (mInstance == null) {
                    mInstance = new NetWorkBroadcast(applicationContext);
                }
            }
        }
        return mInstance;
    }

    private void injectNetWorkBroadcast(Context applicationContext) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver field is already set here, even though it is declared later, because field
        // initializers run before the constructor body.
        applicationContext.registerReceiver(mNetworkBroadcastReceiver, intentFilter);
    }

    public void addNetworkStateObserver(NetworkStateObserver observer) {
        // Duplicate guard: an observer already in the list is not added again, so it gets each
        // broadcast once.
        if (!mNetworkStateObservers.contains(observer)) {
            mNetworkStateObservers.add(observer);
        }
    }

    public void removeNetworkStateObserver(NetworkStateObserver observer) {
        mNetworkStateObservers.remove(observer);
    }

    BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkStateObserver(context, intent);
        }
    };

    private void onNetworkStateObserver(Context context, Intent intent) {
        // Iterates a snapshot of the copy-on-write list, so observers that add or remove
        // themselves inside a callback do not disturb this dispatch.
        for (NetworkStateObserver observer : mNetworkStateObservers) {
            observer.onNetworkStateReceive(context, intent);
        }
    }

}
