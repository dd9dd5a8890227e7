/*
 * Reads a magnetic-stripe card over the same kind of stream pair, FTDI adapters or a Bluetooth
 * socket, by sending one encrypted read command and decoding the encrypted reply through
 * MessageUtils. read turns the decoded status and track data into a MagCardInfo and needs track 2
 * to report success. setOutTime sends the same single-packet timeout command as the IC driver.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DrvMagCard {

	private OutputStream os = null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();


	public DrvMagCard(FT_Device ft_Device) {
		this.os = new OsAdapter(ft_Device);
		this.is = new IsAdapter(ft_Device);
	}
	
	public DrvMagCard(BluetoothChatService mChatService) throws IOException {
		this.os = mChatService.getBsocket().getOutputStream();
		this.is = mChatService.getBsocket().getInputStream();
	}

	/**
	 * 读取磁条卡信息
	 */
	public MagCardInfo read() throws IOException {

		MagCardInfo info = new MagCardInfo();

		String result = readMAGCardEncry(os, is);

		result = message.parseEncryMessage(result);

		String flag = message.checkMagCardData(result);

		info.setResultMsg(flag);

		if ("success".equals(flag)) {
			// Skips the four-character status at the front of the decoded reply; the rest holds
			// the ID and the track data.
			String data = result.substring(4, result.length());

			String id = message.getMagCardID(data);
			info.setId(id);

			String track1 = message.getMagCardI(data);
			info.setTrack1(track1);

			// Each '=' in track 2 (and below, track 3) becomes 'D'. An empty track 2 makes the
			// whole read fail with -1001, even if track 1 was found.
			String track2 = message.getMagCardII(data).replace('=', 'D');
			info.setTrack2(track2);
			if(track2.equals("")){
				info.setResult(false);
				info.setCode("-1001");
				info.setResultMsg("二磁道读取失败");
				return info;
			}
			info.setResult(true);
			if (track2 != null && !"".equals(track2)) {
				
				String track3 = message.getMagCardIII(data).replace('=', 'D');
				info.setTrack3(track3);
			} else {
				info.setTrack3("二磁道读取失败");
			}
		} else {
			info.setResult(false);
			// Failure codes by status: timeout gives -1005; cancel and the track 2 or track 3
			// check failures give -9999; anything else gives -1001.
			if (flag.equals("timeout")) {
				info.setCode("-1005");
				info.setResultMsg("读取超时");
			} else if (flag.equals("1C")) {
				info.setCode("-9999");
				info.setResultMsg("取消读卡");
			} else if (flag.equals("0253")) {
				info.setCode("-9999");
				info.setResultMsg("二磁道信息校验失败");
			} else if (flag.equals("0353")) {
				info.setCode("-9999");
				info.setResultMsg("三磁道信息校验失败");
			} else {
				info.setCode("-1001");
				info.setResultMsg("读取磁条卡/存折失败");
			}
		}

		return info;
	}
	
	/**
	 * 设置单包超时
	 * @param timeout
	 * @return
	 * @throws IOException
	 */
	public boolean setOutTime(int timeout) throws IOException{
		String way = "7E250CFFFFFF";
		
		// Uses the same encoding as the IC driver: for example, 30000 becomes 300 units of 100,
		// sent as 0x01 then 0x2C.
		int timeout1 = (timeout / 100) / 256;
		int timeout2 = (timeout / 100) % 256;
		
		String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
		String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));
		
		os.write(CHexConver.hexStringToBytes(way+hexTimeout1+hexTimeout2));
		
		byte[] ack = new byte[1];
		message.read(ack, is, 0, 1);
		String result = CHexConver.byte2HexStr(ack);
		
		if(result.equals("30")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 读取磁条卡信息(密文模式)
	 * 
	 * @param os
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private String readMAGCardEncry(OutputStream os, InputStream is) throws IOException {

		// The header and the encrypted packet go out in one write, and the reply is read back
		// still encrypted for read to decode.
		String way = "7E2543FFFFFF";
		String data = "0053";
		String msg1 = message.packetEncryMessage(data);
		byte[] buff1 = CHexConver.hexStringToBytes(way + msg1);

		os.write(buff1);
		String result1 = message.getDevEncryResp(is);
		return result1;
	}

}
