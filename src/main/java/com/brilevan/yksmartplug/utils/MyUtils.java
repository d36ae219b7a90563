package com.brilevan.yksmartplug.utils;

import com.bradavan.dtcloud.utils.BinaryUtils;

import java.util.Random;

/**
 * 定时帧的十六进制编码. A timer is switch, week, hour, minute, id and main switch, one byte each.
 * Week days are "1".."7" (Monday..Sunday) joined by ",", day n being bit n-1 of the week byte.
 */
public class MyUtils {

	private static final Random mRandom = new Random();

	public static int string2int(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/**
	 * 十六进制转十进制文本, e.g. "0A" gives "10".
	 */
	public static String str2int2str(String hex) {
		return String.valueOf(string2int(hex));
	}

	/**
	 * 一字节时间转两位十进制, e.g. "1E" gives "30".
	 */
	public static String formatTime(String hex) {
		return String.format("%02d", string2int(hex));
	}

	/**
	 * 时间 "HHMM" 转两字节 (hour, minute), e.g. "0830" gives "081E".
	 */
	public static String getTimeFromint(String time) {
		String digits = time.replace(":", "");
		// The colon is dropped, so "08:30" and "0830" both work. Hour and minute each become one
		// hex byte: 8 gives "08" and 30 gives "1E".
		return formatValue(Integer.toHexString(Integer.parseInt(digits.substring(0, 2))))
				+ formatValue(Integer.toHexString(Integer.parseInt(digits.substring(2, 4))));
	}

	/**
	 * 星期字节转文本, e.g. "05" gives "1,3".
	 */
	public static String getWeekFromByte(String hex) {
		int week = string2int(hex);
		StringBuilder days = new StringBuilder();
		for (int day = 1; day <= 7; day++) {
			// Day n is bit n-1: 0x05 has bits 0 and 2, which gives "1,3".
			if ((week & (1 << (day - 1))) != 0) {
				if (days.length() > 0) {
					days.append(',');
				}
				days.append(day);
			}
		}
		return days.toString();
	}

	/**
	 * 星期文本转字节, e.g. "1,3" gives "05".
	 */
	public static String getByteFromWeek(String days) {
		int week = 0;
		for (String day : days.split(",")) {
			// Blank items are skipped, so "" gives "00".
			if (day.trim().length() > 0) {
				week |= 1 << (Integer.parseInt(day.trim()) - 1);
			}
		}
		// For example, "1,3" is 1 | 4 = 5, which gives "05"; the result is uppercase.
		return formatValue(Integer.toHexString(week)).toUpperCase();
	}

	/**
	 * 补足两位, e.g. "1" gives "01".
	 */
	public static String formatValue(String value) {
		// Only single characters are padded; longer values pass unchanged.
		return value.length() < 2 ? "0" + value : value;
	}

	/**
	 * 随机一字节id (01..FF)
	 */
	public static String getRandomId() {
		// nextInt(255) + 1 gives 1..255, so the id is never "00".
		return String.format("%02X", mRandom.nextInt(255) + 1);
	}

	/**
	 * 加校验和: the frame followed by its checksum byte, as DeviceJsonHelper appends it.
	 */
	public static StringBuilder getSumCheck(StringBuilder frame) {
		String sum = Integer.toHexString(BinaryUtils.byteCheckSum(frame.toString()));
		// The lowercase hex sum is kept to its low byte: "1a3" appends "a3", and "7" appends "07".
		return frame.append(sum.length() < 2 ? "0" + sum : sum.substring(sum.length() - 2));
	}
}
