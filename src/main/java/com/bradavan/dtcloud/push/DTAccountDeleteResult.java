/*
 * Wraps the k7 result code of a delete-account reply, read with the shared k-text parser. The
 * result is null when the reply has no k7.
 */
package com.bradavan.dtcloud.push;

/**
 * 删除设备账号结果，插座的 TCP 回复：k0$5&k1$MAC&k7$(1 成功|2 无权限|3 账号不存在)
 */
public class DTAccountDeleteResult {
	private String result;

	public static DTAccountDeleteResult instance(String reply) {
		DTAccountDeleteResult deleteResult = new DTAccountDeleteResult();
		deleteResult.result = DTFirmwareUpgradeResult.parseKText(reply).get("k7");
		return deleteResult;
	}

	public String getResult() {
		return result;
	}
}
