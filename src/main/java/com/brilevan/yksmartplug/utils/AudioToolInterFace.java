package com.brilevan.yksmartplug.utils;

/**
 * 麦克风录音接口
 */
public interface AudioToolInterFace {

	/**
	 * @param db
	 *            声音大小
	 */
	public void notifyVoiceDB(double db);
}
