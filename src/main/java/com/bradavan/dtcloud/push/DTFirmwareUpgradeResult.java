/*
 * Turns a firmware check or upgrade reply, or a broadcast's firmware progress, into a MAC and an
 * integer result. Also hosts the k-text parser used by the account result classes.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;

import java.util.HashMap;

/**
 * 固件检查/升级结果。插座的 TCP 回复：检查 k0$8&k1$MAC&k10$(0 已最新|1 有新版本)，
 * 升级 k0$9&k1$MAC&k10$5（下载中）；升级进度广播：mac$MAC&k10$n（6 完成）
 */
public class DTFirmwareUpgradeResult {
	private String mac;
	/** k10 的值，没有时为 -1 */
	private int result = -1;

	/** 检查和升级的回复都在 k10 中带结果，type 只说明请求的种类 */
	public static DTFirmwareUpgradeResult instance(String reply, int type) {
		HashMap<String, String> map = parseKText(reply);
		DTFirmwareUpgradeResult upgradeResult = new DTFirmwareUpgradeResult();
		upgradeResult.mac = map.get("k1");
		try {
			// A missing or non-numeric k10 makes parseInt throw. The exception is printed and
			// result keeps its -1 default, so "k0$8&k1$X" gives -1.
			upgradeResult.result = Integer.parseInt(map.get("k10"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return upgradeResult;
	}

	public static DTFirmwareUpgradeResult instance(BroadcastDeviceInfo deviceInfo) {
		DTFirmwareUpgradeResult upgradeResult = new DTFirmwareUpgradeResult();
		upgradeResult.mac = deviceInfo.getMac();
		upgradeResult.result = deviceInfo.getFirmwareResult();
		return upgradeResult;
	}

	/** 解析 "k0$x&k1$y&..." 文本，值可以为空（如 "k8$"） */
	static HashMap<String, String> parseKText(String text) {
		HashMap<String, String> map = new HashMap<>();
		// A segment without '$' is skipped, and a later duplicate key overwrites an earlier one.
		// For example, "k0$8&junk&k10$1" maps k0 to 8 and k10 to 1.
		for (String keyValue : text.trim().split("&")) {
			String[] pair = keyValue.split("\\$", 2);
			if (pair.length == 2) {
				map.put(pair[0], pair[1]);
			}
		}
		return map;
	}

	public String getMac() {
		return mac;
	}

	public int getResult() {
		return result;
	}
}
