/*
 * Builds an 8-byte PIN block by XORing a packed PIN field with a packed account field, and
 * reverses it to recover the PIN.
 */
package com.mibelor.util;

public class Pin98Utils {

	public static byte[] getPinBlock(String pin, String accno) {
		byte[] arrAccno = getHAccno(accno);
		byte[] arrPin = getHPin(pin);
		byte[] arrRet = new byte[8];
		for (int i = 0; i < 8; i++) {
			arrRet[i] = (byte) (arrPin[i] ^ arrAccno[i]);
		}
		return arrRet;
	}

	public static String unprocess(String accno, byte[] pinblock) {
		byte[] arrAccno = getHAccno(accno);
		int len;

		byte[] arrpin = new byte[8];
		for (int i = 0; i < 8; i++) {
			arrpin[i] = (byte) (arrAccno[i] ^ pinblock[i]);
		}

		byte[] blen = new byte[1];
		blen[0] = arrpin[0];
		len = StringUtil.bytes2Int(blen);
		// The first byte after XOR is the PIN length, and the PIN is that many hex digits after
		// it; a length above 14 gives "".
		if (len>14)
			return "";
		String pin = CHexConver.byte2HexStr(arrpin);
		pin = pin.substring(2, 2 + len);

		return pin;
	}

	private static byte[] getHAccno(String accno) {
		int i;

		int len = accno.length();
		// Account numbers of 12 characters or fewer are right-padded with '0' to 12; longer ones
		// keep the 12 characters before the last, so 19 characters keep indices 6 to 17. The field
		// is two zero bytes followed by six packed pairs.
		if (len <= 12) {
			for (i = len; i < 12; i++) {
				accno += "0";
			}
		} else if (len >= 13) {
			// 去掉校验位后取右12位
			accno = accno.substring(len - 13, len - 1);
		}
		byte[] arrTemp = accno.getBytes();
		byte[] arrAccno = new byte[12];
		for (i = 0; i < 12; i++) {
			arrAccno[i] = i < arrTemp.length ? arrTemp[i] : 0;
		}

		byte[] encode = new byte[8];
		encode[0] = 0;
		encode[1] = 0;
		encode[2] = uniteBytes(arrAccno[0], arrAccno[1]);
		encode[3] = uniteBytes(arrAccno[2], arrAccno[3]);
		encode[4] = uniteBytes(arrAccno[4], arrAccno[5]);
		encode[5] = uniteBytes(arrAccno[6], arrAccno[7]);
		encode[6] = uniteBytes(arrAccno[8], arrAccno[9]);
		encode[7] = uniteBytes(arrAccno[10], arrAccno[11]);
		return encode;
	}

	private static byte[] getHPin(String pin) {
		int len = pin.length();
		int i, count = 1;
		// An odd-length PIN gets an 'F' pad, so "12345" becomes a length byte, then 12 34 5F, then
		// 0xFF fill.
		if (len % 2 == 1) {
			pin += "F";
		}
		byte[] arrPin = pin.getBytes();
		byte[] encode = new byte[8];
		encode[0] = StringUtil.int2bytes(len, 1)[0];
		for (i = 0; i < arrPin.length; i += 2) {
			if (i + 2 > arrPin.length)
				break;

			encode[count++] = uniteBytes(arrPin[i], arrPin[i + 1]);
		}
		for (i = count; i < 8; i++) {
			encode[i] = (byte) 0xFF;
		}
		return encode;
	}

	/**
	 * Both bytes must be ASCII hex digits; '3' and 'A' give 0x3A.
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		String _b0 = new String(new byte[] { src0 });
		byte _b = Byte.decode("0x" + _b0).byteValue();
		_b = (byte) (_b << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 })).byteValue();
		byte ret = (byte) (_b ^ _b1);
		return ret;
	}
}
