/*
 * Delegates big-endian int and byte-array conversion to CHexConver unchanged.
 */
package com.mibelor.util;

public class StringUtil {

	public static byte[] int2bytes(int value, int length) {
		return CHexConver.int2bytes(value, length);
	}

	public static int bytes2Int(byte[] b) {
		return CHexConver.byteArray2int(b);
	}
}
