/*
 * Callback for network state changes, receiving the Context and the broadcast Intent.
 */
package com.bradavan.dtcloud.net;

import android.content.Context;
import android.content.Intent;

/**
 * 网络状态变化监听器，由 NetWorkBroadcast 分发
 */
public interface NetworkStateObserver {
	void onNetworkStateReceive(Context context, Intent intent);
}
