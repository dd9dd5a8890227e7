/*
 * Drives a printer reached only through a Bluetooth socket. Each command is sent as a fixed header
 * followed by an encrypted packet, and one encrypted reply is read back. printData prints text
 * directly, and printRows initialises the printer and then feeds the given number of rows. The
 * lower methods catch every exception, print it and return instead of throwing.
 */
package com.mibelor.service;

import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DrvPrinter {

	private OutputStream os = null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();

	public DrvPrinter(BluetoothChatService mChatService) throws IOException {
		this.os = mChatService.getBsocket().getOutputStream();
		this.is = mChatService.getBsocket().getInputStream();
	}

	public boolean printData(String data) throws IOException {
		// Prints without initialising first and returns true whatever the printer replied.
		printPrinter(data);
		return true;
	}

	public boolean printRows(int number) throws IOException {
		// Initialises before feeding; both results are ignored, so true is returned in every case.
		initPrinter();

		turnPrinter(number);
		return true;
	}

	/**
	 * 初始化打印机
	 */
	public boolean initPrinter() {

		String result1 = "";

		// Returns true once the reply has been read, without looking at it; it returns false only
		// if packing, writing or reading throws.
		try {
			String way = "7E2543FFFFFF";
			String data = "004000";
			String msg1 = message.packetEncryMessage(data);
			byte[] buff1 = CHexConver.hexStringToBytes(way + msg1);
			os.write(buff1);
			result1 = message.getDevEncryResp(is);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 打印走行
	 * 
	 * @param row
	 *            走行
	 * @return
	 */
	public String turnPrinter(int row) {
		String result1 = "";
		try {
			String way = "7E2543FFFFFF";
			// The row count is appended as a single byte in hex.
			String data = "004101" + CHexConver.byte2HexStr(StringUtil.int2bytes(row, 1));
			String msg1 = message.packetEncryMessage(data);
			byte[] buff1 = CHexConver.hexStringToBytes(way + msg1);
			os.write(buff1);
			result1 = message.getDevEncryResp(is);
			// Pauses 50 ms after the reply is read; an interrupt is printed and the reply is still
			// returned.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result1;
	}

	/**
	 * 打印字符串
	 * 
	 * @param content
	 *            打印内容
	 * @return
	 */
	public String printPrinter(String content) {
		String result1 = "";
		try {
			String way = "7E2543FFFFFF";
			String data = "004202";
			// The text is encoded as GB2312 and appended in hex, so the packet length grows with
			// the encoded byte count.
			data += CHexConver.byte2HexStr(content.getBytes("gb2312"));
			String msg1 = message.packetEncryMessage(data);
			byte[] buff1 = CHexConver.hexStringToBytes(way + msg1);
			os.write(buff1);
			result1 = message.getDevEncryResp(is);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Holds the device reply, or the empty string when any step above threw.
		return result1;
	}

}
