/*
 * Sends hex-encoded commands to a device and reads its replies, over either an FTDI USB link
 * (through stream adapters) or a Bluetooth socket. Both constructors only fill the shared os/is
 * pair that every command method uses. Some commands go through MessageUtils for packing and
 * reading replies; others write raw frames directly. LoadFileData is separate: it reads a byte
 * range of a local file into a caller's buffer.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class DrvUpdate {
	private OutputStream os =null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();
	int fileTotalLen=0;
	public DrvUpdate(FT_Device ft_Device){
		os = new OsAdapter(ft_Device);
		is = new IsAdapter(ft_Device);
	}
	
	/**
	 * Takes the streams of the service's current Bluetooth socket; a failure is printed and then
	 * rethrown to the caller.
	 */
	public DrvUpdate(BluetoothChatService mChatService) throws IOException{
		try {
			os = mChatService.getBsocket().getOutputStream();
			is = mChatService.getBsocket().getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public String readVersionNumEncry() throws IOException{
		String result="";
		
		String cmd = "0089";
		String msg = message.packetEncryMessage(cmd);
		result = message.sendEncryMsgReData(os, is, msg);
		
		// A reply starting with status "0000" counts as success. The payload after those four hex
		// characters, minus the last two, is decoded as GBK text and returned as "success;text";
		// any other reply is returned unchanged.
		if(result.substring(0, 4).equals("0000")){
			return "success;"+CHexConver.hexStr2Str(result.substring(4, result.length()-2), "GBK");
		}
		return result;
	}
	
	public String updateBtName(String name) throws IOException {

		String result = "";

		String cmd = "AT+NAME=" + name;
		String hexString = CHexConver.str2HexStr(cmd);
		os.write(CHexConver.hexStringToBytes(hexString));

		byte[] bs = new byte[2];
		message.read(bs, is, 0, 2);

		result = new String(bs);

		return result;

	}

	public String selectBtName() throws IOException {
		String result = "";
		String cmd = "7E2557FFFFFF41542B4E414D45";
		os.write(CHexConver.hexStringToBytes(cmd));

		return result;
	}

	public String cancel() throws IOException {
		String result = "";
		String way = "7E255500";
		// The XOR of the frame bytes is sent right after the frame as its check byte.
		byte[] lrc = CHexConver.byteXOR(CHexConver.hexStringToBytes(way));
		os.write(CHexConver.hexStringToBytes(way));
		os.write(lrc);
		return result;
	}


	public String externalDevices(int type, String data) throws IOException {

		String cmd = "7E25F1FFFFFF";
		// Type 2 selects the second port prefix; every other value keeps the first.
		if (type == 2) {
			cmd = "7E25F2FFFFFF";
		}

		String hexData = CHexConver.byte2HexStr(data.getBytes("gb2312"));
		os.write(CHexConver.hexStringToBytes(cmd + hexData));

		byte[] ack = new byte[1];
		message.read(ack, is, 0, 1);
		String ackStr = CHexConver.byte2HexStr(ack);
		// An ack byte of 1B means the port connection failed. Otherwise the ack byte is the first
		// reply byte and data.length()-1 more are read, so a three-character data string yields
		// three reply bytes in all, decoded from hex into the returned text.
		if ("1B".equals(ackStr)) {
			return "串口" + type + "连接失败";
		} else {
			byte[] by = new byte[data.length() - 1];
			message.read(by, is, 0, data.length() - 1);
			String result = CHexConver.byte2HexStr(by);

			result = CHexConver.hexStr2Str(ackStr + result);
			return "success:" + result;
		}
	}

	private String read(InputStream is) {
		String resp = "";
		byte[] STX = new byte[1];
		try {
			is.read(STX, 0, 1);
			resp = CHexConver.byte2HexStr(STX);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	private void write(OutputStream os,String s){
		try {
			os.write(CHexConver.hexStringToBytes(s));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Reads len bytes from the file at offset into by, starting at index byPos, and returns by
	 * itself. A missing directory is created first, and any failure, including a file shorter than
	 * offset+len, makes it return null.
	 */
	public byte[] LoadFileData(String dirpath, String filename, byte by[], int offset, int len,int byPos) {

		try {
			File dirs = new File(dirpath);

			if (!dirs.exists()) {

				dirs.mkdirs();

			}
			try {
				File file = new File(dirpath + "/" + filename);

				RandomAccessFile raf = new RandomAccessFile(file, "r");// 读方式打开
				try {
					raf.seek(offset);
					raf.readFully(by,byPos, len);
				} finally {
					raf.close();
				}

			} catch (Exception e) {

				e.printStackTrace();
				return null;
			}

			return by;

		} catch (Exception e) {

			return null;

		}

	}

}
