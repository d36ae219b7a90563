/*
 * Provides one static entry point for device work in the app. It registers callbacks with the
 * device-message, device-state and firmware handlers. It provisions a device onto Wi-Fi through
 * one of four link modules and then binds it to the logged-in account over HTTP, and it also
 * unbinds, shares, renames and lists bound devices. Binding and listing ask MQTTService to
 * subscribe each bound MAC, while unbinding and a 400011 list reply remove subscriptions. Messages
 * go over LAN TCP when DeviceStateManager reports the device near-online, and otherwise are
 * published through MQTTService. The static mLinkManipulator is set by startDeviceMatchingNetwork
 * and read by stopDeviceMatchingNetwork.
 */
package com.bradavan.dtcloud;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.device.DeviceState;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.link.IDeviceConnectListener;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.easylink.EasyLinkManipulator;
import com.bradavan.dtcloud.device.link.lexin.EsptouchManipulator;
import com.bradavan.dtcloud.device.link.marvellez.MarvellezLinkManipulator;
import com.bradavan.dtcloud.device.link.smartlink.HfLinkManipulator;
import com.bradavan.dtcloud.device.net.TcpClient;
import com.bradavan.dtcloud.device.net.TcpCmdSet;
import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.net.http.PostDeviceBinding;
import com.bradavan.dtcloud.net.http.PostGetUserBindDevice;
import com.bradavan.dtcloud.net.http.PostRemoveBinding;
import com.bradavan.dtcloud.net.http.PostRenameDevice;
import com.bradavan.dtcloud.net.http.PostShareDevice;
import com.bradavan.dtcloud.push.DTAccountDeleteResult;
import com.bradavan.dtcloud.push.DTAccountListResult;
import com.bradavan.dtcloud.push.DTBindingDevice;
import com.bradavan.dtcloud.push.DTBindingDeviceList;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTRequestResult;
import com.bradavan.dtcloud.push.MQTTService;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.Constants;
import com.bradavan.dtcloud.utils.StringUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 设备操作管理类
 * 
 */
public class DeviceManager {
	/** HF模组 **/
	public static final int WIFI_HF = 1;
	/** ESPTOUCH(乐鑫)模组 **/
	public static final int WIFI_LX = 2;
	/** EasyLink(庆科)模组 **/
	public static final int WIFI_QK = 3;
	/** MWR(迈威温)模组 **/
	public static final int WIFI_MWR = 4;

	/** 设备连接工具 **/
	private static LinkManipulator mLinkManipulator;

	/**
	 * 注册设备消息返回接口回调
	 * 
	 * @param callback
	 */
	public static void registerDeviceMessageCallback(DTIDeviceMessageCallback callback) {
		// Registration runs the same DtCloudManager init and package checks as the network
		// operations; unregistering below skips them.
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();

		DeviceControlCenter.registerDeviceMessageCallback(callback);
	}

	/**
	 * 取消设备消息返回接口回调
	 * 
	 * @param callback
	 */
	public static void unregisterDeviceMessageCallback(DTIDeviceMessageCallback callback) {
		DeviceControlCenter.unregisterDeviceMessageCallback(callback);
	}

	/**
	 * 注册设备状态返回接口回调
	 * 
	 * @param callback
	 */
	public static void registerDeviceStateCallback(DTIDeviceStateCallback callback) {
		// State callbacks live in the DeviceStateManager singleton, which is also the store that
		// getDevicesState, the send methods and getBindDevices read and update.
		DeviceStateManager.getInstance().addDeviceStateCallbacks(callback);
	}

	/**
	 * 取消设备状态返回接口回调
	 * 
	 * @param callback
	 */
	public static void unregisterDeviceStateCallback(DTIDeviceStateCallback callback) {
		DeviceStateManager.getInstance().removeDeviceStateCallbacks(callback);
	}

