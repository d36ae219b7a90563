/*
 * Receives parsed firmware check, upgrade or progress results.
 */
package com.bradavan.dtcloud.push;

/**
 * 固件升级数据回调
 */
public interface DTIFirmwareUpgradeCallback {
	void onFirmwareData(DTFirmwareUpgradeResult result);
}
