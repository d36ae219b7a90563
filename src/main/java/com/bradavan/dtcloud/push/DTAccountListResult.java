/*
 * Parses an account-list reply into its k7 result and the comma-separated k8 accounts.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.utils.StringUtils;

import java.util.HashMap;

/**
 * 设备账号列表，插座的 TCP 回复：k0$4&k1$MAC&k7$(1 成功|2 无权限)&k8$账号1,账号2,...
 */
public class DTAccountListResult {
	private String result;
	private String[] accounts;

	public static DTAccountListResult instance(String reply) {
		HashMap<String, String> map = DTFirmwareUpgradeResult.parseKText(reply);
		DTAccountListResult listResult = new DTAccountListResult();
		listResult.result = map.get("k7");
		// Accounts are filled only when k7 is present. An absent or empty k8 gives an empty array,
		// "a,b" gives two entries, and split drops trailing empties, so "a,b," also gives two.
		if (listResult.result != null) {
			String k8 = map.get("k8");
			listResult.accounts = StringUtils.isEmpty(k8) ? new String[0] : k8.split(",");
		}
		return listResult;
	}

	/** "1" 成功，"2" 无权限 */
	public String getResult() {
		return result;
	}

	/** 回复无法解析时为 null */
	public String[] getAccounts() {
		return accounts;
	}
}