	/**
	 * 添加固件升级回调
	 * 
	 * @param callback
	 */
	public static void registerFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback) {
		// These firmware callbacks are held by DeviceDataHandle, separately from the per-call
		// callback that firmwareUpgrade takes.
		DeviceDataHandle.getInstance().addFirmwareUpgradeCallback(callback);
	}

	/**
	 * 取消固件升级回调
	 * 
	 * @param callback
	 */
	public static void unregisterFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback) {
		DeviceDataHandle.getInstance().removeFirmwareUpgradeCallback(callback);
	}

	/**
	 * 根据MAC获取最新状态
	 * 
	 * @param mac 设备MAC
	 * @return 设备状态
	 */
	public static DTDeviceState getDevicesState(String mac) {
		// 获取当前内存中的设备状态
		DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
		// An unknown MAC gives null rather than an empty state; a known one is wrapped into the
		// public DTDeviceState type.
		return (deviceState == null)?null:DTDeviceState.instance(deviceState);
	}

	/**
	 * 启动设备配网
	 * 
	 * @param ctx 上下文
	 * @param moduleType 配网模块 (1-HF模块,2-Esptouch模块(乐鑫),3-EasyLink模组,4-Marvellez模组(迈威温))
	 * @param deviveType 设备类型
	 * @param bindType 绑定类型
	 * @param deviveName 设备名称
	 * @param ssid 路由wifi名
	 * @param password 路由wifi密码
	 * @param callback 执行结果回调接口
	 */
	public static void startDeviceMatchingNetwork(Context ctx, final int moduleType, final int deviveType,
			final int bindType, final String deviveName, String ssid, String password,
			final DTIDeviceConnectCallback callback) {
		// Only the callback and the login are checked here; the DtCloudManager init and package
		// checks run later, inside bindDevice, once a matching device answers.
		if (callback == null) throw new RuntimeException("callback can not been null!");
		UserManager.checkLogin();

		// 获取Wifi模组
		mLinkManipulator = getWifiModular(moduleType);
		// getWifiModular hands out a shared getInstance() object per module type, so stopping
		// first ends any earlier provisioning run on that same module before new credentials and a
		// new listener are set.
		mLinkManipulator.stopConnection();
		// 进行配网
		mLinkManipulator.setConnection(ctx, ssid, password, Constants.DEFAULT_USER);
		// The listener is replaced on every start, so only the most recent caller's callback hears
		// timeouts and matches.
		mLinkManipulator.setOnConnectedListener(new IDeviceConnectListener() {
			@Override
			public void onConnectTimeOut() {
				// On timeout no binding is attempted; the caller gets CONNECT_TIME_OUT through
				// onFail.
				callback.onFail(ErrorCode.CONNECT_TIME_OUT, "连接超时");
			}

			@Override
			public boolean onConnect(BroadcastDeviceInfo deviceBasicInfo) {
				boolean ifBreak = false;

				// 检查设备类型
				String type = deviceBasicInfo.getType();
				System.out.println("onConnect type=" + type + ", mac=" + deviceBasicInfo.getMac());
				// Matching compares the broadcast type text with deviveType written as decimal:
				// deviveType 5 matches "5" but not "05"; an empty type is skipped.
				if (!StringUtils.isEmpty(type) && type.equals("" + deviveType)) {
					ifBreak = true;
					// 成功，开始绑定
					DeviceManager.bindDevice(deviceBasicInfo, bindType, deviveName, callback);
				}
				// Returns true only when the type matched and bindDevice has been started; every
				// other broadcast returns false and binds nothing.
				return ifBreak;
			}
		});
		// Started last so the connection settings and the listener are in place before any device
		// broadcast can be handled.
		mLinkManipulator.startconnection();
	}

	/**
	 * 停止设备配网
	 */
	public static void stopDeviceMatchingNetwork() {
		// Stops whichever module the last start call selected; before any start it does nothing.
		if (mLinkManipulator != null) mLinkManipulator.stopConnection();
	}

	/**
	 * 根据Wifi模组类型得到Wifi模组
	 * 
	 * @param module WiFi模块 (1-HF模块,2-Esptouch模块(乐鑫),3-EasyLink模组,4-Marvellez模组(迈威温))
	 * @return 对应的模组，类型未知时为null
	 */
	private static LinkManipulator getWifiModular(int module) {
		// Stays null for any module value other than 1 to 4.
		LinkManipulator linkManipulator = null;
		switch (module) {
		case WIFI_HF:
			linkManipulator = HfLinkManipulator.getInstance();
			break;
		case WIFI_LX:
			linkManipulator = EsptouchManipulator.getInstance();
			break;
		case WIFI_QK:
			linkManipulator = EasyLinkManipulator.getInstance();
			break;
		case WIFI_MWR:
			linkManipulator = MarvellezLinkManipulator.getInstance();
			break;
		default:
			break;
		}
		return linkManipulator;
	}

	/**
	 * 订阅设备
	 * 
	 * @param deviceMac 设备MAC
	 */
	private static void subscribeDevice(String deviceMac) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();

		// Subscribe, unsubscribe, clear and publish all reach MQTTService through startService
		// with an extra_key_type code (101, 102, 103 and 104 in this class); all but clear also
		// carry the MAC.
		Intent intent = new Intent(DtCloudManager.getApplicationContex(), MQTTService.class);
		// 跳转类型
		intent.putExtra("extra_key_type", 101);
		// 订阅设备
		intent.putExtra("extra_key_mac", deviceMac);
		DtCloudManager.getApplicationContex().startService(intent);
	}

	/**
	 * 取消订阅设备
	 * 
	 * @param deviceMac 设备MAC
	 */
	public static void unsubscribeDevice(String deviceMac) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();

		Intent intent = new Intent(DtCloudManager.getApplicationContex(), MQTTService.class);
		// 跳转类型
		intent.putExtra("extra_key_type", 102);
		// 取消订阅设备
		intent.putExtra("extra_key_mac", deviceMac);
		DtCloudManager.getApplicationContex().startService(intent);
	}

	/**
	 * 取消所有订阅设备
	 */
	private static void clearSubscribeDevice() {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();

		Intent intent = new Intent(DtCloudManager.getApplicationContex(), MQTTService.class);
		// 跳转类型
		intent.putExtra("extra_key_type", 103);
		// 清空订阅设备
		DtCloudManager.getApplicationContex().startService(intent);
	}

	/**
	 * 绑定设备到当前账号下
	 * 
	 * @param deviceBasicInfo 设备信息
	 * @param deviceType 设备类型
	 * @param deviceName 设备名称
	 * @param callback 执行结果回调接口
	 */
	private static void bindDevice(final BroadcastDeviceInfo deviceBasicInfo, int deviceType, final String deviceName,
			final DTIDeviceConnectCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();

		// 获取设备MAC
		final String deviceMac = deviceBasicInfo.getMac();
		// The device type goes as decimal text together with a fixed "1" field; uid and token are
		// read from UserManager at call time.
		PostDeviceBinding post = new PostDeviceBinding(UserManager.getUid(), UserManager.getToken(), "" + deviceType,
				deviceMac, deviceName, "1");
		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport failures report DEVICE_BIND_ERROR with the Volley error text.
				callback.onFail(ErrorCode.DEVICE_BIND_ERROR, error.toString());

			}
		});

		post.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int errCode = response.getInt("errcode");
					// errcode 0 and 400010 both take the success path, so binding an already-bound
					// device still subscribes it and reports success with the server's data.
					if (errCode == 0 || errCode == 400010) {
						// 提交成功 绑定成功或者已绑定
						JSONObject dataInfo = response.getJSONObject("data");
						// 设备id
						String deviceId = dataInfo.getString("device_id");
						// 绑定数据ID
						String dataId = dataInfo.getString("id");

						// Combines the broadcast's MAC, IP and type with the server's binding id;
						// that dataId is what unbindDevice, shareDevice and renameDevice expect
						// later.
						DTConnectedDevice connectedDevice = new DTConnectedDevice();
						connectedDevice.setMac(deviceBasicInfo.getMac());
						connectedDevice.setDataId(dataId);
						connectedDevice.setModuleIp(deviceBasicInfo.getModuleIp());
						connectedDevice.setType(deviceBasicInfo.getType());

						// 订阅设备
						subscribeDevice(deviceMac);

						// The subscription intent is sent before the caller is told of success.
						callback.onSuccess(connectedDevice);

					} else {
						String errMsg = response.getString("errmsg");
						// Any other errcode is forwarded with the server's errmsg text.
						callback.onFail(ErrorCode.DEVICE_BIND_ERROR, errMsg);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					// Missing "data", "device_id" or "id" keys end here with a fixed message;
					// because onSuccess is called inside the try, an exception thrown by the
					// caller's onSuccess also leads to onFail.
					callback.onFail(ErrorCode.DEVICE_BIND_ERROR, "绑定失败");
				}
			}
		});
		post.execute();
	}

	/**
	 * 解绑设备
	 * 
	 * @param deviceMac 设备MAC
	 * @param dataId 绑定数据ID
	 * @param callback 执行结果回调接口
	 */
	public static void unbindDevice(final String deviceMac, String dataId, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		UserManager.checkLogin();

		// The server is addressed by dataId alone; deviceMac is used only to drop the MQTT
		// subscription afterwards.
		PostRemoveBinding post = new PostRemoveBinding(UserManager.getUid(), UserManager.getToken(), dataId);
		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport errors pass the Volley error text as the data argument, with code 0
				// and a null message.
				callback.onFail(error.toString(), 0, null);

			}
		});

		post.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				DTRequestResult requestResult = new DTRequestResult();
				try {
					Gson gson = new Gson();
					requestResult = gson.fromJson(response.toString(), DTRequestResult.class);

					int errCode = requestResult.errcode;
					// errcode 0 and 400011 both unsubscribe the MAC; every other code leaves the
					// subscription in place.
					if (errCode == 0 || errCode == 400011) {
						// 取消订阅设备
						unsubscribeDevice(deviceMac);
					}
				} catch (Throwable e) {
				}
				// onSuccess is called for every HTTP reply, whatever errcode it carries, and even
				// when Gson fails, in which case the fresh default DTRequestResult is passed, so
				// callers must inspect errcode themselves.
				callback.onSuccess(requestResult, 0);
			}
		});
		post.execute();
	}

	/**
	 * 分享设备
	 * 
	 * @param dataId 绑定数据ID
	 * @param mobile 用户手机号
	 * @param callback 执行结果回调接口
	 */
	public static void shareDevice(String dataId, String mobile, final DTIOperateCallback callback) {
		// 检查初始化
		DtCloudManager.checkInit();
		// 检验包名一致
		DtCloudManager.checkPackageValid();
		// 检查接口参数
		DtCloudManager.checkNullCallBack(callback);
		UserManager.checkLogin();

		// Sends the binding id and the target mobile number; the uid and token come from
		// UserManager.
		PostShareDevice post = new PostShareDevice(UserManager.getUid(), UserManager.getToken(), dataId, mobile);
		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onFail(error.toString(), 0, null);
			}
		});

		post.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The raw JSON reply goes to onSuccess with code 0; no errcode check is made, so
				// the caller must read it.
				callback.onSuccess(response, 0);
			}
		});
		post.execute();
	}

	/**
	 * 重命名设备名称
	 * 
	 * @param dataId 绑定数据ID
	 * @param name 新设备名称
	 * @param callback 执行结果回调接口
	 */
	public static void renameDevice(String dataId, String name, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		UserManager.checkLogin();

		PostRenameDevice post = new PostRenameDevice(UserManager.getUid(), UserManager.getToken(), dataId, name);
		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onFail(error.toString(), 0, null);

			}
		});

		post.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// As with sharing, the raw reply is passed on unchecked and the caller must read
				// errcode.
				callback.onSuccess(response, 0);
			}
		});
		post.execute();
	}

	/**
	 * 获取已绑定的设备信息
	 * 
	 * @param callback 执行结果回调接口
	 */
	public static void getBindDevices(final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		UserManager.checkLogin();

		// The request sends a fixed "0" as its third argument.
		PostGetUserBindDevice post = new PostGetUserBindDevice(UserManager.getUid(), UserManager.getToken(), "0");
		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onFail(error.toString(), 0, null);

			}
		});

		post.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Gson gson = new Gson();
				DTBindingDeviceList deviceList = new DTBindingDeviceList();
				try {
					// If parsing throws, deviceList keeps the fresh default instance created above
					// and that is what the caller receives.
					deviceList = gson.fromJson(response.toString(), DTBindingDeviceList.class);

					if (deviceList.errcode == 0) {
						DTBindingDevice[] bindingDevices = deviceList.data;

						DeviceState deviceState;
						// For each bound device a DeviceState is created if none exists, so that
						// later sends and getDevicesState can find it; its remote state is then
						// overwritten with the server's status and the MAC is subscribed again on
						// every list call.
						for (DTBindingDevice device : bindingDevices) {

							deviceState = DeviceStateManager.getInstance().getDevicesState(device.getMac());
							if (deviceState == null) {
								deviceState = new DeviceState();
								deviceState.setMac(device.getMac());

								// 添加到最新状态集合中
								DeviceStateManager.getInstance().putDeviceState(device.getMac(), deviceState);
							}
							// 服务器推送状态
							deviceState.setRemoteState(device.getStatus());

							// 订阅设备
							subscribeDevice(device.getMac());
						}
					} else if (deviceList.errcode == 400011) {
						// 设置所有设备远程状态为不在线
						DeviceStateManager.getInstance().allDeviceRemoteStateOff();

						// 清空订阅设备MQTT
						clearSubscribeDevice();
					}

				} catch (Throwable e) {
					// Exceptions are only logged; the local state updates done before the failure
					// are kept.
					e.printStackTrace();
				}
				// Called for every HTTP reply, including other errcodes and parse failures, so
				// callers must check deviceList.errcode.
				callback.onSuccess(deviceList, 0);
			}
		});
		post.execute();
	}

	/**
	 * 发送自定义协议数据给硬件
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param protocolType 协议类型
	 * @param msg 消息体
	 * @param callback 执行结果回调接口
	 */
	public static void sendOldMessage(String mac, String cmdUser, int protocolType, byte[] msg,
			final DTIOperateCallback callback) {
		// The protocolType only shapes the LAN path; the MQTT path always prepends the cmdUser
		// header and sends no protocol type.
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);

		// 获取当前设备的状态
		DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);

		// 在线
		if (deviceState != null && deviceState.isOnline()) {
			// 近场在线
			if (deviceState.isNearOnline()) {
				// 发送近场消息
				sendNearMsg(mac, cmdUser, deviceState.getIp(), protocolType, msg, callback);
			} else {
				// 发送远场消息
				sendRemoteMsg(mac, cmdUser, msg);
			}
		} else {
			// An unknown MAC or an offline device fails at once with code -1, before anything is
			// sent.
			callback.onFail(null, -1, "设备不在线");
		}
	}

	/**
	 * 发送自定义协议数据给硬件
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param msg 消息体
	 * @param callback 执行结果回调接口
	 */
	public static void sendMessage(String mac, String cmdUser, byte[] msg, final DTIOperateCallback callback) {
		// Follows the same routing as sendOldMessage, with protocol type 15 on the LAN path, which
		// adds the cmdUser header.
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);

		// 获取当前设备的状态
		DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);

		// 在线
		if (deviceState != null && deviceState.isOnline()) {
			// 近场在线
			if (deviceState.isNearOnline()) {
				// 发送近场消息
				sendNearMsg(mac, cmdUser, deviceState.getIp(), msg, callback);
			} else {
				// 发送远场消息
				sendRemoteMsg(mac, cmdUser, msg);
			}
		} else {
			// An unknown MAC or an offline device fails at once with code -1.
			callback.onFail(null, -1, "设备不在线");
		}
	}

	/**
	 * 发送近场消息给硬件
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param ip 设备近场局域网IP
	 * @param protocolType 协议类型
	 * @param msg 消息体
	 * @param callback 执行结果回调接口
	 */
	private static void sendNearMsg(final String mac, final String cmdUser, final String ip, int protocolType,
			byte[] msg, final DTIOperateCallback callback) {
		// 合并cmdUser的二进制+msg
		byte[] data = msg;
		// Only protocol 15 gets the cmdUser header; the account (6, 7) and firmware (11, 13)
		// commands send their body unchanged.
		if (protocolType == 15) {
			// cmdUser二进制
			byte[] cmdUserByte = cmdUser.getBytes();
			// 取得cmdUser二进制数据
			int protocol_TLV_Length_1 = 2 + cmdUserByte.length;
			// The TLV length is the cmdUser byte count plus 2, in hex, keeping only the last two
			// digits: 3 bytes gives 5, "005", "05"; 258 gives "00102", "02".
			String protocol_TLV_Length = "00" + Integer.toHexString(protocol_TLV_Length_1);
			protocol_TLV_Length = protocol_TLV_Length.substring(protocol_TLV_Length.length() - 2);
			String protocol_TLV_Type = "01";
			String protocol_TLV_Value = BinaryUtils.bytesToHexString(cmdUserByte);
			// The header is text: length, type "01" and the hex of cmdUser are joined as a string
			// and converted to bytes with the platform default charset, so "05" becomes two bytes
			// and not one.
			byte[] bytes = (protocol_TLV_Length + protocol_TLV_Type + protocol_TLV_Value).getBytes();

			int length = bytes.length;
			data = new byte[msg.length + length];
			// The header is copied first and the message body after it at offset length, giving a
			// buffer of header plus body.
			System.arraycopy(bytes, 0, data, 0, bytes.length);
			System.arraycopy(msg, 0, data, length, msg.length);
		}

		// The packet carries the protocol type as a short and the body; WrapPacketData builds the
		// framed bytes that TcpClient sends to the LAN IP.
		TcpPacket packet = new TcpPacket();
		// 设置协议类型
		packet.mProtocolType = (short) protocolType;
		packet.mBodyBytes = data;

		// 包装成基础协议的二进制数据
		byte[] contentData = packet.WrapPacketData();

		// 发送数据
		TcpClient.getInstance().send(mac, ip, contentData, new TcpClient.SendListener() {
			@Override
			public void onReceiveData(String mac, String data) {
				// The device's reply string is passed through unchanged as data with code 0; the
				// account and firmware methods parse it.
				callback.onSuccess(data, 0);
			}

			@Override
			public void onSendError(int errorCode) {
				// Send errors forward TcpClient's error code with null data and a null message.
				callback.onFail(null, errorCode, null);
			}
		});
	}

	/**
	 * 发送近场消息给硬件
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param ip 设备近场局域网IP
	 * @param msg 消息体
	 * @param callback 执行结果回调接口
	 */
	private static void sendNearMsg(final String mac, final String cmdUser, final String ip, byte[] msg,
			final DTIOperateCallback callback) {
		// Protocol type 15 is the default for plain messages.
		sendNearMsg(mac, cmdUser, ip, 15, msg, callback);
	}

	/**
	 * 发送远场消息给硬件
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param msg 消息体
	 */
	private static void sendRemoteMsg(String mac, String cmdUser, byte[] msg) {
		// 合并cmdUser的二进制+msg
		// cmdUser二进制
		byte[] cmdUserByte = cmdUser.getBytes();
		// 取得cmdUser二进制数据
		int protocol_TLV_Length_1 = 2 + cmdUserByte.length;
		// Same header arithmetic as in sendNearMsg, applied to every remote message: 3 bytes of
		// cmdUser gives the length text "05".
		String protocol_TLV_Length = "00" + Integer.toHexString(protocol_TLV_Length_1);
		protocol_TLV_Length = protocol_TLV_Length.substring(protocol_TLV_Length.length() - 2);
		String protocol_TLV_Type = "01";
		String protocol_TLV_Value = BinaryUtils.bytesToHexString(cmdUserByte);
		byte[] bytes = (protocol_TLV_Length + protocol_TLV_Type + protocol_TLV_Value).getBytes();

		int length = bytes.length;
		byte[] data = new byte[msg.length + length];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		System.arraycopy(msg, 0, data, length, msg.length);

		// 发送远程消息
		Intent intent = new Intent(DtCloudManager.getApplicationContex(), MQTTService.class);
		// 跳转类型
		intent.putExtra("extra_key_type", 104);
		// 目标设备
		intent.putExtra("extra_key_mac", mac);
		// 数据
		intent.putExtra("extra_key_publish_data", data);
		// Publishing is fire-and-forget from here: this method takes no callback, so sendMessage
		// reports no result to the caller on the MQTT path.
		DtCloudManager.getApplicationContex().startService(intent);
	}

	/**
	 * 获取设备app账号列表（硬件数据协议类型:6）
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param callback 执行结果回调接口
	 */
	public static void getAccounts(final String mac, String cmdUser, final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		// A null cmdUser is replaced by Constants.DEFAULT_USER before the command text is built.
		if (cmdUser == null) cmdUser = Constants.DEFAULT_USER;

		// 获取当前设备的状态
		DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
		// Needs the LAN path; a device that is only reachable remotely fails with code -2.
		if (deviceState != null && deviceState.isNearOnline()) {
			String cmd = TcpCmdSet.getDeviceAccountCmd(cmdUser);

			sendNearMsg(mac, cmdUser, deviceState.getIp(), 6, cmd.getBytes(),
					new DTIOperateCallback() {
						@Override
						public void onSuccess(Object data, int code) {
							// The reply text is parsed into DTAccountListResult and passed on with
							// code 0.
							DTAccountListResult result = DTAccountListResult.instance(data.toString());
							callback.onSuccess(result, 0);
						}

						@Override
						public void onFail(Object data, int code, String msg) {
							// The error code is kept, but the original data and message are
							// replaced by a fixed message.
							callback.onFail(null, code, "执行错误");
						}
					});
		} else {
			callback.onFail(null, -2, "设备近场不在线");
		}
	}

	/**
	 * 删除设备app账号（硬件数据协议类型:7）
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param account 账号
	 * @param callback 执行结果回调接口
	 */
	public static void deleteAccounts(final String mac, String cmdUser, String account,
			final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		if (cmdUser == null) cmdUser = Constants.DEFAULT_USER;

		// 获取当前设备的状态
		DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
		if (deviceState != null && deviceState.isNearOnline()) {
			// Same flow as getAccounts, using protocol 7 and a command that names the account to
			// delete.
			String cmd = TcpCmdSet.getDeleteAccountCmd(cmdUser, account);

			sendNearMsg(mac, cmdUser, deviceState.getIp(), 7, cmd.getBytes(),
					new DTIOperateCallback() {
						@Override
						public void onSuccess(Object data, int code) {
							// The reply text is parsed into DTAccountDeleteResult and passed on
							// with code 0.
							DTAccountDeleteResult result = DTAccountDeleteResult.instance(data.toString());
							callback.onSuccess(result, 0);
						}

						@Override
						public void onFail(Object data, int code, String msg) {
							// The error code is kept, but the original message is replaced by a
							// fixed one.
							callback.onFail(null, code, "执行错误");
						}
					});
		} else {
			callback.onFail(null, -2, "设备近场不在线");
		}
	}

	/**
	 * 固件升级检查或升级（检查协议类型:11；升级协议类型:13）
	 * 
	 * @param mac 设备MAC
	 * @param cmdUser 控制用户UID
	 * @param type 操作类型（2-固件升级，其他-固件升级检查）
	 * @param callback 执行结果回调接口
	 */
	public static void firmwareUpgrade(final String mac, String cmdUser, final int type,
			final DTIOperateCallback callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		if (cmdUser == null) cmdUser = Constants.DEFAULT_USER;

		// 获取当前设备的状态
		DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
		if (deviceState != null && deviceState.isNearOnline()) {
			String cmd = TcpCmdSet.getFirmwareCheckCmd(cmdUser);
			int protocolType = 11;
			// Only type 2 switches to the upgrade command with protocol 13; every other value
			// sends the check command with protocol 11.
			if (type == 2) {
				cmd = TcpCmdSet.getFirmwareUpgradeCmd(cmdUser);
				protocolType = 13;
			}

			sendNearMsg(mac, cmdUser, deviceState.getIp(), protocolType, cmd.getBytes(),
					new DTIOperateCallback() {

						@Override
						public void onSuccess(Object data, int code) {
							// type is passed on so that the result parser knows whether the reply
							// answers a check or an upgrade.
							DTFirmwareUpgradeResult result = DTFirmwareUpgradeResult.instance(data.toString(), type);
							callback.onSuccess(result, 0);
						}

						@Override
						public void onFail(Object data, int code, String msg) {
							callback.onFail(null, code, "执行错误");
						}
					});
		} else {
			// A device that is not near-online fails with code -2, and no command is sent.
			callback.onFail(null, -2, "设备近场不在线");
		}
	}
}
