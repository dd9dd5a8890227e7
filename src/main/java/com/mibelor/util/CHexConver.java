package com.mibelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.charset.Charset;

/**
 * Hex text and byte conversions for the terminal's wire formats.
 */
public class CHexConver {

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Bytes to upper-case hex text without separators.
	 */
	public static String byte2HexStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte v : b) {
			sb.append(HEX.charAt((v >> 4) & 0x0F)).append(HEX.charAt(v & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * Hex text, in either case, to bytes.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		String hex = hexString.toUpperCase();
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (HEX.indexOf(hex.charAt(2 * i)) << 4 | HEX.indexOf(hex.charAt(2 * i + 1)));
		}
		return b;
	}

	/**
	 * Each hex digit d travels as the byte 0x3d, written here as the text "3d".
	 */
	public static String addHex30(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			sb.append('3').append(hex.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Undoes addHex30: keeps the second digit of each byte.
	 */
	public static String removeHex30(String hex30) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < hex30.length(); i += 2) {
			sb.append(hex30.charAt(i));
		}
		return sb.toString();
	}

	public static int hexStr2Int(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/**
	 * XOR of the bytes of a hex text, as two upper-case hex digits.
	 */
	public static String hexStrXOR(String hex) {
		return byte2HexStr(byteXOR(hexStringToBytes(hex)));
	}

	public static String hexStr2Str(String hex) {
		return hexStr2Str(hex, "UTF-8");
	}

	public static String hexStr2Str(String hex, String charsetName) {
		return new String(hexStringToBytes(hex), Charset.forName(charsetName));
	}

	public static String str2HexStr(String str) {
		return byte2HexStr(str.getBytes());
	}

	public static boolean isNumeric(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * Big-endian, unsigned.
	 */
	public static int byteArray2int(byte[] b) {
		int value = 0;
		for (byte v : b) {
			value = (value << 8) | (v & 0xFF);
		}
		return value;
	}

	/**
	 * The value's low bytes, big-endian, in an array of the given length.
	 */
	public static byte[] int2bytes(int value, int length) {
		byte[] b = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			b[i] = (byte) value;
			value >>= 8;
		}
		return b;
	}

	/**
	 * One byte: the XOR of all.
	 */
	public static byte[] byteXOR(byte[] b) {
		byte x = 0;
		for (byte v : b) {
			x ^= v;
		}
		return new byte[] { x };
	}

	/**
	 * Decodes an image; null where it cannot.
	 */
	public static Bitmap Bytes2Bitmap(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * Generate strings of certain length: longer values are cut, shorter ones are padded on the given side
	 * @param value
	 * @param len
	 * @param coverdirect
	 * @param coverchar
	 */
	public static String generateValue(String value,int len, String coverdirect, String coverchar)
	{
		// Examples: ("42", 5, "left", "0") gives "00042" and ("123456", 4, …) gives "1234". A
		// short value with any direction other than "left" or "right" comes back unchanged, and
		// null gives "".
		String result="";
		try
		{
			if(value!=null){
				if(value.length()>len)
				{
					result=value.substring(0, len);
				}
				else if(value.length()<len)
				{
					result=value;
					if(coverdirect.equals("right")){
						for(int i=value.length();i<len;i++)
						{
							result+=coverchar;
						}
					}else if(coverdirect.equals("left")){
						for(int i=value.length();i<len;i++)
						{
							result=coverchar+result;
						}
					}
				}
				else
				{
					result=value;
				}
			}
		}
		catch(Exception ex)
		{
			
			ex.printStackTrace();
		}
		return result;
	}
}
