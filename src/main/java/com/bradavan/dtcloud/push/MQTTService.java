/*
 * Keeps one MQTT client and drives it from intents. Each onStartCommand reads the extras and
 * queues the work on a single-threaded scheduler, so connects, subscribes, publishes and retries
 * run one after another. The set of requested MACs is the shared state. connect re-subscribes all
 * of them whenever it opens a connection, so subscriptions come back after a reconnect even with a
 * clean session. Incoming messages go from the client's callback straight to DeviceDataHandle as
 * MQTT packets.
 */
package com.bradavan.dtcloud.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.brilevan.yksmartplug.utils.Debugger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * MQTT 长连接服务，连接 DtCloudManager.getServiceIp():1883（QoS 1）。
 * 订阅 dtcloud/&lt;MAC&gt;/up 接收设备数据，向 dtcloud/&lt;MAC&gt;/down 发布控制数据。
 * extra_key_type：无 连接；101 订阅 extra_key_mac；102 取消订阅；103 取消所有订阅；
 * 104 向 extra_key_mac 发布 extra_key_publish_data。
 * 连接和订阅都在自己的线程上执行；连接建立（或断开后重连）时订阅所有已请求的设备。
 */
public class MQTTService extends Service implements MqttCallback {

	private static final String TAG = MQTTService.class.getSimpleName();
	private static final int PORT = 1883;
	private static final int QOS = 1;
	private static final int RETRY_SECONDS = 5;

	/** 已请求订阅的设备MAC */
	private final Set<String> mMacs = ConcurrentHashMap.newKeySet();
	/**
	 * Commands, retries and reconnects all run on this one thread. That is what keeps their use of
	 * mClient and mRetryScheduled in order.
	 */
	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private MqttClient mClient;
	/**
	 * Guards against stacking retries: at most one delayed connect is pending at a time.
	 */
	private boolean mRetryScheduled = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as when the system restarts a sticky service, reads as type 0 and only
		// connects.
		final int type = intent == null ? 0 : intent.getIntExtra("extra_key_type", 0);
		final String mac = intent == null ? null : intent.getStringExtra("extra_key_mac");
		final byte[] data = intent == null ? null : intent.getByteArrayExtra("extra_key_publish_data");
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				handle(type, mac, data);
			}
		});
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private static String topic(String mac, String direction) {
		return "dtcloud/" + mac + "/" + direction;
	}

	private void handle(int type, String mac, byte[] data) {
		try {
			switch (type) {
			case 101:
				// The MAC is recorded before connecting. If connect fails, the later reconnect
				// still subscribes it.
				mMacs.add(mac);
				if (connect()) {
					mClient.subscribe(topic(mac, "up"), QOS);
				}
				break;
			case 102:
				// The MAC is removed first so that a later reconnect does not subscribe it again.
				mMacs.remove(mac);
				if (connect()) {
					mClient.unsubscribe(topic(mac, "up"));
				}
				break;
			case 103:
				if (connect()) {
					for (String subscribed : mMacs) {
						mClient.unsubscribe(topic(subscribed, "up"));
					}
				}
				// The set is cleared even when not connected, so no MAC is re-subscribed on the
				// next connection.
				mMacs.clear();
				break;
			case 104:
				if (connect()) {
					// Publishes are not queued. When connect fails, the data is logged and
					// dropped, though connect has already scheduled a retry.
					mClient.publish(topic(mac, "down"), data, QOS, false);
				} else {
					Debugger.logD(TAG, "not connected, drop publish to " + mac);
				}
				break;
			default:
				connect();
				break;
			}
		} catch (Exception e) {
			// Any exception from the client is logged with the command type and swallowed.
			Debugger.logD(TAG, "type " + type + " error: " + e);
		}
	}

	/**
	 * 未连接时连接并订阅所有已请求的设备；失败时稍后重试。在 mExecutor 线程上调用。
	 */
	private boolean connect() {
		// Already connected: returns at once without re-subscribing.
		if (mClient != null && mClient.isConnected()) {
			return true;
		}
		try {
			// The client is created once, with "dtcloud-" plus 8 random UUID characters as its id
			// and in-memory persistence, then reused for reconnects. The server IP is read only at
			// creation.
			if (mClient == null) {
				mClient = new MqttClient("tcp://" + DtCloudManager.getServiceIp() + ":" + PORT,
						"dtcloud-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
				mClient.setCallback(this);
			}
			MqttConnectOptions options = new MqttConnectOptions();
			// With a clean session the broker keeps no subscriptions across connections, which is
			// why every requested MAC is subscribed again below.
			options.setCleanSession(true);
			options.setConnectionTimeout(10);
			options.setKeepAliveInterval(60);
			mClient.connect(options);
			Debugger.logD(TAG, "connected to " + mClient.getServerURI());
			for (String mac : mMacs) {
				mClient.subscribe(topic(mac, "up"), QOS);
			}
			return true;
		} catch (Exception e) {
			Debugger.logD(TAG, "connect error: " + e);
			// Failure schedules one retry after RETRY_SECONDS. That retry calls connect, which
			// schedules again on failure, so attempts repeat every 5 seconds until one succeeds or
			// the executor is shut down.
			scheduleRetry();
			return false;
		}
	}

	private void scheduleRetry() {
		// The isShutdown check avoids scheduling on a destroyed service, where schedule would
		// throw RejectedExecutionException.
		if (!mRetryScheduled && !mExecutor.isShutdown()) {
			mRetryScheduled = true;
			mExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					// Cleared before connecting so that a failure inside connect can schedule the
					// next retry.
					mRetryScheduled = false;
					connect();
				}
			}, RETRY_SECONDS, TimeUnit.SECONDS);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		Debugger.logD(TAG, "connection lost: " + cause);
		// Runs on the client's thread. The reconnect is handed to the executor so that connect
		// runs on the same thread as the commands.
		if (!mExecutor.isShutdown()) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			});
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);
		logTrackingObject.append("messageArrived " + topic + ": " + new String(message.getPayload()));
		// The payload bytes are passed on as received. The log line decodes them with the default
		// charset only for display.
		DeviceDataHandle.getInstance().handleMqttPacket(message.getPayload(), logTrackingObject);
		logTrackingObject.toLogString();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void onDestroy() {
		// Shutting down the executor first drops queued commands and pending retries before the
		// client is disconnected and closed.
		mExecutor.shutdownNow();
		try {
			if (mClient != null) {
				if (mClient.isConnected()) {
					mClient.disconnect();
				}
				mClient.close();
			}
		} catch (Exception e) {
			Debugger.logD(TAG, "close error: " + e);
		}
		super.onDestroy();
	}
}
