/*
 * Builds and parses the framed, encrypted hex messages exchanged with a device over byte streams,
 * and decodes the card and user-info data it returns. Outgoing hex text goes through
 * packetEncryMessage, which pads it, encrypts it natively, computes an XOR check value and frames
 * it. sendEncryMsgReData writes that text, getDevEncryResp reads one raw frame back, and
 * parseEncryMessage decrypts the frame's body. All stream reads go through the static read helper,
 * which blocks until a buffer region is full. The JniCall instance is the only per-object state
 * and serves every encryption and decryption.
 */
package com.mibelor.util;

import com.mibelor.jni.JniCall;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MessageUtils {

	/**
	 * Native cipher that encry uses in both directions; each MessageUtils object has its own
	 * instance.
	 */
	JniCall jni = new JniCall();

	/**
	 * @param is
	 * @return 不做解析，所有数据返回
	 * @throws IOException 
	 */
	@SuppressWarnings("unused")
	public String getDevEncryResp(InputStream is) throws IOException {
		int start = 0, len = 1;
		byte[] STX = new byte[1];
		byte[] DATALEN = new byte[4];
		byte[] DATA = null;
		byte[] LRC = new byte[2];
		byte[] ETX = new byte[1];
		String hexStrLen = null;
		int dlen = 1;
		String hexStrLen30 = null;
		String data = null;
		String lrc = null;
		String etx = null;
		// The first byte selects the reply kind: 0x02 starts a full frame, 0x1B comes back as
		// "1B", and any other byte comes back as its hex text.
		read(STX, is, start, len);
		String stx = CHexConver.byte2HexStr(STX);
		if ("02".equals(stx)) {
			start = 0;
			len = 4;
			read(DATALEN, is, start, len);
			hexStrLen30 = CHexConver.byte2HexStr(DATALEN);
			hexStrLen = CHexConver.removeHex30(hexStrLen30);
			dlen = CHexConver.hexStr2Int(hexStrLen);
			// Body length is rounded up to a multiple of 8, so 5 becomes 8 and 16 stays 16. The
			// body is then read as twice that many bytes, so a length of 5 reads 16 bytes.
			if (dlen % 8 != 0) {
				dlen = (dlen / 8 * 8) + 8;
			}

			DATA = new byte[dlen * 2];
			read(DATA, is, start, dlen * 2);
			Log4jUtil.debug(getClass(), "DATA:" + DATA);

			// LRC and ETX are read so the whole frame leaves the stream; they are passed on
			// without being compared.
			len = 2;
			read(LRC, is, start, len);
			len = 1;
			read(ETX, is, start, len);

			data = CHexConver.byte2HexStr(DATA);
			lrc = CHexConver.byte2HexStr(LRC);
			etx = CHexConver.byte2HexStr(ETX);
			// Parts are joined in wire order because parseEncryMessage cuts them out by fixed hex
			// offsets.
			return stx + hexStrLen30 + data + lrc + etx;
		} else if ("1B".equals(stx))
			return "1B";
		else if ("53".equals(data))
			return "53";

		// 设备未进行加密查询，或已关闭加密，返回"53"
		else
			return stx;

	}

	/**
	 * @param data
	 *            要发送的数据（05 05...）
	 * @return 数据包（头尾）
	 */
	public String packetEncryMessage(String data) {
		String STX = "02";
		String DATALEN = "";
		String DATA = "";
		String LRC = "";
		String ETX = "03";
		int i = 0;
		// Length counts bytes of the hex input, so "0505" gives 2, which is padded to "0002". The
		// loop ends because each pass makes DATALEN one character longer.
		DATALEN = Integer.toHexString(data.length()/2).toUpperCase();
		// 左补0至4位
		for (; i < 4 - DATALEN.length();) {
			DATALEN = "0" + DATALEN;
		}
		// Padding to whole 8-byte blocks must precede encryption. The XOR check value is taken
		// over the encrypted hex before addHex30 is applied to the three fields, and STX and ETX
		// are left unconverted.
		DATA = fill8(data);
		DATA = encry(DATA, 1);
		LRC = CHexConver.hexStrXOR(DATA);

		DATA = CHexConver.addHex30(DATA);
		DATALEN = CHexConver.addHex30(DATALEN);
		LRC = CHexConver.addHex30(LRC);

		return STX + DATALEN + DATA + LRC + ETX;
	}

	/**
	 * @param encryMsg 加密字串
	 * @return 设备返回的数据包（去头尾）
	 */
	public String parseEncryMessage(String encryMsg) {

		// Single-byte replies from getDevEncryResp are mapped first, with "1B" reported as
		// "timeout".
		if ("1B".equals(encryMsg))
			return "timeout";
		else if ("53".equals(encryMsg) || "1C".equals(encryMsg))
			return encryMsg;
		else {
			String msgencry = encryMsg;
			String hexStrLen30 = null;
			String hexStrLen = null;
			String data = null;
			String dataencryfill30 = null;
			String dataencryfill = null;
			String datafillaftor = null;
			int dlen = 0;
			if (encryMsg.length() < 10)
				return "";
			// Offsets count hex characters: the first 2 are STX and the next 8 are the four length
			// bytes.
			hexStrLen30 = msgencry.substring(2, 2 + 8);
			hexStrLen = CHexConver.removeHex30(hexStrLen30);
			dlen = CHexConver.hexStr2Int(hexStrLen);
			int dflen = dlen;
			if (dlen % 8 != 0)
				dflen = (dlen / 8 * 8) + 8;

			// The body spans dflen*4 hex characters from offset 10. After removeHex30 and
			// decryption, only the first dlen*2 characters are kept; for example dlen 5 gives
			// dflen 8, so 32 characters are cut and 10 kept.
			dataencryfill30 = msgencry.substring(10, 10 + dflen * 4);
			dataencryfill = CHexConver.removeHex30(dataencryfill30);
			datafillaftor = encry(dataencryfill, 0);
			if (datafillaftor.length() >= dlen)
				data = datafillaftor.substring(0, dlen * 2);
			else
				data = "";

			return data;
		}

	}

	/**
	 * 发送并收取加密消息从设备
	 * @param os
	 * @param is
	 * @param message
	 * @return 响应数据（去头尾）
	 * @throws IOException 
	 */
	public String sendEncryMsgReData(OutputStream os, InputStream is, String message) throws IOException {
		// The hex text is written as the bytes it encodes, and the reply is then read from is
		// before this method returns.
		os.write(CHexConver.hexStringToBytes(message));
		String str = getDevEncryResp(is);
		str = parseEncryMessage(str);
		return str;
	}

	/**
	 * Right-pads hex text with '0' to a multiple of 16 characters (8 bytes), so 6 characters
	 * become 16. Null or empty input becomes one block of sixteen '0' characters.
	 */
	private String fill8(String data) {
		if (data == null || data.equals(""))
			data = "0000000000000000";
		else {
			int len = data.length() % 16;
			if (len == 0)
				return data;
			for (int i = len; i < 16; i++)
				data += "0";
		}
		return data;
	}

	/**
	 * 加解密
	 * 
	 * @param datafill
	 * @param i
	 *            1加，0解
	 * @return
	 */
	private String encry(String datafill, int i) {
		String key = "12345678";

		// The native call works on bytes, so the hex text is converted to bytes and the result
		// back to hex text.
		byte[] a = CHexConver.hexStringToBytes(datafill);

		byte[] b = jni.encrypt(a, a.length, key.getBytes(), i);

		return CHexConver.byte2HexStr(b);
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked. Fills buf from start for
	 * len bytes and returns len, or returns -1 once the stream ends, even if part of the region is
	 * already filled; a len of 0 returns 0.
	 */
	public static int read(byte[] buf, InputStream is, int start, int len)
			throws IOException {
		int readLen = 0;// 每次读取到的长度
		int dataLen = 0;// 填充到buf中的数据长度
		int _start = start;
		while (true) {
			readLen = is.read(buf, _start, len - dataLen);
			if (readLen == -1)
				return -1;
			dataLen += readLen;
			if (dataLen == len)
				return dataLen;
			_start = start + dataLen;
		}
	}

	public String getICCardID(String data) {
		return data;
	}

	/**
	 * A leading "0000" status becomes "success"; any other input, including input shorter than 4
	 * characters, is returned unchanged.
	 */
	public String checkMagCardData(String data) {
		if (data.length() >= 4 && "0000".equals(data.substring(0, 4)))
			return "success";
		return data;
	}

	public String getMagCardID(String data) {
		if (data == null || data.equals(""))
			return "";
		// In the decoded text the number starts after a leading "|99" or "99", otherwise at the
		// first digit (position 0 if there is none), and ends at the first '=' or 'D'. For example
		// "99123=45" gives "123".
		String str = CHexConver.hexStr2Str(data);
		int i = 0;
		int start = 0;
		int end = -1;
		if (str.startsWith("|99"))
			start = 3;
		else if (str.startsWith("99"))
			start = 2;
		else {
			for (; i < str.length(); i++) {
				if (CHexConver.isNumeric(String.valueOf((str.charAt(i))))) {
					start = i;
					break;
				}
			}
		}

		end = str.replace('=', 'D').indexOf("D");
		if (end == -1)
			return "";
		else if (end < start)
			return "";
		return str.substring(start, end);

	}

	public String getMagCardII(String data) {
		if (data == null || data.equals(""))
			return "";
		String str = CHexConver.hexStr2Str(data);
		// String.split drops trailing empty fields, so text made only of '|' yields no fields and
		// returns "".
		if (str.split("\\|").length < 1)
			return "";
		return str.split("\\|")[0];

	}

	public String getMagCardIII(String data) {
		if (data == null || data.equals(""))
			return "";
		String str = CHexConver.hexStr2Str(data);
		// Text starting with "|99" returns the original hex input, not the decoded text.
		if (str.startsWith("|99"))
			return data;
		if (str.split("\\|").length < 2)
			return "";
		return str.split("\\|")[1];

	}

	public String getMagCardI(String data) {
		if (data == null || data.equals(""))
			return "";
		String str = CHexConver.hexStr2Str(data);

		if (str.startsWith("|99"))
			return data;
		if (str.split("\\|").length < 3)
			return "";
		return str.split("\\|")[2];

	}

	public String getMagCardAll(String data) {
		// Joins the ID, field 0 and field 1 with ';'; getMagCardI is not part of the result.
		return getMagCardID(data) + ";" + getMagCardII(data) + ";"
				+ getMagCardIII(data);
	}

	/**
	 * Reads a two-byte length through CHexConver.byteArray2int and then that many bytes; a stream
	 * end in either part throws EOFException.
	 */
	public byte[] getData(InputStream is) throws IOException {
		byte[] len = new byte[2];
		if (read(len, is, 0, 2) == -1)
			throw new EOFException();
		int ilen = CHexConver.byteArray2int(len);
		byte[] result = new byte[ilen];
		if (read(result, is, 0, ilen) == -1)
			throw new EOFException();

		return result;
	}

	public static byte[] bufData(int type, byte pad1, byte pad2, byte[] data) {
		int padLen;
		if (type == 0) {
			padLen = 8;
		} else if (type == 1) {
			padLen = 16;
		} else {
			padLen = 8;
		}
		// At least one pad byte is always added. For example 5 bytes with block size 8 give 8
		// bytes (pad1 at index 5, pad2 at 6 and 7), and 8 bytes give 16.
		byte[] bufData = new byte[(data.length / padLen + 1) * padLen];

		System.arraycopy(data, 0, bufData, 0, data.length);
		for (int i = 0; i < bufData.length - data.length; i++) {
			if (i == 0) {
				bufData[data.length] = pad1;
			} else {
				bufData[data.length + i] = pad2;
			}
		}
		return bufData;
	}

	public int checkResult(InputStream is) throws IOException {
		byte[] i = new byte[1];
		// Bytes 0x30, 0x31 and 0x32 map to 0, 1 and 2. Any other byte gives 3, including the
		// untouched zero byte left when the stream has ended.
		read(i, is, 0, 1);
		if (CHexConver.byte2HexStr(i).equals("30")) {
			return 0;
		} else if (CHexConver.byte2HexStr(i).equals("31")) {
			return 1;
		} else if (CHexConver.byte2HexStr(i).equals("32")) {
			return 2;
		} else {
			return 3;
		}

	}

	public static Map<String, String> parseIcUserInfo(String userInfo) {
		Map<String, String> map = new HashMap<String, String>();
		String t;
		int lenPoint = 1;
		int lenLen = 3;
		String slen = null;
		int dataLen;
		String data = null;
		// Each record is one tag character, a three-digit decimal length and that many characters,
		// so "A003abcB002xy" gives A=abc and B=xy. A repeated tag keeps its last value, and
		// malformed input throws out of the loop.
		for (int point = 0; point < userInfo.length();) {
			t = userInfo.substring(point, lenPoint);
			slen = userInfo.substring(lenPoint, lenPoint + lenLen);
			dataLen = Integer.parseInt(slen);
			data = userInfo.substring(lenPoint + lenLen, lenPoint + lenLen
					+ dataLen);
			point = lenPoint + lenLen + dataLen;
			lenPoint = point + 1;
			map.put(t, data);
		}

		return map;

	}

	public static Map<String, String> parseIcUserInfo2(byte[] data) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			byte[] tag;
			byte[] len;
			String stag;
			String sLen;
			int point = 0;
			int dataLen;
			byte[] sData;
			String sdata;
			// Uses the same record layout over bytes: the length and value are decoded as GBK, the
			// tag with the platform charset. Any failure is printed, and the records parsed so far
			// are returned.
			while (point < data.length) {
				tag = new byte[1];
				len = new byte[3];

				tag[0] = data[point];
				stag = new String(tag);// tag

				point++;// 当前索引
				System.arraycopy(data, point, len, 0, len.length);
				point += len.length;

				sLen = new String(len, "GBK");// data len
				dataLen = Integer.valueOf(sLen);

				sData = new byte[dataLen];
				System.arraycopy(data, point, sData, 0, sData.length);
				point += sData.length;

				sdata = new String(sData, "GBK"); // data

				map.put(stag, sdata);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;

	}

}
