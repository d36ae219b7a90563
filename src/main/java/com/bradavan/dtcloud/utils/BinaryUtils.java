/*
 * Static helpers for little-endian packing and unpacking of short and int values, CRC16-CCITT as
 * hex text, hex and byte conversion, and a byte checksum.
 */
package com.bradavan.dtcloud.utils;

/**
 * 二进制工具：小端序转换、CRC16、十六进制字符串
 */
public class BinaryUtils {

	/** short转2字节（低位在前） */
	public static byte[] shortToByte(short number) {
		// Example: 0x1234 gives {0x34, 0x12}. The cast keeps only the low 8 bits of each shift.
		return new byte[] { (byte) number, (byte) (number >> 8) };
	}

	/** int转4字节（低位在前） */
	public static byte[] int2BytesByLH(int number) {
		return new byte[] { (byte) number, (byte) (number >> 8), (byte) (number >> 16), (byte) (number >> 24) };
	}

	/** 2字节（低位在前）转short */
	public static short byteToShort(byte[] b) {
		// Masking with 0xFF stops sign extension: {0xFF, 0x7F} gives 0x7FFF, where the unmasked
		// form would give -1.
		return (short) ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8));
	}

	/** 4字节（低位在前）转int */
	public static int byteArray2Int(byte[] b) {
		int value = 0;
		// Reads at most four bytes. A shorter array fills only the low bytes, so {0x01} gives 1.
		for (int i = 0; i < 4 && i < b.length; i++) {
			value |= (b[i] & 0xFF) << (8 * i);
		}
		return value;
	}

	/** CRC16-CCITT（初值0xFFFF，多项式0x1021），返回4位十六进制字符串 */
	public static String CRC16CCITT(byte[] bytes) {
		int crc = 0xFFFF;
		for (byte b : bytes) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				// Shifts left and XORs the polynomial when bit 15 was set. Bits above 16 do not
				// affect the low 16 and are dropped by the final mask.
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return String.format("%04x", crc & 0xFFFF);
	}

	public static String CRC16CCITT(String str, String charsetName) throws Exception {
		return CRC16CCITT(str.getBytes(charsetName));
	}

	/** 十六进制字符串转字节数组 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null) {
			return null;
		}
		// An odd-length string loses its last character, and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/** 字节数组转十六进制字符串（小写，无分隔符） */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/** 十六进制字符串各字节之和（取低8位） */
	public static byte byteCheckSum(String hexString) {
		int sum = 0;
		for (byte b : hexStringToBytes(hexString)) {
			sum += b & 0xFF;
		}
		// The cast keeps the sum modulo 256: "ff02" sums to 257 and gives 1.
		return (byte) sum;
	}

	/** 十六进制字符串转二进制字符串，每位4个比特，高位在前 */
	public static String hexString2binaryString(String hexString) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hexString.length(); i++) {
			// Prefixing three zeros and keeping the last four gives a fixed 4-bit group: 'a'
			// becomes 1010 and '3' becomes 0011.
			String bits = "000" + Integer.toBinaryString(Character.digit(hexString.charAt(i), 16));
			sb.append(bits.substring(bits.length() - 4));
		}
		return sb.toString();
	}
}
