/*
 * Drives a fingerprint reader over a Bluetooth socket's streams by writing hex-framed commands and
 * reading back one framed reply each. Enrolment and collection each send a command and keep the
 * reply's data field in static fields that are shared by every instance. Verification then
 * compares those two values locally through the driver object. Verification therefore needs a
 * successful enrolment and a successful collection first.
 */
package com.mibelor.service;

import android.util.Log;

import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.ResultUtil;
import com.zenvozo.finger.FigDriverV22;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WeiErFinger {

	FigDriverV22 mIFpDevDriver;

	private MessageUtils messageUtils = new MessageUtils();

	private final String WAY = "7E2546ffffff01";
	private final String STX = "02";
	private final String END = "03";
	private final String SUCCESS = "00";

	private static String model = "";
	private static String feature = "";
	private OutputStream os;
	private InputStream is;

	public WeiErFinger(BluetoothChatService mChatService) throws IOException {
		os = mChatService.getBsocket().getOutputStream();
		is = mChatService.getBsocket().getInputStream();
		try {
			mIFpDevDriver = new FigDriverV22();

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The length counts 4 plus the data bytes, so empty data gives length 4 as two bytes. The body
	 * is length, code, three zero bytes and data, followed by its XOR over the hex string; the
	 * body and XOR pass through addHex30 and are framed by WAY plus STX and by END.
	 */
	private String createCmd(String code, String data) {
		if (data == null)
			data = "";
		data = data.trim();
		int len = 4 + data.length() / 2;
		String hLen = CHexConver.byte2HexStr(CHexConver.int2bytes(len, 2));
		String cmd = hLen + code + "000000" + data;
		String lrc = CHexConver.hexStrXOR(cmd);
		String CMD = WAY + STX + CHexConver.addHex30(cmd + lrc) + END;
		return CMD;
	}

	/**
	 * Reads one reply frame in order: a start byte, a four-byte length, two two-byte status
	 * fields, a data block, a two-byte check value and an end byte.
	 */
	private String parseData() throws IOException {

		byte stx = (byte) is.read();

		byte[] len = new byte[4];
		MessageUtils.read(len, is, 0, len.length);

		String hLen = CHexConver.removeHex30(CHexConver.byte2HexStr(len));
		int ilen = CHexConver.hexStr2Int(hLen);
		// Rejects lengths below 2 and any length whose doubled data size would overflow int. For
		// example, ilen 5 gives a 6-byte data block.
		if (ilen < 2 || ilen - 2 > Integer.MAX_VALUE / 2) {
			throw new IOException("invalid frame length: " + ilen);
		}

		byte[] sw1 = new byte[2];
		byte[] sw2 = new byte[2];
		byte[] data = new byte[(ilen - 2) * 2];// 数据域长度是包长度减2
		byte[] lrc = new byte[2];

		MessageUtils.read(sw1, is, 0, sw1.length);
		MessageUtils.read(sw2, is, 0, sw2.length);
		if (data.length > 0)
			MessageUtils.read(data, is, 0, data.length);

		MessageUtils.read(lrc, is, 0, lrc.length);

		byte end = (byte) is.read();

		String s_sw1 = CHexConver.removeHex30(CHexConver.byte2HexStr(sw1));
		String s_sw2 = CHexConver.removeHex30(CHexConver.byte2HexStr(sw2));
		String s_data = CHexConver.removeHex30(CHexConver.byte2HexStr(data));
		String s_lrc = CHexConver.removeHex30(CHexConver.byte2HexStr(lrc));

		// A nonzero first status returns error text before the check is done, so callers see no
		// "success" prefix.
		if (!s_sw1.equals(SUCCESS)) {
			return "错误码：" + s_sw1;
		}

		// Recomputes the XOR over the decoded length, statuses and data, then compares it with the
		// received value.
		String c_lrc = CHexConver.hexStrXOR(hLen + s_sw1 + s_sw2 + s_data);

		if (!c_lrc.equals(s_lrc)) {
			return "lrc校验失败！";
		}

		return ResultUtil.addSuccess(s_data);
	}

	public String registFinger() throws IOException {
		String cmd = createCmd("0B", null);
		os.write(CHexConver.hexStringToBytes(cmd));
		String result = parseData();

		// The stored template changes only on success, so a failed attempt keeps the earlier one.
		if (result.startsWith("success")) {
			String[] array = result.split(";");
			model = array[1];
		}

		return result;
	}

	public String collectFinger() throws IOException {

		String cmd = createCmd("0C", null);
		os.write(CHexConver.hexStringToBytes(cmd));
		String result = parseData();

		if (result.startsWith("success")) {
			String[] array = result.split(";");
			feature = array[1];
		}
		return result;
	}

	/**
	 * Returns a prompt if either stored value is empty. Otherwise the driver's match result of 0
	 * counts as a match.
	 */
	public String verifyFinger() {
		if (model.equals(""))
			return "请先录入指纹";
		if (feature.equals(""))
			return "请先采集指纹";

		String strDisp = "";

		if (mIFpDevDriver != null) {

			strDisp = "指纹比对  = ";

			Log.e("test FPIFpMatch", "mb = [" + model + "]");
			Log.e("test FPIFpMatch", "tz = [" + feature + "]");

			int nRet = mIFpDevDriver.FPIFpMatch(model, feature, 3);

			if (nRet == 0) {
				strDisp += "比对成功";
			} else {
				strDisp += "比对失败!!!";
			}

		} else
			return "指纹比对模块初始化失败！";
		return strDisp;

	}

	public InputStream getIs() {
		return is;
	}

	public void setIs(InputStream is) {
		this.is = is;
	}

	public OutputStream getOs() {
		return os;
	}

	public void setOs(OutputStream os) {
		this.os = os;
	}

}
